/* Stand-in for the host API (com.esri.arcgis.geodatabase.DEBrowseOptions): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class DEBrowseOptions {

    public DEBrowseOptions() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("DEBrowseOptions.<init>");
    }

    public void setExpandType(int t) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("DEBrowseOptions.setExpandType");
    }

    public void setRetrieveFullProperties(boolean b) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("DEBrowseOptions.setRetrieveFullProperties");
    }

    public void setRetrieveMetadata(boolean b) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("DEBrowseOptions.setRetrieveMetadata");
    }

}
