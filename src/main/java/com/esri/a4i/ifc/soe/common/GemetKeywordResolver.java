package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.ResourceBundleMessageResources;

import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * resolve GEMET keywords from keyword string to a language dependent label.
 * The GEMET keyword definition is not case sensitive.
 */
public class GemetKeywordResolver {

    /**
     * get all themes that can be found as values in the
     * resource bundle gemet_themes.
     */
    public Collection<String> getThemes(Locale locale) {
        // A missing bundle yields an empty list. The order follows the bundle's key enumeration.
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("gemet_themes", locale);
            Enumeration<String> keys = bundle.getKeys();
            List<String> themes = new LinkedList<String>();
            while (keys.hasMoreElements()) themes.add(bundle.getString(keys.nextElement()));
            return themes;
        } catch (MissingResourceException e) {
            return new LinkedList<String>();
        } 
    }

    /**
     * Matches values case-insensitively and returns the first matching key. Returns "" when
     * nothing matches or the bundle is missing.
     */
    public String getKeyForValue(String value, Locale locale) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("gemet_themes", locale);
            Enumeration<String> keys = bundle.getKeys();
            String key, tempValue;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                tempValue = bundle.getString(key);
                if ( tempValue.equalsIgnoreCase(value)) {
                    return key;
                }
            }
            return "";
        }catch (MissingResourceException e) {
            return "";
        }
    }
    
    /**
     * Looks the key up in the same "gemet_themes" bundle with no format arguments.
     */
    public String getValue(String key, Locale locale) {
        //bundle may be missing
        ResourceBundleMessageResources messageResources = new ResourceBundleMessageResources(new String[]{"gemet_themes"});
        return messageResources.getMessage(locale, key, new Object[0]);
    }

}
