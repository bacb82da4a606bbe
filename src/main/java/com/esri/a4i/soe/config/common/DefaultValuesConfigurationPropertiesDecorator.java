/*
 * Wraps another ConfigurationProperties so that reads of missing values fall back to defaults,
 * while writes go straight to the delegate. getValue tries the delegate first, then a map keyed by
 * key and locale, then each registered lookup adapter in order, and last a "default.<key>"
 * message. A default that is found is written back to the delegate, so later reads get it
 * directly. A value that nothing resolves is returned as "".
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Default-Value decorator for the SOC configuration.
 *
 * If the configuration doesn't provide a value for a given key and a lookup for a default value fails this decorator will delegate the lookup for a key named 'default.<key>' to the
 * {@link com.esri.a4i.soe.api.MessageResources} Object.
 */
public class DefaultValuesConfigurationPropertiesDecorator implements ConfigurationProperties {

    private ConfigurationProperties m_delegate;
    private Map<String, String> m_defaultValues;
    private MessageResources m_defaultMessageResource;
    /**
     * Adapters are asked in the order they were added, and the first non-empty answer wins.
     */
    private List<MessageResourceLookupAdapter> m_messageResourceLookupAdapters = new ArrayList<DefaultValuesConfigurationPropertiesDecorator.MessageResourceLookupAdapter>();

    public DefaultValuesConfigurationPropertiesDecorator(ConfigurationProperties delegate, Map<String, String> defaultValues, MessageResources defaultMessageResouce) {
        if (delegate == null) {
            throw new IllegalArgumentException("'delegate' must not be null!");
        }
        this.m_delegate = delegate;
        this.m_defaultValues = defaultValues == null ? new HashMap<String, String>() : defaultValues;
        // When no resource is given, the current MessageResources is fetched once, here, and kept.
        this.m_defaultMessageResource = defaultMessageResouce == null ? MessageResources.Current.get() : defaultMessageResouce;
    }

    @Override
    public String getValue(Locale locale, String key) {
        String val = m_delegate.getValue(locale, key);
        // A delegate value starting with "???" counts as missing, like null; an empty string from
        // the delegate is returned unchanged.
        if (val == null || val.startsWith("???")) {
            val = lookUpInDefaultMap(locale, key, m_defaultValues);
            // An empty map entry, or one starting with "???", also falls through to the message
            // resources.
            if (val == null || val.length() == 0 || val.startsWith("???")) {
                val = lookUpInMessageResources(locale, key, m_defaultMessageResource);
            }
            if (val != null && val.length() > 0 && (!val.startsWith("???"))) {
                // Writing the default back stores it in the delegate, so the next read of this key
                // returns it without any lookup.
                setValue(locale, key, val);
                return val;
            } else {
                return "";
            }
        } else {
            return val;
        }
    }

    public void setValue(Locale locale, String key, String value) {
        m_delegate.setValue(locale, key, value);
    }

    protected String lookUpInDefaultMap(Locale locale, String key, Map<String, String> defaultValues) {
        // Map entries must be stored under the combined key that MessageUtil.createLanguageKey
        // builds from the key and the locale.
        return defaultValues.get(MessageUtil.createLanguageKey(key, locale));
    }

    protected String lookUpInMessageResources(Locale locale, String key, MessageResources defaultMessageResource) {
        for (MessageResourceLookupAdapter a : m_messageResourceLookupAdapters) {
            String val = a.lookUp(locale, key, defaultMessageResource);
            // Null or empty answers pass on to the next adapter; an answer starting with "???" is
            // returned here but then discarded by getValue, which yields "".
            if (val != null && val.length() > 0) {
                return val;
            }
        }
        // For the key "wms.title", this asks the resource for the message "default.wms.title".
        return defaultMessageResource.getMessage(locale, MessageUtil.formatMessage("default.{0}", key));
    }

    public void addMessageResourceLookupAdapter(MessageResourceLookupAdapter adapter) {
        m_messageResourceLookupAdapters.add(adapter);
    }

    public void removeMessageResourceLookupAdapter(MessageResourceLookupAdapter adapter) {
        m_messageResourceLookupAdapters.remove(adapter);
    }

    public static interface MessageResourceLookupAdapter {

        String lookUp(Locale locale, String key, MessageResources defaultMessageResource);
    }

}
