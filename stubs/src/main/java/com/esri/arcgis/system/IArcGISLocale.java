/* Stand-in for the host API (com.esri.arcgis.system.IArcGISLocale): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IArcGISLocale {

    int getUILocale() throws java.io.IOException, AutomationException;

    int getLocale() throws java.io.IOException, AutomationException;

    int getUICountryID() throws java.io.IOException, AutomationException;

    int getCountryID() throws java.io.IOException, AutomationException;

    int getLangID() throws java.io.IOException, AutomationException;

    int getUILangID() throws java.io.IOException, AutomationException;

}
