package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.ResourceBundleMessageResources;

import java.util.Locale;

/**
 * Decorator for {@link MessageResources} which removes the a possible validation
 * information block {@link ValidationInfo} before looking for a localization of a key.
 */
public class ValidationBlockRemovingMessageResourcesDecorator implements MessageResources {

    /**
     * The {@link ResourceBundleMessageResources} delegate.
     */
    private ResourceBundleMessageResources m_delegate;

    /**
     * Constructor providing the ResourceBundleMessageResources delegate.
     *
     * @param delegate the delegate used to look up the localized messages
     */
    public ValidationBlockRemovingMessageResourcesDecorator(ResourceBundleMessageResources delegate) {
        m_delegate = delegate;
    }

    /**
     * Calls <code><i>delegate</i>.getMessage(a, removeValidationInfo(b), c, d, ...)</code> to return
     * the localized value of a key (without validation information).
     *
     * {@inheritDoc}
     */
    @Override
    public String getMessage(Locale locale, String key, Object... params) {
        // Only the key is changed: "{required='true'}name" is looked up as "name". Locale and
        // parameters go to the delegate as given.
        return m_delegate.getMessage(locale, ValidationInfo.removeValidationInfo(key), params);
    }
}
