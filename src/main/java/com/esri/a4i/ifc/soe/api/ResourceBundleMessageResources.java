package com.esri.a4i.ifc.soe.api;

import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A base class for creating named messages from ResourceBundles.
 * @see MessageResources#setDefaultLocale(Locale)
 * @see #getBundleNames()
 * @see AbstractMessageResources
 * 
 */
public class ResourceBundleMessageResources extends AbstractMessageResources {

    /**
     * A HashSet, so the order in which bundles are searched is not defined.
     */
    private Set<String> m_bundleNames;

    private Locale m_fallbackLocale;

    /**
     * Construcs a bundle message resources without parent, using the bundle
     * "messages".
     */
    public ResourceBundleMessageResources() {
        // The cast selects the constructor with a parent. Without it, null could also match the
        // String varargs constructor.
        this((MessageResources) null, "messages");
    }

    /**
     * Construcs a bundle message resources without parent.
     * 
     * @param bundleNames
     *            the resource bundles to search for resources
     */
    public ResourceBundleMessageResources(String... bundleNames) {
        this(null, bundleNames);
    }

    /**
     * Construcs a bundle message resources with one parent.
     * 
     * @param parent
     *            the parent message resources, can be null
     * @param bundleNames
     *            the resource bundles to search for resources
     */
    public ResourceBundleMessageResources(MessageResources parent, String... bundleNames) {
        super(parent);
        m_bundleNames = new HashSet<String>();
        for (String bundle : bundleNames) {
            m_bundleNames.add(bundle);
        }
        m_fallbackLocale = Locale.ENGLISH;
    }

    /**
     * @return the names of the bundles of this resource container, these are
     *         all names of bundles giving her resources only around this one
     *         instance
     */
    public Set<String> getBundleNames() {
        return m_bundleNames;
    }

    /**
     * The fallback locale is a last resort. If the default locale of this
     * MessageResources instance fails as well on lookup, this fallback locale
     * will be used. The default is ENGLISH.
     * 
     * @return the fallbackLocale
     */
    public Locale getFallbackLocale() {
        return m_fallbackLocale;
    }

    /**
     * The fallback locale is a last resort. If the default locale of this
     * MessageResources instance fails as well on lookup, this fallback locale
     * will be used.
     * 
     * @param fallbackLocale
     *            the fallbackLocale to set
     */
    public void setFallbackLocale(Locale fallbackLocale) {
        this.m_fallbackLocale = fallbackLocale;
    }

    @Override
    protected String findMessage(Locale locale, String key) {
        // Try all bundles
        for (String bundleName : getBundleNames()) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
                String msg = bundle.getString(key);
                // ResourceBundle.getBundle may fall back to the bundle of the default locale or to
                // the base bundle, so a message is accepted only if the bundle found has the
                // requested language.
                if (bundle.getLocale().getLanguage().equals(locale.getLanguage())) {
                    return msg;
                }
            } catch (MissingResourceException e) {
                // ignore
            }
            // If this is the default locale, try the fallback locale.
            if ((locale == getDefaultLocale()) && (getDefaultLocale() != getFallbackLocale())) {
                try {
                    return ResourceBundle.getBundle(bundleName, getFallbackLocale()).getString(key);
                } catch (MissingResourceException ex) {
                    // ignore
                }
            }
        }
        // null means no bundle holds the key.
        return null;
    }

}
