package com.esri.a4i.soe.api;

import com.esri.arcgis.system.ILog;
import com.esri.arcgis.system.ILog2;
import com.esri.arcgis.system.ServerUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper for an ILog2 object.
 * <p/>
 * The INSPIRE Specific log levels are mapped for you.
 */
public class ILogWrapper extends AbstractLogger {
    /** 
     * 
     * The logger implementation.
     * 
     * This is volatile so we don't need to lock the interface of this class.
     * 
     */
    private volatile ILog2 m_logger;

    /** logs we have to defer until the server logger becomes available */
    private List<LogEntry> m_deferedLogs = new ArrayList<LogEntry>(32);

    /**
     * Get ILogger implementation.
     *
     * @return ILogger implementation.
     */
    public ILog getLogger() {
        return m_logger;
    }

    /**
     * Set ILogger implementation.
     *
     * @param logger ILogger implementation to set
     */
    public void setLogger(ILog2 logger) {
        m_logger = logger;
    }

    /**
     * Create a new logger wrapper with a logger implmentation and a smallest log level.
     *
     * @param logger        implementation which we wrap.
     * @param smallestLevel smallest level
     * @param component     A4I component represented by this logger.
     */
    public ILogWrapper(ILog2 logger, LOG_LEVEL smallestLevel, LOG_COMPONENT component) {
        super(smallestLevel, component);
        // super runs first, so a null level or component throws IllegalStateException before a
        // null logger is checked.
        if (logger == null) {
            throw new IllegalArgumentException("'logger' must not be null!");
        }
        m_logger = logger;
    }

    /**
     * Here you implement the logging engine.
     *
     * @param level         {@inheritDoc}
     * @param component     {@inheritDoc}
     * @param ex            {@inheritDoc}
     * @param message       {@inheritDoc}
     * @param replacements  {@inheritDoc}
     * @param loggingBuffer {@inheritDoc}
     * @throws Exception if any problems occures.
     */
    protected void logMessage(LOG_LEVEL level,
                              LOG_COMPONENT component, Throwable ex, String message,
                              Object[] replacements, StringBuffer loggingBuffer) throws Exception {

        StringBuffer msg = loggingBuffer;
        msg = filterAndAppendMessage(message, replacements, msg);
        if (ex != null) {
            msg = appendStackTrace(msg, ex);
        }
        // The volatile field is read once, so the whole call uses one logger even if setLogger
        // replaces it concurrently.
        final ILog2 logger = m_logger; // buffered volatile read

        /* synchronise to avoid any threads trying to post messages while this 
         * thread has deferred messages.
         */
        synchronized (this) {
        	// Availability is decided by the server logger, not by m_logger. Until it exists,
        	// messages are queued under this lock, which also keeps the queued messages ahead of
        	// the current one.
        	if (ServerUtilities.getServerLogger() == null) {
	            // messages get logged when the server has started, since we can't 
	            // log before you can't either : (
	            m_deferedLogs.add(new LogEntry(level.getCode(), component.getCode(), msg.substring(0)));
	        } else {
	        	// check if we have any queued messages
	
	        	for (Iterator<LogEntry> it = m_deferedLogs.iterator(); it.hasNext();) {
	        		LogEntry entry = it.next();
	        		it.remove();
	           
	        		// Deferred entries are filtered by willLog when they are flushed. The current
	        		// message is filtered only by isEnabled.
	        		if (logger.willLog(entry.m_level)) {
	        			// The text is passed through MessageUtil.escapeXMLEntities before it
	        			// reaches the server log.
	        			logger.addMessage(entry.m_level, entry.m_component, MessageUtil.escapeXMLEntities(entry.m_msg));
	        		}
	        		
	        	}
	        	
	        	logger.addMessage(level.getCode(), component.getCode(),  MessageUtil.escapeXMLEntities(msg.substring(0)));
	        } 
        }
    }

    /**
     * Record for deferred logging
     */
    private static final class LogEntry {

        /**
         * Level and component are stored as their int codes, because that is the form addMessage
         * takes.
         */
        int m_level;
        int m_component;
        String m_msg;

        public LogEntry(int level, int component, String msg) {
            m_level = level;
            m_component = component;
            m_msg = msg;
        }
    }
}
