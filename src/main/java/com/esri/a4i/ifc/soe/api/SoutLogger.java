/*
 * Logger that prints each message at once to standard output, prefixed with the component and the
 * current epoch milliseconds, and prints any throwable's stack trace to standard error.
 */
package com.esri.a4i.ifc.soe.api;

public class SoutLogger extends AbstractLogger {

	public SoutLogger(LOG_LEVEL smallestLevel, LOG_COMPONENT component) {
		super(smallestLevel, component);
	}

	/**
	 * log message immediately
	 */
	@Override
	protected void logMessage(LOG_LEVEL level, LOG_COMPONENT component, Throwable ex, String message, Object[] replacements, StringBuffer loggingBuffer) throws Exception {
		StringBuffer msg = loggingBuffer;
		msg.append("[").append(component).append("] [").append(System.currentTimeMillis()).append("] ");
		// The message and its replacements are appended by the base class into the same
		// caller-supplied buffer.
		msg = filterAndAppendMessage(message, replacements, msg);
		System.out.println(msg.substring(0));
		if (ex != null) {
			ex.printStackTrace();
		}
	}
}
