/*
 * Gives workers a settable logger and lets callers run doInBackground either on a background
 * thread through execute or directly on the calling thread, depending on executeInSameThread.
 */
package com.esri.a4i.ifc.soe.view.config.addin;

import com.esri.a4i.ifc.soe.api.Logger;

import javax.swing.SwingWorker;

public abstract class LogEnabledSwingWorker<T, V> extends SwingWorker<T, V> {

	protected Logger logger;

	private boolean executeInSameThread = false;
	// completion flag used when executed in the same thread
	boolean isDone = false;

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public final boolean isDoneInternal() {
		if (executeInSameThread) {
			return isDone;
		}

		return isDone();
	}

	public final void executeInternal() throws Exception {
		if (executeInSameThread) {
			doInBackground();
		} else {
			execute();
		}
	}

}
