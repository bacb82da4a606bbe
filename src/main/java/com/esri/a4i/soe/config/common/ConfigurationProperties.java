package com.esri.a4i.soe.config.common;

import java.util.Locale;

/**
 * Interface over the SOCs configuration.
 */
public interface ConfigurationProperties {

    /**
     * Callers pass a null locale for keys that are not per language, such as "gemet.themes".
     */
    String getValue(Locale locale, String key);

    void setValue(Locale locale, String key, String value);
}
