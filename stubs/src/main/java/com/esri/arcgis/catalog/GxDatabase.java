/* Stand-in for the host API (com.esri.arcgis.catalog.GxDatabase): only the members this project calls. */
package com.esri.arcgis.catalog;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.IWorkspaceName;
import com.esri.arcgis.interop.AutomationException;

public class GxDatabase {

    public GxDatabase(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDatabase.<init>");
    }

    public IWorkspace getWorkspace() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDatabase.getWorkspace");
    }

    public IWorkspaceName getWorkspaceName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDatabase.getWorkspaceName");
    }

}
