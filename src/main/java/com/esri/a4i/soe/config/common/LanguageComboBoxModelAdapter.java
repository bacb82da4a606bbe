/*
 * Presents the language list of a LanguageModel as the items of a JComboBox and keeps one default
 * language as its selection. Each item is wrapped in a LocaleComboBoxItem that shows the locale's
 * display name and compares by locale alone. When the model's languages change, the adapter keeps
 * the selection inside the list and redraws the combo box. Selection changes are reported to
 * listeners of "selectedItem" with the old and new Locale.
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.common.ArcGISLocaleWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * This class adapts the {@link LanguageModel} to be able to be used as model
 * for a <code>JComboBox</code>.
 */
@SuppressWarnings("rawtypes")
public class LanguageComboBoxModelAdapter extends AbstractListModel implements ComboBoxModel, PropertyChangeListener {
	private static final long serialVersionUID = 4361411408393721469L;

	private LanguageModel m_langModel;
	private Locale m_defaultLanguage;
	private PropertyChangeSupport m_propertyChangeSupport = new PropertyChangeSupport(this);

	public LanguageComboBoxModelAdapter(LanguageModel langModel, Locale defaultLanguage) {
		m_langModel = langModel;
		m_defaultLanguage = defaultLanguage;
		m_langModel.addPropertyChangeListener("languages", this);
	}

	@Override
	public Object getSelectedItem() {
		// A new wrapper is built on each call; the combo box can still match it against its items
		// because LocaleComboBoxItem equality depends only on the locale.
		return new LocaleComboBoxItem(m_defaultLanguage);
	}

	@Override
	public void setSelectedItem(Object anItem) {
		Locale oldDefaultLanguage = m_defaultLanguage;
		// Accepts either a wrapper taken from the list or a bare Locale, as passed by
		// propertyChange; any other type fails the cast with a ClassCastException.
		m_defaultLanguage = anItem instanceof LocaleComboBoxItem ? ((LocaleComboBoxItem) anItem).getLocale() : (Locale) anItem;
		if (!oldDefaultLanguage.equals(m_defaultLanguage)) {
			m_propertyChangeSupport.firePropertyChange("selectedItem", oldDefaultLanguage, m_defaultLanguage);
		}
	}

	@Override
	public Object getElementAt(int index) {
		return new LocaleComboBoxItem(m_langModel.getLanguages().get(index));
	}

	@Override
	public int getSize() {
		return m_langModel.getLanguages().size();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		List<Locale> langs = m_langModel.getLanguages();
		// If the default dropped out of the list, the first entry of the list as sorted by
		// LanguageModel becomes the default. If the list is empty, the old default is put back as
		// the only language; that fires "languages" again and re-enters this method with the
		// default now present.
		if (!langs.contains(m_defaultLanguage)) {
			if (langs.size() > 0) {
				setSelectedItem(langs.get(0));
			} else {
				ArrayList<Locale> newLangs = new ArrayList<Locale>(langs);
				newLangs.add(m_defaultLanguage);
				m_langModel.setLanguages(newLangs); //Causes already fireContentsChanged event!
			}
		}
		fireContentsChanged(this, 0, getSize());
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		m_propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		m_propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	private static class LocaleComboBoxItem {
		private Locale m_locale;

		public LocaleComboBoxItem(Locale locale) {
			m_locale = locale;
		}

		public Locale getLocale() {
			return m_locale;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((m_locale == null) ? 0 : m_locale.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof LocaleComboBoxItem))
				return false;
			LocaleComboBoxItem other = (LocaleComboBoxItem) obj;
			if (m_locale == null) {
				if (other.m_locale != null)
					return false;
			} else if (!m_locale.equals(other.m_locale))
				return false;
			return true;
		}

		@Override
		public String toString() {
			Locale arcgisLocale = new ArcGISLocaleWrapper().getLocale();
			return m_locale.getDisplayName(arcgisLocale);
		}
	}
}
