/* Stand-in for the host API (com.esri.arcgis.carto.MapServerInfo): the layers, tables, extents and default description of a map, from its map description (stubs/data/sample-map.json). */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.Envelope;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.geometry.SpatialReferenceEnvironment;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.ILongArray;
import com.esri.arcgis.system.LongArray;

import java.io.IOException;

/**
 * Reads the map description's {@code layers} (id, name, type "Feature Layer" or "Group Layer",
 * parentId, subLayerIds, definitionExpression, extent [xmin, ymin, xmax, ymax]), {@code tables}
 * (id, name), {@code fullExtent} and {@code spatialReference} (EPSG code of the extents).
 */
public class MapServerInfo implements IMapServerInfo {

    private final JSONObject m_description;

    /** Made by the map server stand-in from its map description. */
    public MapServerInfo(JSONObject description) {
        m_description = description;
    }

    public IStandaloneTableInfos getStandaloneTableInfos() throws java.io.IOException, AutomationException {
        final JSONArray tables = m_description.has("tables") ? m_description.getJSONArray("tables") : new JSONArray();
        return new IStandaloneTableInfos() {
            public int getCount() {
                return tables.length();
            }

            public IStandaloneTableInfo getElement(int i) {
                final String name = tables.getJSONObject(i).getString("name");
                return new IStandaloneTableInfo() {
                    public String getName() {
                        return name;
                    }
                };
            }
        };
    }

    /** A new description of the map with one layer description per layer, in layer order. */
    public IMapDescription getDefaultMapDescription() throws java.io.IOException, AutomationException {
        return new MapDescription();
    }

    public IEnvelope getFullExtent() throws java.io.IOException, AutomationException {
        return envelope(m_description.getJSONArray("fullExtent"));
    }

    public IMapLayerInfos getMapLayerInfos() throws java.io.IOException, AutomationException {
        return new IMapLayerInfos() {
            public int getCount() {
                return layers().length();
            }

            public IMapLayerInfo getElement(int i) {
                return new LayerInfo(layers().getJSONObject(i));
            }
        };
    }

    private JSONArray layers() {
        return m_description.getJSONArray("layers");
    }

    private IEnvelope envelope(JSONArray box) throws IOException {
        ISpatialReference sr = new SpatialReferenceEnvironment().createSpatialReference(m_description.getInt("spatialReference"));
        IEnvelope envelope = new Envelope();
        envelope.putCoords(Double.parseDouble(box.getString(0)), Double.parseDouble(box.getString(1)),
                Double.parseDouble(box.getString(2)), Double.parseDouble(box.getString(3)));
        envelope.setSpatialReferenceByRef(sr);
        return envelope;
    }

    /** One layer of the map, with its table info (definition expression) and layer description. */
    private class LayerInfo implements IMapLayerInfo, IMapTableInfo3, ILayerDescription {

        private final JSONObject m_layer;

        LayerInfo(JSONObject layer) {
            m_layer = layer;
        }

        public int getID() {
            return m_layer.getInt("id");
        }

        public String getName() {
            return m_layer.getString("name");
        }

        public String getType() {
            return m_layer.getString("type");
        }

        public boolean isComposite() {
            return "Group Layer".equals(getType());
        }

        public boolean isFeatureLayer() {
            return "Feature Layer".equals(getType());
        }

        public int getParentLayerID() {
            return m_layer.has("parentId") ? m_layer.getInt("parentId") : -1;
        }

        public ILongArray getSubLayers() throws IOException {
            ILongArray ids = new LongArray();
            if (m_layer.has("subLayerIds")) {
                JSONArray subLayers = m_layer.getJSONArray("subLayerIds");
                for (int i = 0; i < subLayers.length(); i++) {
                    ids.add(Integer.parseInt(subLayers.getString(i)));
                }
            }
            return ids;
        }

        public IEnvelope getExtent() throws IOException {
            return m_layer.has("extent") ? envelope(m_layer.getJSONArray("extent")) : getFullExtent();
        }

        /** The layer's definition expression, "" when it has none. */
        public void getDefinitionExpression(String[] out) {
            out[0] = m_layer.has("definitionExpression") ? m_layer.getString("definitionExpression") : "";
        }
    }

    /** The default description of the map; its layer descriptions are the layers. */
    class MapDescription implements IMapDescription, ILayerDescriptions {

        private MapExtent m_mapArea;
        private ISpatialReference m_spatialReference;

        public ILayerDescriptions getLayerDescriptions() {
            return this;
        }

        public ILayerDescription getElement(int i) {
            return new LayerInfo(layers().getJSONObject(i));
        }

        public void setMapArea(MapExtent area) {
            m_mapArea = area;
        }

        public void setSpatialReferenceByRef(ISpatialReference sr) {
            m_spatialReference = sr;
        }

        MapExtent getMapArea() {
            return m_mapArea;
        }

        ISpatialReference getSpatialReference() {
            return m_spatialReference;
        }
    }

}
