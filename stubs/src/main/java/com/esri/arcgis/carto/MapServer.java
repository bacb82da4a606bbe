/* Stand-in for the host API (com.esri.arcgis.carto.MapServer): a map service over the map description that connect() reads (stubs/data/sample-map.json). */
package com.esri.arcgis.carto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geometry.IPointCollection;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.Gdb;
import com.esri.arcgis.system.ILongArray;

public class MapServer implements IMapServer, IMapServerDataAccess, IMapServerInit2, ITiledMapServer2, IWMSServer, IServerObject, IServerObjectExtensionManager {

    /** The map description read by connect(). */
    private JSONObject m_description;
    private final Map<String, IServerObjectExtension> m_extensions = new ConcurrentHashMap<String, IServerObjectExtension>();

    public MapServer() throws java.io.IOException, AutomationException {
    }

    /** Reads the map description (JSON) at the given path. */
    public void connect(String path) throws java.io.IOException, AutomationException {
        m_description = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public void deactivate() throws java.io.IOException, AutomationException {
        m_description = null;
    }

    public IPointCollection toMapPoints(IMapDescription description, IImageDisplay display, ILongArray x, ILongArray y) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServer.toMapPoints");
    }

    public String getDefaultMapName() throws java.io.IOException, AutomationException {
        return m_description.getString("name");
    }

    /** The info of the map (its name, or "" for the default map). */
    public IMapServerInfo getServerInfo(String mapName) throws java.io.IOException, AutomationException {
        checkMapName(mapName);
        return new MapServerInfo(m_description);
    }

    /**
     * The data source of a layer or standalone table (by id) of the map ("" = the default map): the
     * table or feature class its {@code table} names in the workspace of the map description.
     */
    public Object getDataSource(String mapName, int layerId) throws java.io.IOException, AutomationException {
        checkMapName(mapName);
        for (String list : new String[] {"layers", "tables"}) {
            JSONArray entries = m_description.has(list) ? m_description.getJSONArray(list) : new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (entry.getInt("id") == layerId && entry.has("table")) {
                    Workspace workspace = (Workspace) Gdb.openWorkspace(m_description);
                    return "Feature Layer".equals(entry.has("type") ? entry.getString("type") : "")
                            ? workspace.openFeatureClass(entry.getString("table"))
                            : workspace.openTable(entry.getString("table"));
                }
            }
        }
        throw new AutomationException(new IllegalArgumentException("no data source for layer " + layerId));
    }

    private void checkMapName(String mapName) throws AutomationException {
        if (!mapName.isEmpty() && !mapName.equals(m_description.getString("name"))) {
            throw new AutomationException(new IllegalArgumentException("no map " + mapName));
        }
    }

    /** The map's output directory, created on first use, with a trailing separator. */
    public String getPhysicalOutputDirectory() throws java.io.IOException, AutomationException {
        File dir = new File(m_description.getString("outputDirectory")).getAbsoluteFile();
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public String getVirtualOutputDirectory() throws java.io.IOException, AutomationException {
        return m_description.getString("virtualOutputDirectory");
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

    /** The name the map service is published under. */
    public String getConfigurationName() throws java.io.IOException, AutomationException {
        return m_description.getString("serviceName");
    }

    public String getTypeName() throws java.io.IOException, AutomationException {
        return "MapServer";
    }

    /** The extension of that type that runs on this service, or null. */
    public IServerObjectExtension findExtensionByTypeName(String typeName) throws java.io.IOException, AutomationException {
        return m_extensions.get(typeName);
    }

    /** The host registers each extension it starts on this service. */
    public void addExtension(String typeName, IServerObjectExtension extension) {
        m_extensions.put(typeName, extension);
    }

}
