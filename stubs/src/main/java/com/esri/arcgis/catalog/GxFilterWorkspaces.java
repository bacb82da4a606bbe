/* Stand-in for the host API (com.esri.arcgis.catalog.GxFilterWorkspaces): the catalog filter that lets workspaces through. */
package com.esri.arcgis.catalog;

import com.esri.arcgis.interop.AutomationException;

public class GxFilterWorkspaces implements IGxObjectFilter {

    public GxFilterWorkspaces() throws java.io.IOException, AutomationException {
    }

}
