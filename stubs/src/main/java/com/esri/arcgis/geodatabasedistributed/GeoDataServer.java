/* Stand-in for the host API (com.esri.arcgis.geodatabasedistributed.GeoDataServer): only the members this project calls. */
package com.esri.arcgis.geodatabasedistributed;

import com.esri.arcgis.geodatabase.DEBrowseOptions;
import com.esri.arcgis.geodatabase.IDataElements;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;

public class GeoDataServer implements IGeoDataServerInit, IServerObject, IServerObjectExtensionManager {

    public GeoDataServer() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.<init>");
    }

    public void initFromFile(String path) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.initFromFile");
    }

    public void initFromMap(String path) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.initFromMap");
    }

    public IWorkspace getDefaultWorkingWorkspace() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.getDefaultWorkingWorkspace");
    }

    public IDataElements getDataElements(DEBrowseOptions options) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.getDataElements");
    }

    public void deactivate() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.deactivate");
    }

    public String getPhysicalOutputDirectory() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.getPhysicalOutputDirectory");
    }

    public String getVirtualOutputDirectory() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.getVirtualOutputDirectory");
    }

    public String getConfigurationName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.getConfigurationName");
    }

    public String getTypeName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.getTypeName");
    }

    public IServerObjectExtension findExtensionByTypeName(String typeName) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GeoDataServer.findExtensionByTypeName");
    }

}
