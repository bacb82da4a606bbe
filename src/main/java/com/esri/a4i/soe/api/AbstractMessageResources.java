package com.esri.a4i.soe.api;

import java.util.Locale;

/**
 * Abstract class for MessageResources providing implementations of default
 * methods.
 */
public abstract class AbstractMessageResources implements MessageResources {
	
	/** Parent bundle if it can not find a message */
	private MessageResources m_parent = null;
	
	/** Default locale if locale==null */
	private Locale m_defaultLocale = java.util.Locale.ENGLISH;

	/**
	 * Create a new MessageResources based on a assigned parent.
	 * 
	 * @param parent
	 * 			the other MessageResources which is asked if this
	 * 			one can not find a message.
	 */
	public AbstractMessageResources(MessageResources parent) {
		m_parent = parent;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public MessageResources getParent() {
		return m_parent;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setParent(MessageResources parent) {
		m_parent = parent;
	}

	/**
	 * {@inheritDoc}
	 */
	public Locale getDefaultLocale() {
		return m_defaultLocale;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultLocale(Locale defaultLocale) {
		if (defaultLocale == null) {
			throw new IllegalArgumentException("defaultLocale' must not be null!");
		}
		m_defaultLocale = defaultLocale;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMessage(Locale locale, String key, Object... params) {
		if (key == null) {
			throw new IllegalArgumentException("'key' must not be null!");
		}

		String msg = null;
		// A null locale resolves to the default locale. This resolved locale, not null, is also
		// what the parent receives.
		Locale l = (locale == null) ? getDefaultLocale() : locale;

		msg = findMessage(l, key);
		// Locales are compared by identity, so the second lookup is skipped only when l is the
		// default instance itself.
		if (msg == null && l != getDefaultLocale()) {
			msg = findMessage(getDefaultLocale(), key);
		}
		
		if (msg != null) {
			// Parameters are substituted only for messages found here. A message from the parent
			// is formatted by the parent.
			msg = filterMessage(msg, params);
		} else {
			MessageResources parent = getParent();
			if (parent != null) {
				msg = parent.getMessage(l, key, params);
			} else {
				// With no parent, a missing key comes back marked rather than as null; for
				// example, key "title" gives "???title???".
				msg = "???" + key + "???";
			}
		}
		
		return msg;
	}
	
	/**
	 * This method allows the message filtering. This default behavior
	 * replaces all parameters {order number of params; from 0 to params.size()}
	 * with the given object param[i]. {0} will always replaced with param[0];
	 * {1} will be replaced with param[1] and so on.
	 * 
	 * @param msg
	 * 			message which should replaced
	 * @param params
	 * 			replacement
	 * @return the replaced message
	 */
	protected String filterMessage(String msg, Object[] params) {
		String newMsg = msg;

		// With null or empty params the message is returned untouched, so placeholders in it stay
		// literal.
		if (params != null && params.length > 0) {
			newMsg = MessageUtil.formatMessage(msg, params);
		}
		
		return newMsg;
	}

	/**
	 * Look up a message in this resource only.
	 * 
	 * @param locale the locale to look for
	 * @param key the key of the message
	 * @return the message or null if it can not be found
	 */
	protected abstract String findMessage(Locale locale, String key);
}
