/* Stand-in for the host API (com.esri.arcgis.geodatabase.IWorkspaceProxy): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IPropertySet;

public class IWorkspaceProxy implements IWorkspace {

    /**
     * Each getter throws in this stub, unlike the ArcObjects proxy, which calls the wrapped
     * workspace.
     */
    public IPropertySet getConnectionProperties() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IWorkspaceProxy.getConnectionProperties");
    }

    public String getPathName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IWorkspaceProxy.getPathName");
    }

    public int getType() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IWorkspaceProxy.getType");
    }

}
