/*
 * Stores configuration values in a caller-supplied map, keying each entry by a language key that
 * MessageUtil builds from the plain key and the locale, and notifies registered listeners of each
 * write or removal. The map is kept by reference, and getMap returns that same map. A null key in
 * setValue hands over to removeLocale, which calls setValue with a null value for each entry
 * belonging to that locale, so each removal fires its own event.
 */
package com.esri.a4i.ifc.soe.common.config;

import com.esri.a4i.ifc.soe.api.MessageUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MapConfigurationProperties implements ConfigurationProperties {

    private Map<String, String> m_backedConfigProperties;

    private PropertyChangeSupport m_propertyChangeSupport = new PropertyChangeSupport(this);


    public MapConfigurationProperties(Map<String, String> backedConfigProperties) {
        if (backedConfigProperties == null) {
            throw new IllegalArgumentException("'backedConfigProperties' must not be null!");
        }

        m_backedConfigProperties = backedConfigProperties;
    }


    @Override
    public String getValue(Locale locale, String key) {
        String k = MessageUtil.createLanguageKey(key, locale);
        return m_backedConfigProperties.get(k);
    }


    @Override
    public void setValue(Locale locale, String key, String value) {
        if (key == null) {
            //this is a special case: if the key is undefined, the given locale
            //is completely removed from all properties.
            removeLocale(locale);
            return;
        }
        String k = MessageUtil.createLanguageKey(key, locale);
        // Only non-null values are trimmed and stored, so " de " reads back as "de"; a null value
        // gives "" here only for the event.
        String v = value == null ? "" : value.trim();

        String old = null;
        // A null value deletes the entry instead of storing "", while the event below still
        // reports "" as the new value.
        if (value == null) {
            old = m_backedConfigProperties.remove(k);
        }
        else {
            old = m_backedConfigProperties.put(k, v);
        }

        // A missing old value is reported as "", so writing "" to an absent key sends "" to "" and
        // PropertyChangeSupport fires nothing because old and new are equal.
        m_propertyChangeSupport.firePropertyChange(k, old == null ? "" : old, v);
    }


    private void removeLocale(Locale locale) {
        // A null locale removes nothing.
        if (locale == null) {
            return;
        }

        // The keys are copied first because setValue removes entries inside the loop, which would
        // break iteration over the live key set.
        Set<String> keys = new HashSet<String>(m_backedConfigProperties.keySet());
        for (String key : keys) {
            if (locale.equals(MessageUtil.getLanguageFromLanguageKey(key))) {
                setValue(locale, MessageUtil.getKeyFromLanguageKey(key), null);
            }
        }
    }


    public void addPropertyChangeListener(PropertyChangeListener listener) {
        m_propertyChangeSupport.addPropertyChangeListener(listener);
    }


    public void removePropertyChangeListener(PropertyChangeListener listener) {
        m_propertyChangeSupport.removePropertyChangeListener(listener);
    }


    public Map<String, String> getMap() {
        return m_backedConfigProperties;
    }

}
