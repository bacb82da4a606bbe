/*
 * SwingWorker base carrying a Logger, set through setLogger, for subclasses to log with.
 */
package com.esri.a4i.soe.view.config.addin;

import com.esri.a4i.soe.api.Logger;

import javax.swing.SwingWorker;

public abstract class LogEnabledSwingWorker<T, V> extends SwingWorker<T, V> {
	
	protected Logger logger;

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

}
