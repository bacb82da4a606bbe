/* Stand-in for the host API (com.esri.arcgis.datasourcesGDB.FileGDBWorkspaceFactory): only the members this project calls. */
package com.esri.arcgis.datasourcesGDB;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;

public class FileGDBWorkspaceFactory {

    public FileGDBWorkspaceFactory() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FileGDBWorkspaceFactory.<init>");
    }

    public IWorkspace openFromString(String connection, int hWnd) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FileGDBWorkspaceFactory.openFromString");
    }

}
