package com.esri.a4i.soe.api;

import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A {@link MessageResources} implementation using {@link ResourceBundle} for
 * search and replacing messages.
 *
 * <br/>Extends the {@link MessageResources} by support for miltiple bundle names.
 *
 */
public class ResourceBundleMessageResources extends AbstractMessageResources {

/*
 * Members/Variablen/Konstanten
 */

  /** Set of bundle names to search for messages. */
  private Set<String> m_bundleNames = new HashSet<String>();

  /**
   * A fall back if no specific resource is found for given <code>locale</code>.
   * Default is <code>Locale.ENGLISH</code>.
   */
  private Locale m_fallbackLocale = Locale.ENGLISH;



/*
 * Constructor
 */

  public ResourceBundleMessageResources() {
    // The default uses a single bundle base name, "messages", and no parent.
    this((MessageResources) null, "messages");
  }


  public ResourceBundleMessageResources(String... bundleNames) {
    this(null, bundleNames);
  }


  public ResourceBundleMessageResources(MessageResources parent, String... bundleNames) {
    super(parent);

    // Names go into a HashSet, so duplicates collapse and search order across bundles is
    // unspecified. A null array throws NullPointerException.
    for (String bundle : bundleNames) {
      m_bundleNames.add(bundle);
    }
  }



/*
 * public methods
 */

  /**
   * Returns the <code>Set</code> of all bundle names to search for messages.
   *
   * @return The bundle names.
   */
  public Set<String> getBundleNames() {
    // Returns the live set; changes to it affect later lookups.
    return m_bundleNames;
  }


  /**
   * The fall back <code>Locale</code> which will be used if no resource found for
   * a given search <code>locale</code>.
   * Default is <code>Locale.ENGLISH</code>.
   *
   * @return The fall back locale.
   */
  public Locale getFallbackLocale() {
    return m_fallbackLocale;
  }


  /**
   * Sets the fall back locale.
   *
   * @param fallbackLocale The locale.
   *
   * @see #getFallbackLocale()
   */
  public void setFallbackLocale(Locale fallbackLocale) {
    this.m_fallbackLocale = fallbackLocale;
  }



/*
 * protected methods
 */

  /**
   * {@inheritDoc}
   */
  @Override
  protected String findMessage(Locale locale, String key) {
    for (String bundleName : getBundleNames()) {
      try {
        // running through the available bundle names
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
        String msg = bundle.getString(key);

        // getBundle may return a default-locale or base bundle; a hit counts only if the bundle's
        // language equals the requested one.
        if (bundle.getLocale().getLanguage().equals(locale.getLanguage())) {
          // just return what we found
          return msg;
        }
      } catch (MissingResourceException e) {
        // just go to next bundle
      }
      // Both checks compare references: an equal but distinct Locale instance does not trigger the
      // fallback search.
      if ((locale == getDefaultLocale()) && (getDefaultLocale() != getFallbackLocale())) {
        // search also in fall back
        try {
          ResourceBundle bundle = ResourceBundle.getBundle(bundleName, getFallbackLocale());
          String msg = bundle.getString(key);
          // always use fall back resources
          return msg;
        } catch (MissingResourceException e) {
        }
      }
    }
    // Null means no bundle produced the key for an accepted locale.
    return null;
  }

}
