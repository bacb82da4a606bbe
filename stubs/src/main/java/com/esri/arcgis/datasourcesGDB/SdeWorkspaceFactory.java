/* Stand-in for the host API (com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory): only the members this project calls. */
package com.esri.arcgis.datasourcesGDB;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;

public class SdeWorkspaceFactory {

    public SdeWorkspaceFactory() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("SdeWorkspaceFactory.<init>");
    }

    public IWorkspace openFromString(String connection, int hWnd) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("SdeWorkspaceFactory.openFromString");
    }

}
