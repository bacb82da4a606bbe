/*
 * Provides a base logger that filters messages against an adjustable level threshold and routes
 * every level shortcut through log. log takes a trailing Throwable from the replacement arguments,
 * borrows a reusable StringBuffer from a pool shared by all instances, and passes both to the
 * subclass's logMessage. The buffer is always returned afterwards, and any failure while logging
 * is printed to standard error rather than reaching the caller.
 */
package com.esri.a4i.ifc.soe.api;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLogger implements Logger {
  
  /**
   * Volatile so that a threshold changed by setSmallestLevel on one thread is seen by threads that
   * are already logging.
   */
  private volatile LOG_LEVEL m_smallestLevel;
  private LOG_COMPONENT      m_component;
  
  private static final StringBufferPool GLOBAL_STRINGBUFFER_POOL = new StringBufferPool(); 
  
  public AbstractLogger(LOG_LEVEL smallestLevel, LOG_COMPONENT component) {
    if (smallestLevel == null) {
      throw new IllegalStateException("'smallestLevel' must not be null");
    }
    if (component == null) {
      throw new IllegalStateException("'component' must not be null");
    }
    m_smallestLevel = smallestLevel;
    m_component = component;
  }
  
  protected StringBuffer aquireBuffer()  {
    return GLOBAL_STRINGBUFFER_POOL.aquire();
  }
  
  protected void releaseBuffer(StringBuffer b) {
    GLOBAL_STRINGBUFFER_POOL.release(b);
  }

  @Override
  public LOG_COMPONENT getLogComponent() {
    return m_component;
  }

  @Override
  public LOG_LEVEL getSmallestLevel() {
    return m_smallestLevel;
  }
  
  @Override
  public void setSmallestLevel(LOG_LEVEL smallestLevel) {
    m_smallestLevel = smallestLevel;
  }

  @Override
  public void debug(String msg, Object... replacements) {
    log(LOG_LEVEL.DEBUG, msg, replacements);
  }

  @Override
  public void error(String msg, Object... replacements) {
    log(LOG_LEVEL.ERROR, msg, replacements);
  }

  @Override
  public void info(String msg, Object... replacements) {
    log(LOG_LEVEL.INFO, msg, replacements);
  }

  @Override
  public void trace(String msg, Object... replacements) {
    log(LOG_LEVEL.TRACE, msg, replacements);
  }

  @Override
  public void warn(String msg, Object... replacements) {
    log(LOG_LEVEL.WARN, msg, replacements);
  }
  
  @Override
  public boolean isDebugEnabled() {
    return isEnabled(LOG_LEVEL.DEBUG);
  }

  @Override
  public boolean isErrorEnabled() {
    return isEnabled(LOG_LEVEL.ERROR);
  }

  @Override
  public boolean isInfoEnabled() {
    return isEnabled(LOG_LEVEL.INFO);
  }

  @Override
  public boolean isTraceEnabled() {
    return isEnabled(LOG_LEVEL.TRACE);
  }

  @Override
  public boolean isWarnEnabled() {
    return isEnabled(LOG_LEVEL.WARN);
  }
  
  protected void log(LOG_LEVEL level, String message, Object... replacements) { 
    if (isEnabled(level)) {
      try {
        Throwable ex = null;
        // The trailing Throwable also stays in the replacements array. For example, error("x {0}",
        // cls, e) passes ex = e together with both arguments to logMessage.
        if (replacements.length > 0 && replacements[replacements.length-1] instanceof Throwable) {
          ex = (Throwable)replacements[replacements.length-1];
        }
        StringBuffer b = aquireBuffer();
        try {
          logMessage(level, m_component, ex, message, replacements, b);
        } finally {
          releaseBuffer(b);
        }
      } catch (Throwable ignored) {
        // Any failure, including one thrown by logMessage, is printed to standard error and
        // swallowed, so a logging call never throws into application code.
        ignored.printStackTrace();
      }
    }
  }
  
  protected boolean isEnabled(LOG_LEVEL level) {
    // A level passes when its code is at most the threshold's code. For example, with a threshold
    // code of 3, only levels with codes 3 or lower are written.
    return level.getCode()  <= m_smallestLevel.getCode();
  }
  
  protected StringBuffer filterAndAppendMessage(String message, Object[] replacements, StringBuffer builder) {
    MessageUtil.formatMessage(message, builder, replacements);
    return builder;
  }
  
  protected StringBuffer appendStackTrace(final StringBuffer builder, Throwable ex) {
    builder.append("\n");
    // The anonymous Writer copies the stack trace characters straight into the builder. flush and
    // close do nothing because nothing is held outside the builder.
    ex.printStackTrace(new PrintWriter(new Writer() {
      @Override
      public void write(char[] cbuf, int off, int len) throws IOException {
        builder.append(cbuf, off, len);
      }
      @Override
      public void flush() throws IOException {}
      @Override
      public void close() throws IOException {}
    }));
    return builder;
  }
  
  /**
   * The builder is lent from the pool and is released and reused once this returns, so
   * implementations must not keep a reference to it.
   */
  protected abstract void logMessage(LOG_LEVEL level, LOG_COMPONENT component, Throwable ex, String message, Object[] replacements, StringBuffer builder) throws Exception;
  
  private static class StringBufferPool {
    /**
     * A TRUE value marks a buffer as lent out and FALSE marks it as free. StringBuffer keeps
     * identity equals and hashCode, so each buffer is its own key.
     */
    private HashMap<StringBuffer, Boolean> m_internalPool = new HashMap<StringBuffer, Boolean>();
    private int m_maxBufferLength = 1024;
    private int m_intialBufferSize = 48;
    
    public synchronized StringBuffer aquire() {
      for(Map.Entry<StringBuffer, Boolean> e : m_internalPool.entrySet()) {
        if (e.getValue() == Boolean.FALSE) {
          e.setValue(Boolean.TRUE);
          return e.getKey();
        } 
      }
      StringBuffer b = new StringBuffer(m_intialBufferSize);
      m_internalPool.put(b, Boolean.TRUE);
      return b;
    }
    
    public synchronized void release(StringBuffer b) {
      // A buffer that grew past 1024 characters is dropped from the pool so large buffers are not
      // held. A smaller one is cleared and marked free for the next aquire.
      if (b.length() > m_maxBufferLength) {
        m_internalPool.remove(b);
      } else {
        b.setLength(0);
        m_internalPool.put(b, Boolean.FALSE);
      }  
    }
  }
}
