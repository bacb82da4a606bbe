/* Stand-in for the host API (com.esri.arcgis.carto.MapServer): a map service over the map description that connect() reads (stubs/data/sample-map.json), with its own WMS and tile cache info. */
package com.esri.arcgis.carto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.IPointCollection;
import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.SpatialReferenceEnvironment;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.Gdb;
import com.esri.arcgis.standin.WmsServer;
import com.esri.arcgis.system.ILongArray;

public class MapServer implements IMapServer, IMapServerDataAccess, IMapServerInit2, ITiledMapServer2, IWMSServer, IServerObject, IServerObjectExtensionManager {

    /** The map description read by connect(). */
    private JSONObject m_description;
    private final Map<String, IServerObjectExtension> m_extensions = new ConcurrentHashMap<String, IServerObjectExtension>();

    public MapServer() throws java.io.IOException, AutomationException {
    }

    /** Reads the map description (JSON) at the given path and starts the service's own WMS. */
    public void connect(String path) throws java.io.IOException, AutomationException {
        m_description = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        addExtension("WMSServer", new WmsServer(this));
    }

    public void deactivate() throws java.io.IOException, AutomationException {
        m_description = null;
    }

    /**
     * The map points (in the description's spatial reference) at the centres of the given pixels
     * of an image of the description's map area.
     */
    public IPointCollection toMapPoints(IMapDescription description, IImageDisplay display, ILongArray x, ILongArray y) throws java.io.IOException, AutomationException {
        MapServerInfo.MapDescription map = (MapServerInfo.MapDescription) description;
        ImageDisplay image = (ImageDisplay) display;
        IEnvelope area = map.getMapArea().getExtent();
        final List<IPoint> points = new ArrayList<IPoint>();
        for (int i = 0; i < x.getCount(); i++) {
            Point point = new Point();
            point.setX(area.getXMin() + (x.getElement(i) + 0.5) * area.getWidth() / image.getWidth());
            point.setY(area.getYMax() - (y.getElement(i) + 0.5) * area.getHeight() / image.getHeight());
            point.setSpatialReferenceByRef(map.getSpatialReference());
            points.add(point);
        }
        return new IPointCollection() {
            public IPoint getPoint(int i) {
                return points.get(i);
            }
        };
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

    /**
     * The tiling scheme of the map's cache, from the map description's {@code tileCacheInfo}:
     * spatialReference (EPSG code), origin [x, y], dpi, tileCols, tileRows and lods (level,
     * resolution, scale).
     */
    public ITileCacheInfo getTileCacheInfo(String mapName) throws java.io.IOException, AutomationException {
        checkMapName(mapName);
        if (!m_description.has("tileCacheInfo")) {
            throw new AutomationException(new IllegalStateException("the map service has no tile cache"));
        }
        final JSONObject cache = m_description.getJSONObject("tileCacheInfo");
        final JSONArray lods = cache.getJSONArray("lods");
        return new ITileCacheInfo() {
            public int getDpi() {
                return cache.getInt("dpi");
            }

            public int getTileCols() {
                return cache.getInt("tileCols");
            }

            public int getTileRows() {
                return cache.getInt("tileRows");
            }

            public IPoint getOrigin() throws java.io.IOException {
                Point origin = new Point();
                origin.setX(Double.parseDouble(cache.getJSONArray("origin").getString(0)));
                origin.setY(Double.parseDouble(cache.getJSONArray("origin").getString(1)));
                origin.setSpatialReferenceByRef(getSpatialReference());
                return origin;
            }

            public ISpatialReference getSpatialReference() throws java.io.IOException {
                return new SpatialReferenceEnvironment().createSpatialReference(cache.getInt("spatialReference"));
            }

            public ILODInfos getLODInfos() {
                return new ILODInfos() {
                    public int getCount() {
                        return lods.length();
                    }

                    public ILODInfo getElement(int i) {
                        final JSONObject lod = lods.getJSONObject(i);
                        return new ILODInfo() {
                            public int getLevelID() {
                                return lod.getInt("level");
                            }

                            public double getResolution() {
                                return Double.parseDouble(lod.getString("resolution"));
                            }

                            public double getScale() {
                                return Double.parseDouble(lod.getString("scale"));
                            }
                        };
                    }
                };
            }
        };
    }

    /** The map's own WMS turns the query into its request. */
    public String getToPost(String query) throws java.io.IOException, AutomationException {
        return ((IWMSServer) findExtensionByTypeName("WMSServer")).getToPost(query);
    }

    /** The map's own WMS answers the request (mimeType[0] gets the content type). */
    public byte[] getData(String capabilities, String request, String[] mimeType) throws java.io.IOException, AutomationException {
        return ((IWMSServer) findExtensionByTypeName("WMSServer")).getData(capabilities, request, mimeType);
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
