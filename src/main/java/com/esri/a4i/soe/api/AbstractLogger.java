package com.esri.a4i.soe.api;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * An abstract implementation of the Logger interface.
 */
public abstract class AbstractLogger implements Logger {
	
	/** smallest level which must be logged.  */
	private volatile LOG_LEVEL m_smallestLevel;
	
	/** Which component are we.  */
	private LOG_COMPONENT m_component;
	
	/** Buffer factory. */
	private static final StringBufferPool GLOBAL_STRINGBUFFER_POOL = new StringBufferPool();
	
	/**
	 * Create new samll logger.
	 * 
	 * @param smallestLevel
	 * 				smalles level which must be logged.
	 * @param component
	 * 				component which contains this logger.
	 */
	public AbstractLogger(LOG_LEVEL smallestLevel, LOG_COMPONENT component) {
		// Both checks throw IllegalStateException rather than IllegalArgumentException. Subclasses
		// call this first, so these errors come before their own argument checks.
		if (smallestLevel == null) {
			throw new IllegalStateException("'smallestLevel' must not be null");
		}
		if (component == null) {
			throw new IllegalStateException("'component' must not be null");
		}
		m_smallestLevel = smallestLevel;
		m_component = component;
	}
	
	/**
	 * Pool helper.
	 * 
	 * @return a string buffer which should be used by the current thread.
	 * 			Don't use this buffer oustide of the current thread.
	 */
	protected StringBuffer aquireBuffer() {
		return GLOBAL_STRINGBUFFER_POOL.aquire();
	}
	
	/**
	 * Pool helper.
	 * 
	 * @param b the buffer which is not used by the current thread.
	 */
	protected void releaseBuffer(StringBuffer b) {
		GLOBAL_STRINGBUFFER_POOL.release(b);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public LOG_COMPONENT getLogComponent() {
		return m_component;
	}

	/**
	 * {@inheritDoc}
	 */
	public Logger.LOG_LEVEL getSmallestLevel() {
		return m_smallestLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSmallestLevel(LOG_LEVEL smallestLevel) {
		m_smallestLevel = smallestLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void debug(String msg, Object ... replacements) {
		log(LOG_LEVEL.DEBUG, msg, replacements);
	}

	/**
	 * {@inheritDoc}
	 */
	public void error(String msg, Object... replacements) {
		log(LOG_LEVEL.ERROR, msg, replacements);
	}

	/**
	 * {@inheritDoc}
	 */
	public void info(String msg, Object ... replacements) {
		log(LOG_LEVEL.INFO, msg, replacements);
	}

	/**
	 * {@inheritDoc}
	 */
	public void trace(String msg, Object... replacements) {
		log(LOG_LEVEL.TRACE, msg, replacements);
	}

	/**
	 * {@inheritDoc}
	 */
	public void warn(String msg, Object ... replacements) {
		log(LOG_LEVEL.WARN, msg, replacements);		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isDebugEnabled() {
		return isEnabled(LOG_LEVEL.DEBUG);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isErrorEnabled() {
		return isEnabled(LOG_LEVEL.ERROR);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInfoEnabled() {
		return isEnabled(LOG_LEVEL.INFO);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTraceEnabled() {
		return isEnabled(LOG_LEVEL.TRACE);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isWarnEnabled() {
		return isEnabled(LOG_LEVEL.WARN);
	}

	/**
	 * Log a message in the given level. All filtering and other magic is done 
	 * in this step. 
	 * 
	 * @param level the level in which message should be logged
	 * @param message the simple message
	 * @param replacements the parameters to replace in the simple message. 
	 */
	protected void log(LOG_LEVEL level, final String message, Object... replacements) {
		// The level check runs before the throwable scan and before a buffer is acquired, so a
		// disabled level costs only one comparison.
		if (isEnabled(level)) {
			try {

			    //If the last element of the replacements array is a throwable 
			    //assign it as ex; it stays in the replacements array.
			    Throwable ex = null;
			    // Only the last element is examined. A throwable at any other position is treated
			    // as an ordinary replacement.
			    if (replacements.length > 0 &&
			        replacements[replacements.length-1] instanceof Throwable){
			        ex  = (Throwable) replacements[replacements.length-1];
			    }

			    StringBuffer b = aquireBuffer();
			    // The buffer goes back to the pool in finally, so a failing logMessage does not
			    // keep it marked as in use.
			    try {
			        logMessage(level, m_component, ex, message, replacements, b);
			    } finally {
			        releaseBuffer(b);
			    }
			} catch (Throwable ignored) {
				// Any failure while logging is printed to standard error and swallowed, so a log
				// call never throws into the caller.
				ignored.printStackTrace();
			}
		}
	}

	/**
	 * Is a log to the level currently enabled and necessary.
	 * 
	 * @param level level to check for
	 * @return true if it must be logged; false if you can skip it.
	 */
	protected boolean isEnabled(LOG_LEVEL level) {
		// A level is logged when its code is not greater than the threshold's code. The threshold
		// is volatile, so a change from setSmallestLevel is seen by other threads without locking.
		return level.getCode() <= m_smallestLevel.getCode();
	}
	
	/**
	 * Append the message with all replacements to the plain 
	 * substring in the organized way.
	 * 
	 * @param message simple message with some replacements inside
	 * @param replacements replacements 
	 * @param builder the string builder which can be used to to organize string building
	 * @return the builder itself
	 */
	protected StringBuffer filterAndAppendMessage(String message, Object[] replacements, StringBuffer builder) {
		MessageUtil.formatMessage(message, builder, replacements);
		return builder;
	}
	
	/**
	 * Add a stack trace to the record.
	 * 
	 * @param builder the string builder which can be used to to organize string building
	 * @param ex an exception which should be shown
	 * @return the builder itself.
	 */
	protected StringBuffer appendStackTrace(final StringBuffer builder,
			final Throwable ex) {
		StringBuffer newBuilder = builder;
		newBuilder.append("\n");
		// The anonymous Writer appends straight into builder. The stack trace therefore follows
		// the newline in the same buffer, and flush and close have nothing to do.
		ex.printStackTrace(new PrintWriter(new Writer() {
			
			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				builder.append(cbuf, off, len);
			}
			@Override
			public void flush() throws IOException {/* nothing to do */ }
			
			@Override
			public void close() throws IOException { /* nothing to do */ }
		}));
		return newBuilder;
	}
	
	/**
	 * Here you implement the logging engine.
	 * 
	 * @param level
	 * 			which level to log
	 * @param component
	 * 			which component to log
	 * @param ex 
	 * 			should the stack trace of a throwable connected to this log?
	 * @param message
	 * 			simple message
	 * @param replacements
	 * 			replacements for the simple messages
	 * @param loggingBuffer
	 * 			a buffer to construct log
	 * @throws Exception
	 * 			if anything goes wrong
	 */
	protected abstract void logMessage(LOG_LEVEL level, LOG_COMPONENT component, Throwable ex, 
			String message, Object[] replacements, StringBuffer loggingBuffer)
			throws Exception;
	
	
	/**
	 * Small pool to avoid frequent creation of StringBuffer objects.
	 */
	private static class StringBufferPool {
		/** Internal pool with all buffers and their state. If false they are available.  */
		private HashMap<StringBuffer, Boolean> m_internalPool = new HashMap<StringBuffer, Boolean>();

		/** Don't store to big buffers! Limit in characters.  */
		private int m_maxBufferLength = 4096/4;
		
		/** Initial buffer size in characters. */
		private int m_intialBufferSize = 192/4;
		
		/**
		 * The factory itself. Create public access.
		 * 
		 * @return a new buffer or a recycled one.
		 */
		public synchronized StringBuffer aquire() {
			// The pool is static, so every logger instance shares it. Both methods are
			// synchronized, so a buffer is never handed to two callers at once. The map's
			// iteration order is unspecified, so any free buffer may be returned.
			for (Map.Entry<StringBuffer, Boolean> e : m_internalPool.entrySet()) {
				// Identity comparison works because only the Boolean.TRUE and Boolean.FALSE
				// constants are ever stored as values.
				if (e.getValue() == Boolean.FALSE) {
					e.setValue(Boolean.TRUE);
					return e.getKey();
				}
			}
			// 192/4 = 48 characters initial capacity.
			StringBuffer b = new StringBuffer(m_intialBufferSize);
			m_internalPool.put(b, Boolean.TRUE);
			return b;
		}
		
		/**
		 * Publish a buffer back for reuse.
		 * 
		 * @param b a buffer which isn't used outside
		 * 		of the calling thread.
		 */
		public synchronized void release(StringBuffer b) {
			// Buffers longer than 4096/4 = 1024 characters are dropped from the pool rather than
			// reset, so one large message does not stay cached.
			if (b.length() > m_maxBufferLength) {
				m_internalPool.remove(b);
			} else {
				// setLength(0) clears the content but keeps the capacity for reuse.
				b.setLength(0);
				m_internalPool.put(b, Boolean.FALSE);
			}
		}
	}
}
