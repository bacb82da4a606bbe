/*
 * Rewrites every key as prefix, key and postfix in that order before passing reads and writes to
 * another ConfigurationProperties, leaving locale and value untouched. A null prefix or postfix
 * becomes empty, so with prefix "wms." and postfix null the key "title" reaches the delegate as
 * "wms.title".
 */
package com.esri.a4i.ifc.soe.common.config;

import com.esri.a4i.ifc.soe.api.MessageUtil;

import java.util.Locale;

public class PrePostFixConfigurationPropertiesDecorator implements ConfigurationProperties {

    private ConfigurationProperties m_delegate;
    private String m_preFix = "";
    private String m_postFix = "";

    public PrePostFixConfigurationPropertiesDecorator(String preFix, String postFix,
        ConfigurationProperties delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("'delegate' must not be null!");
        }
        m_preFix = preFix == null ? "" : preFix;
        m_postFix = postFix == null ? "" : postFix;
        m_delegate = delegate;
    }

    @Override
    public String getValue(Locale locale, String key) {
        return m_delegate.getValue(locale, createPrePostFixKey(key));
    }

    @Override
    public void setValue(Locale locale, String key, String value) {
        m_delegate.setValue(locale, createPrePostFixKey(key), value);
    }

    protected String createPrePostFixKey(String key) {
        // A null key passes through unaffixed so the delegate still sees its null-key case, which
        // in MapConfigurationProperties removes a whole locale.
        if (key == null) {
            return key;
        }

        return MessageUtil.formatMessage("{0}{1}{2}", new Object[] { m_preFix, key, m_postFix });
    }
}
