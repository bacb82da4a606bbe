/*
 * Describes the data LanguagePropertyTableModelAdapter reads: languages become table columns,
 * property keys become rows, one value exists per language and key, and a "languages" event
 * rebuilds the table's columns.
 */
package com.esri.a4i.soe.config.common;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Locale;

/**
 * Holds the data to be displayed by the {@link LanguagePropertyTable}.
 */
public interface LanguagePropertyTableModel {

	List<Locale> getLanguages();

	List<String> getPropertyKeys();

	String getPropertyValue(Locale locale, String property);

	void setPropertyValue(Locale locale, String property, String value);

	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
