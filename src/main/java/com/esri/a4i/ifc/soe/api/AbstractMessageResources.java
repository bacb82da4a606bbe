package com.esri.a4i.ifc.soe.api;

import java.util.Locale;

/**
 * An abstract implementation of the {@link MessageResources} to support a parent {@link MessageResources}.
 */
public abstract class AbstractMessageResources implements MessageResources  {

  private MessageResources m_parent = null;
  /**
   * English is used unless set otherwise, and the setter rejects null.
   */
  private Locale m_defaultLocale = Locale.ENGLISH;
  
  /**
   * parent may be null, which ends the lookup chain here.
   */
  public AbstractMessageResources(MessageResources parent) {
    m_parent = parent;
  }
  
  public MessageResources getParent() {
    return m_parent;
  }

  public void setParent(MessageResources parent) {
    m_parent = parent;
  }

  public Locale getDefaultLocale() {
    return m_defaultLocale;
  }

  public void setDefaultLocale(Locale defaultLocale) {
    if (defaultLocale == null) {
      throw new IllegalArgumentException("defaultLocale' must not be null!");
    }
    this.m_defaultLocale = defaultLocale;
  }
  
  @Override
  public String getMessage(Locale locale, String key, Object... params) {
    if (key == null) {
      throw new IllegalArgumentException("'key' must not be null!");
    }
    Locale l = locale == null ? getDefaultLocale() : locale;
    String msg = findMessage(l, key);
    // If the requested locale has no message, the default locale is tried. The check is by
    // identity, so an equal but distinct Locale instance repeats the same lookup.
    if(msg == null && l != getDefaultLocale()) {
      msg = findMessage(getDefaultLocale(), key);
    } 
    if(msg != null) {
      // Only a message found here is formatted; a parent's result is returned as the parent built
      // it.
      msg =  filterMessage(msg, params);
    } else {
      MessageResources parent = getParent();
      if(parent != null) {
        // The parent gets the resolved locale, never the caller's null.
        return parent.getMessage(l, key, params);
      } else {
        // With no message and no parent, the key is returned wrapped, for example "???title???". A
        // missing key therefore shows up in the output instead of as null.
        return  "???" + key + "???";
      }
    }
    return msg;
  }
  
  /**
   * Appends the parameters to the parameter message to format it for output.
   * The base implementations uses {@link MessageUtil#formatMessage(String, Object...)}. <br/>
   * This method is used by {@link #getMessage(Locale, String, Object...)}.  
   * 
   * @param msg the message to filter - not allowed to be <code>null</code>
   * @param params the parameters to append to the message -  allowed to be <code>null</code>
   * @return the filter message - never <code>null</code>
   */
  protected String filterMessage(String msg, Object[] params) {
    if (params != null && params.length > 0) {
      return MessageUtil.formatMessage(msg, params);
    }
    return msg;
  }
  
  /**
   * Finds the message for the passed in parameters - without any filtering.
   * If no message can be found, <code>null</code> has to be returned.
   * 
   * @param locale the locale - not allowed to be <code>null</code>
   * @param key the key - not allowed to be <code>null</code>
   * @return the found message - may be <code>null</code>
   */
  protected abstract String findMessage(Locale locale, String key);

}
