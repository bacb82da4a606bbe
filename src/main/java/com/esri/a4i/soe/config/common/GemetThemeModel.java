/*
 * Holds the selected theme names, without empty or repeated entries and sorted without regard to
 * case, and announces each replacement as a "themes" property change.
 */
package com.esri.a4i.soe.config.common;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GemetThemeModel {

	private List<String> m_themes = new ArrayList<String>();
	private PropertyChangeSupport m_propertyChangeSupport = new PropertyChangeSupport(this);

	public GemetThemeModel() {

	}

	public GemetThemeModel(List<String> themes) {
		setThemes(themes);
	}

	public List<String> getThemes() {
		// setThemes replaces the list rather than changing it, so a view obtained earlier keeps
		// showing the old themes.
		return Collections.<String> unmodifiableList(m_themes);
	}

	public void setThemes(List<String> themes) {
		ArrayList<String> newThemes = new ArrayList<String>();
		for (String t : themes) {
			// Only exact repeats are dropped, so "Soil" and "soil" both stay; a null list or a
			// null entry throws a NullPointerException.
			if (t.length() > 0 && !newThemes.contains(t)) {
				newThemes.add(t);
			}
		}
		Collections.sort(newThemes, new Comparator<String>() {

			public int compare(String o1, String o2) {
				return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
			}
		});
		List<String> old = m_themes;
		m_themes = newThemes;
		// PropertyChangeSupport compares the lists element by element, so setting the same themes
		// again notifies no one.
		m_propertyChangeSupport.firePropertyChange("themes", old, getThemes());
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		m_propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		m_propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

}
