package com.esri.a4i.soe.api;

import java.util.logging.Level;

/**
 * Wrapper around java.util.logging.<br/>
 * 
 */
public class JavaUtilLogger extends AbstractLogger {
	
	/** the logger implementation */
	private java.util.logging.Logger m_logger;
	
	/**
	 * Create a new logger wrapper with a logger implementation and a smallest log level.
	 * 
	 * @param logger the impelemtation.
	 * @param smallestLevel the smallest level
	 * @param component the INSPIRE component for which this logger represents
	 */
	public JavaUtilLogger(java.util.logging.Logger logger, LOG_LEVEL smallestLevel, LOG_COMPONENT component) {
		super(smallestLevel, component);
		if (logger == null) {
			throw new IllegalArgumentException("'logger' must not be null!");
		}
		m_logger = logger;
	}
	

	/**
	 * {@inheritDoc}
	 * It is not enabled if the superclass has disabled 
	 * the log level or if the logger is not enabled.
	 */
	@Override
	protected boolean isEnabled(LOG_LEVEL level) {
		// Both the threshold and the java.util.logging logger must allow the level. The threshold
		// is checked first, so a level below it never reaches isLoggable.
		return super.isEnabled(level)	
			&& m_logger.isLoggable(toLevel(level));
	}
	
	// doc se in parent
	protected void logMessage(LOG_LEVEL level, LOG_COMPONENT component, Throwable ex, String message, 
			Object[] replacements, StringBuffer loggingBuffer) throws Exception {
		StringBuffer msg = loggingBuffer;
		
		// The component's toString is written in brackets ahead of the formatted message.
		msg.append("[").append(component).append("] ");
		
		msg = filterAndAppendMessage(message, replacements, msg);

		Level l = toLevel(level);

		// The throwable goes to java.util.logging instead of being appended to the text, so the
		// handler formats the stack trace. A null throwable is accepted.
		m_logger.log(l, msg.substring(0), ex);
	}

	/**
	 * Map our level to a java util log level.
	 *  
	 * @param level which level should you use
	 * @return the java util representation of that level
	 */
	private java.util.logging.Level toLevel(LOG_LEVEL level) {
		// TRACE maps to FINEST, DEBUG to FINE, INFO to INFO, WARN to WARNING and ERROR to SEVERE.
		// A LOG_LEVEL outside these five throws.
		switch(level) {
		case TRACE: return Level.FINEST;
		case DEBUG: return Level.FINE;
		case INFO: return Level.INFO;
		case WARN: return Level.WARNING;
		case ERROR: return Level.SEVERE;
		default: throw new IllegalArgumentException("unknown level '"+level+"'");
		}
	}
}
