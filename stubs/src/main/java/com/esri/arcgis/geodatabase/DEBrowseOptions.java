/* Stand-in for the host API (com.esri.arcgis.geodatabase.DEBrowseOptions): options of a data element listing; the stand-in lists all datasets whatever they say. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class DEBrowseOptions {

    public DEBrowseOptions() throws java.io.IOException, AutomationException {
    }

    public void setExpandType(int t) throws java.io.IOException, AutomationException {
    }

    public void setRetrieveFullProperties(boolean b) throws java.io.IOException, AutomationException {
    }

    public void setRetrieveMetadata(boolean b) throws java.io.IOException, AutomationException {
    }

}
