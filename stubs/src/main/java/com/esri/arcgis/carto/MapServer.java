/* Stand-in for the host API (com.esri.arcgis.carto.MapServer): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.IPointCollection;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.system.ILongArray;

public class MapServer implements IMapServer, IMapServerDataAccess, IMapServerInit2, ITiledMapServer2, IWMSServer, IServerObject, IServerObjectExtensionManager {

    public MapServer() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.<init>");
    }

    public void connect(String path) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.connect");
    }

    public void deactivate() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.deactivate");
    }

    public IPointCollection toMapPoints(IMapDescription description, IImageDisplay display, ILongArray x, ILongArray y) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.toMapPoints");
    }

    public String getDefaultMapName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getDefaultMapName");
    }

    public IMapServerInfo getServerInfo(String mapName) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getServerInfo");
    }

    public Object getDataSource(String mapName, int layerId) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getDataSource");
    }

    public String getPhysicalOutputDirectory() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getPhysicalOutputDirectory");
    }

    public String getVirtualOutputDirectory() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getVirtualOutputDirectory");
    }

    public ITileCacheInfo getTileCacheInfo(String mapName) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getTileCacheInfo");
    }

    public String getToPost(String query) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getToPost");
    }

    public byte[] getData(String capabilities, String request, String[] mimeType) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getData");
    }

    public String getConfigurationName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getConfigurationName");
    }

    public String getTypeName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.getTypeName");
    }

    public IServerObjectExtension findExtensionByTypeName(String typeName) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.findExtensionByTypeName");
    }

}
