package com.esri.a4i.soe.api;

/**
 * A simply logger writing all log messages to the System.out
 *
 */
public class SoutLogger extends AbstractLogger {




/*
 * Constructor
 */

  public SoutLogger(LOG_LEVEL smallestLevel, LOG_COMPONENT component) {
    super(smallestLevel, component);
  }



/*
 * Log methods.
 */

  /**
   * Writes the message, prefixed by the component, to System.out.
   *
   * @param level Log level
   * @param component Inisde Component
   * @param ex Exception to print
   * @param message Log message
   * @param replacements Log parameters
   * @param loggingBuffer A buffer to store the message (in order to well reuse memory resources).
   *
   * @throws Exception
   */
  protected void logMessage(LOG_LEVEL level, LOG_COMPONENT component, Throwable ex, String message, Object[] replacements, StringBuffer loggingBuffer) throws Exception {
    StringBuffer msg = loggingBuffer;
    // Writes into the caller's buffer, so its prior content is printed too. The output looks like
    // "[component] message".
    msg.append("[").append(component).append("] ");
    // The buffer returned by filterAndAppendMessage is the one printed.
    msg = filterAndAppendMessage(message, replacements, msg);

    System.out.println(msg.substring(0));

    if (ex != null) {
      // The stack trace goes to System.err, not to the System.out stream used for the message.
      ex.printStackTrace();
    }
  }




}
