/* Stand-in for the host API (com.esri.arcgis.system.ArcGISLocale): the locale of the host's user interface. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class ArcGISLocale implements IArcGISLocale {

    public ArcGISLocale() throws java.io.IOException, AutomationException {
    }

    /** The Windows locale id of the host's user interface: the stand-in host's is English (United States), 0x409. */
    public int getUILocale() throws java.io.IOException, AutomationException {
        return 0x409;
    }

    public int getLocale() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ArcGISLocale.getLocale");
    }

    public int getUICountryID() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ArcGISLocale.getUICountryID");
    }

    public int getCountryID() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ArcGISLocale.getCountryID");
    }

    public int getLangID() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ArcGISLocale.getLangID");
    }

    public int getUILangID() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ArcGISLocale.getUILangID");
    }

}
