package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.ResourceBundleMessageResources;

import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * resolves GEMET theme keywords from the localized resource bundle.
 *
 */
public class GemetKeywordResolver
{

  /**
   *
   * @param locale locale of the themes
   * @return a collection of themes depending on the specified locale
   */
  @SuppressWarnings("empty-statement")
  public Collection<String> getThemes(final Locale locale)
  {
    // Keys come from ResourceBundle.getKeys, which includes keys of parent bundles. A missing
    // bundle gives an empty list rather than an error.
    final String resourceBundleName = "gemet_themes";
    try {
      final ResourceBundle bundle = ResourceBundle.getBundle(resourceBundleName,
              locale);

      final Enumeration<String> keys = bundle.getKeys();
      final List<String> themes = new LinkedList<String>();
      while (keys.hasMoreElements()) {
        themes.add(bundle.getString(keys.nextElement()));
      }
      return themes;
    } catch (MissingResourceException e) {
      return new LinkedList<String>();
    }
  }

  /**
   *
   * @param value theme value to look up (case insensitive)
   * @param locale locale of the themes
   * @return extract the key for the specified value, or an empty string if none is found
   */
  @SuppressWarnings("empty-statement")
  public String getKeyForValue(final String value, final Locale locale)
  {
    // The first key whose value matches ignoring case wins. The empty string is returned both for
    // no match and for a missing bundle.
    final String resourceBundleName = "gemet_themes";
    String tempValue;
    try {
      final ResourceBundle bundle = ResourceBundle.getBundle(resourceBundleName,
              locale);

      final Enumeration<String> keys = bundle.getKeys();
      String key;
      while (keys.hasMoreElements()) {
        key = keys.nextElement();
        tempValue = bundle.getString(key);
        if (tempValue.equalsIgnoreCase(value)) {
          return key;
        }
      }
    } catch (MissingResourceException e) {
    }
    return "";
  }

  /**
   *
   * @param key key of the theme
   * @param locale requested language
   * @return the string associated with the key in the appropriate language.
   */
  public String getValue(final String key, final Locale locale)
  {
    final ResourceBundleMessageResources messageResources = new ResourceBundleMessageResources(
            "gemet_themes");
    return messageResources.getMessage(locale, key);
  }
}
