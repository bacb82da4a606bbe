/* Stand-in for the host API (com.esri.arcgis.catalog.GxFilterWorkspaces): only the members this project calls. */
package com.esri.arcgis.catalog;

import com.esri.arcgis.interop.AutomationException;

public class GxFilterWorkspaces implements IGxObjectFilter {

    public GxFilterWorkspaces() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxFilterWorkspaces.<init>");
    }

}
