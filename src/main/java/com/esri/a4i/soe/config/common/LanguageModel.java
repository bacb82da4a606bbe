/*
 * Holds the service's supported languages as a sorted, duplicate-free list of language-only
 * locales and reports each replacement of that list to listeners of "languages".
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.common.ArcGISLocaleWrapper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Holds the supported languages of the service
 */
public class LanguageModel {
	private List<Locale> m_languages = new ArrayList<Locale>();
	private PropertyChangeSupport m_propertyChangeSupport = new PropertyChangeSupport(this);

	public LanguageModel() {
		super();
	}

	public LanguageModel(List<Locale> languages) {
		setLanguages(languages);
	}

	public List<Locale> getLanguages() {
		// A read-only view of the current list; setLanguages swaps in a new list instead of
		// editing this one, so a view taken earlier keeps the old contents.
		return Collections.unmodifiableList(m_languages);
	}

	public void setLanguages(List<Locale> languages) {
		ArrayList<Locale> newLangs = new ArrayList<Locale>();
		for(Locale l : languages) {
			// Country and variant are dropped, so de_AT and de_DE both become de and count once;
			// locales with an empty language are skipped.
			l = new Locale(l.getLanguage());
			if (l.getLanguage().length() > 0 && !newLangs.contains(l)) {
				newLangs.add(l);
			}
		}
		Collections.sort(newLangs, new Comparator<Locale>() {
			@Override
			public int compare(Locale o1, Locale o2) {
				Locale arcgisLocale = new ArcGISLocaleWrapper().getLocale();
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getDisplayName(arcgisLocale), o2.getDisplayName(arcgisLocale));
			}
		});
		List<Locale> old = m_languages;
		m_languages = newLangs;
		// PropertyChangeSupport fires only when old and new lists differ under List equality, so a
		// call that ends with the same sorted list as before notifies nobody.
		m_propertyChangeSupport.firePropertyChange("languages", old, getLanguages());
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		m_propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		m_propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
}
