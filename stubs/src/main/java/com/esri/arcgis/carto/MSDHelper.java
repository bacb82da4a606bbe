/* Stand-in for the host API (com.esri.arcgis.carto.MSDHelper): reads a map service definition, here a map description like stubs/data/sample-map.json. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.IStringArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MSDHelper {

    private JSONObject m_description;

    public MSDHelper() throws java.io.IOException, AutomationException {
    }

    /**
     * This stub parses the file as UTF-8 JSON, whereas the host helper reads a map service
     * definition file.
     */
    public void open(String path) throws java.io.IOException, AutomationException {
        m_description = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** The one map of the description. */
    public IStringArray getMaps() throws java.io.IOException, AutomationException {
        // This always gives exactly one map, named by the description, whereas a map service
        // definition read by the host can hold several maps.
        return strings(List.of(m_description.getString("name")));
    }

    /** The names of the map's layers, group layers included, in drawing order. */
    public IStringArray getLayers(String map) throws java.io.IOException, AutomationException {
        if (!map.equals(m_description.getString("name"))) {
            throw new AutomationException(new IllegalArgumentException("no map " + map));
        }
        List<String> names = new ArrayList<String>();
        JSONArray layers = m_description.getJSONArray("layers");
        for (int i = 0; i < layers.length(); i++) {
            names.add(layers.getJSONObject(i).getString("name"));
        }
        return strings(names);
    }

    /** e.g. "Feature Layer", "Group Layer". */
    public String getLayerType(String layer) throws java.io.IOException, AutomationException {
        return layer(layer).getString("type");
    }

    /** The layer's table as owner.table, e.g. INSPIRE.AD_Address. */
    public String getDataset(String layer) throws java.io.IOException, AutomationException {
        return layer(layer).getString("table");
    }

    public String getWorkspaceConnectionStringFromLayer(String layer) throws java.io.IOException, AutomationException {
        // The layer is looked up only so that an unknown name throws, and every layer gets the
        // description's single connection string, unlike the host helper, which gives each layer
        // its own.
        layer(layer);
        return m_description.getString("connectionString");
    }

    /** "SDE" or "FGDB". */
    public String getWorkspaceFactoryType(String layer) throws java.io.IOException, AutomationException {
        // As with the connection string, this stub gives every layer the same factory type.
        layer(layer);
        return m_description.getString("workspaceFactory");
    }

    private JSONObject layer(String name) throws AutomationException {
        JSONArray layers = m_description.getJSONArray("layers");
        for (int i = 0; i < layers.length(); i++) {
            if (layers.getJSONObject(i).getString("name").equals(name)) {
                return layers.getJSONObject(i);
            }
        }
        throw new AutomationException(new IllegalArgumentException("no layer " + name));
    }

    private static IStringArray strings(final List<String> values) {
        return new IStringArray() {
            public int getCount() {
                return values.size();
            }

            public String getElement(int index) {
                return values.get(index);
            }
        };
    }

}
