package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Write/read property values from a java.util.Map.
 * All language resources will be stored in the same map (language + key is the actual key).
 */
public class MapConfigurationProperties implements ConfigurationProperties
{
	/**
	 * Keys combine language and key through MessageUtil.createLanguageKey, so all locales share
	 * this one map.
	 */
	private Map<String, String> m_backedConfigProperties;
	private PropertyChangeSupport m_propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Create an instance of MapConfigurationProperties.
	 * 
	 * @param backedConfigProperties
	 *            (must not be null)
	 */
	public MapConfigurationProperties(final Map<String, String> backedConfigProperties)
	{
		if (backedConfigProperties == null)
		{
			throw new IllegalArgumentException("'backedConfigProperties' must not be null!");
		}
		m_backedConfigProperties = backedConfigProperties;
	}

	@Override
	public String getValue(Locale locale, String key)
	{
		String k = MessageUtil.createLanguageKey(key, locale);
		return m_backedConfigProperties.get(k);
	}

	@Override
	public void setValue(Locale locale, String key, String value)
	{
		if (key == null)
		{
			// basically means that a whole locale is no longer supported
			removeLocale(locale);
			return;
		}
		String k = MessageUtil.createLanguageKey(key, locale);
		// Stored values are trimmed.
		String v = value == null ? "" : value.trim();

		String old = null;

		// A null value removes the entry rather than storing "".
		if (value == null)
		{
			old = m_backedConfigProperties.remove(k);
		}
		else
		{
			old = m_backedConfigProperties.put(k, v);
		}

		// Old and new are normalised to "", so no event fires when removing a missing key or
		// re-setting an equal trimmed value.
		m_propertyChangeSupport.firePropertyChange(k, old == null ? "" : old, v);
	}

	private void removeLocale(Locale locale)
	{
		if (locale == null)
		{
			return; // can't handle default language at this point
		}
		// Iterates over a copy because setValue removes entries during the loop. Iterating the
		// live key set would throw ConcurrentModificationException.
		Set<String> keys = new HashSet<String>(m_backedConfigProperties.keySet());
		for (String key : keys)
		{
			if (locale.equals(MessageUtil.getLanguageFromLanguageKey(key)))
			{
				// will fire off change listeners
				setValue(locale, MessageUtil.getKeyFromLanguageKey(key), null);
			}
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		m_propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		m_propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Sometimes the map is needed.
	 * 
	 * @return the backed java.util.Map used to create this object.
	 */
	public Map<String, String> getMap()
	{
		// Returns the same map, not a copy; direct writes to it fire no change events.
		return m_backedConfigProperties;
	}
}
