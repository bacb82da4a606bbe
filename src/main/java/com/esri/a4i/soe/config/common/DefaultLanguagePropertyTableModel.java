/*
 * Presents per-locale string values for a list of property keys, reading and writing through a
 * ConfigurationProperties store and taking its locales from a LanguageModel. The constructor
 * subscribes to the language model's "languages" event, reads every locale and key pair again, and
 * then re-fires the event to its own listeners. Each write through setPropertyValue fires a change
 * whose property name is the key itself.
 */
package com.esri.a4i.soe.config.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DefaultLanguagePropertyTableModel implements LanguagePropertyTableModel {

	private LanguageModel m_languageModel;
	private List<String> m_propertyKeys;
	private ConfigurationProperties m_backedConfiguration;

	private PropertyChangeSupport m_propertyChangeSupport = new PropertyChangeSupport(this);

	public DefaultLanguagePropertyTableModel(LanguageModel languageModel, List<String> propertyKeys, ConfigurationProperties backedConfiguration) {
		if (languageModel == null) {
			throw new IllegalArgumentException("'languageModel' must not be null!");
		}
		if (backedConfiguration == null) {
			throw new IllegalArgumentException("'backedConfiguration' must not be null!");
		}
		m_languageModel = languageModel;
		m_propertyKeys = propertyKeys == null ? new ArrayList<String>() : propertyKeys;
		m_backedConfiguration = backedConfiguration;
		// When the language list changes, every value is read again before listeners are told, so
		// a backing store that fills in values on read has done so before they react.
		m_languageModel.addPropertyChangeListener("languages", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				checkKeys();
				m_propertyChangeSupport.firePropertyChange("languages", evt.getOldValue(), evt.getNewValue());
			}
		});
		checkKeys();
	}

	/**
	 * Each locale and key pair is read only for the side effect of the read; the results are
	 * discarded.
	 */
	private void checkKeys() {
		for (Locale l : getLanguages()) {
			for (String p : getPropertyKeys()) {
				getPropertyValue(l, p);
			}
		}
	}

	public List<String> getPropertyKeys() {
		// The caller's key list is kept as passed rather than copied, so later changes to it by
		// the caller show through this read-only view.
		return Collections.<String> unmodifiableList(m_propertyKeys);
	}

	public List<Locale> getLanguages() {
		return m_languageModel.getLanguages();
	}

	public void setPropertyValue(Locale locale, String key, String value) {
		String oldVal = getPropertyValue(locale, key);
		m_backedConfiguration.setValue(locale, key, value);
		// A null value is reported to listeners as "" instead of being read back; otherwise the
		// stored value is read again, so listeners see what the backing store actually holds after
		// the write.
		String newVal = value != null ? getPropertyValue(locale, key) : "";
		// PropertyChangeSupport fires nothing when old and new values are equal and non-null, so
		// writing an unchanged value notifies no one.
		m_propertyChangeSupport.firePropertyChange(key, oldVal, newVal);
	}

	public String getPropertyValue(Locale locale, String key) {
		return m_backedConfiguration.getValue(locale, key);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		m_propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		m_propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
}
