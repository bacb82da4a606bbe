package com.esri.a4i.soe.api;

/**
 * The logger interface.
 * <p>
 * Implementations of this interface should be guaranteed to be thread-safe
 * (at least on the level of its public methods) so that they can be used and
 * shared across multiple threads (e.g. Tomcat request handler Threads).
 * </p>
 */
public interface Logger{

    /**
     * Enumeration of log levels controlling the way messages are logged.
     */
    enum LOG_LEVEL{
        // the larger the code the more verbose the logging gets
        /** The highest level of logging, traces method calls and parameters */
        TRACE( 5 ),
        /** On this log level, algorithmic and/or verification logging is done */
        DEBUG( 4 ),
        /** Informational entries without any warning/error information */
        INFO( 3 ),
        /** Entries indicating that something unexpected happened during processing */
        WARN( 2 ),
        /** Error messages indicate conditions which prevent normal operations */
        ERROR( 1 );

        /**
         * Larger codes mean more verbose logging, e.g. TRACE (5) above ERROR (1).
         */
        private final int m_code;

        private LOG_LEVEL( int code ){
            m_code = code;
        }

        public int getCode(){
            return m_code;
        }
    }

    /**
     * Enumeration of different components that can log messages.
     */
    enum LOG_COMPONENT{
        /** Common loggers for generic functionality */
        COMMON( 50000 ),
        /** Loggers for the echo service */
        ECHO( 10000 ),
        /** Loggers for the INSPIRE view service */
        INSPIREVIEW( 30000 ),
        /** Loggers for the INSPIRE feature service */
        INSPIREFEATUREDOWNLOAD( 20000 ),
        /** Loggers for the INSPIRE predefined data set download service */
        INSPIREPREDEFINEDDATASETDOWNLOAD( 40000 );

        /**
         * Codes are fixed values and do not follow declaration order, so use getCode() rather than
         * ordinal().
         */
        private final int m_code;

        private LOG_COMPONENT( int code ){
            m_code = code;
        }

        public int getCode(){
            return m_code;
        }
    }

    /**
     * Get the smallest log level that triggers logging.
     *
     * @return the smallest log level that triggers logging.
     */
    LOG_LEVEL getSmallestLevel();

    /**
     * Get the related log component.
     *
     * @return the log component
     */
    LOG_COMPONENT getLogComponent();

    /**
     * Set the smallest level that triggers logging.
     *
     * @param smallestLevel the level
     */
    void setSmallestLevel( LOG_LEVEL smallestLevel );

    /**
     * Test if a trace message can be written.
     *
     * @return {@code true} if a trace messages may be written, {@code false} otherwise
     */
    boolean isTraceEnabled();

    /**
     * Log a trace (as the highest logging level) with the message template and the specified replaceable parameters.
     *
     * @param message the message template
     * @param params  the parameters to replace in the template
     */
    void trace( String message, Object... params );

    /**
     * Test if a debug message can be written.
     *
     * @return {@code true} if a debug messages may be written, {@code false} otherwise
     */
    boolean isDebugEnabled();

    /**
     * Log a debug message with the message template and the specified replaceable parameters.
     *
     * @param message the message template
     * @param params  the parameters to replace in the template
     */
    void debug( String message, Object... params );

    /**
     * Test if an information message can be written.
     *
     * @return {@code true} if an informational messages may be written, {@code false} otherwise
     */
    boolean isInfoEnabled();

    /**
     * Log an information message with the message template and the specified
     * replaceable parameters.
     *
     * @param message the message template
     * @param params  the parameters to replace in the template
     */
    void info( String message, Object... params );

    /**
     * Test if a warning message can be written.
     *
     * @return {@code true} if a warning messages may be written, {@code false} otherwise
     */
    boolean isWarnEnabled();

    /**
     * Log a warning message with the message template and the specified
     * replaceable parameters.
     *
     * @param message the message template
     * @param params  the parameters to replace in the template
     */
    void warn( String message, Object... params );

    /**
     * Test if an error message can be written.
     *
     * @return {@code true} if an error messages may be written, {@code false} otherwise
     */
    boolean isErrorEnabled();

    /**
     * Log an error message with the message template and the specified
     * replaceable parameters.
     *
     * @param message the message template
     * @param params  the parameters to replace in the template
     */
    void error( String message, Object... params );

    /**
     * Class used to get and set the current Logger.
     */
    class Current{

        /**
         * Returned by get() when nothing is bound, so callers never receive null. Its logMessage
         * discards everything.
         */
        private static final Logger EMPTY_LOG = new AbstractLogger( LOG_LEVEL.ERROR, LOG_COMPONENT.ECHO ){
            @Override
            protected void logMessage( LOG_LEVEL level, LOG_COMPONENT logComp, Throwable ex, String message, Object[] params, StringBuffer loggingBuf )
                    throws Exception{
                // this is not a real logger!
            }
        };

        /**
         * Each thread sees only its own binding. On pooled threads a logger that is not unbound
         * stays visible to later work on the same thread.
         */
        private static ThreadLocal<Logger> CURRENT = new ThreadLocal<>();

        /**
         * Returns the current logger on this thread.
         * <p>
         * <b>Warning:</b> This method assumes that the code is using
         * {@code Logger.Current.bind(Logger)} to register the logger on this thread.
         *
         * @return the current logger on this thread
         */
        public static Logger get(){
            Logger log = CURRENT.get();

            // An unbound thread falls back to EMPTY_LOG instead of failing.
            if( log == null ){
                return EMPTY_LOG;
            }

            return log;
        }

        /**
         * Sets the current logger on this thread.
         * <p>
         * <b>Warning:</b> The code using the logger is responsible to set up and
         * tidy up and properly call {@code Logger.Current.unbind()} for this to
         * work properly!
         *
         * @param current the current logger on this thread
         */
        public static void bind( Logger current )
        {
            if( current == null ){
                throw new IllegalArgumentException( "'current' logger must not be null!" );
            }
            // Replaces any logger bound earlier on this thread. There is no stack, so unbind does
            // not restore a previous one.
            CURRENT.set( current );
        }

        /**
         * Removes the current logger on this thread.
         * <p>
         * <b>Warning:</b> The code using the logger is responsible for
         * tidying up and properly call {@code Logger.Current.unbind()} for this to
         * work properly!
         */
        public static void unbind(){
            // After this, get() returns EMPTY_LOG on this thread.
            CURRENT.set( null );
        }

    }

}
