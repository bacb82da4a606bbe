/* Stand-in for the host API (com.esri.arcgis.geodatabasedistributed.GeoDataServer): a geodata service over the workspace of a map description (stubs/data/sample-map.json). */
package com.esri.arcgis.geodatabasedistributed;

import com.esri.arcgis.geodatabase.DEBrowseOptions;
import com.esri.arcgis.geodatabase.IDataElement;
import com.esri.arcgis.geodatabase.IDataElements;
import com.esri.arcgis.geodatabase.IDatasetName;
import com.esri.arcgis.geodatabase.IEnumDatasetName;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geodatabase.esriDatasetType;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.Gdb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GeoDataServer implements IGeoDataServerInit, IServerObject, IServerObjectExtensionManager {

    /** The map description read by initFromFile / initFromMap. */
    private JSONObject m_description;

    public GeoDataServer() throws java.io.IOException, AutomationException {
    }

    /** Serves the geodatabase of the map description (JSON) at the given path. */
    public void initFromFile(String path) throws java.io.IOException, AutomationException {
        // The path is read as a UTF-8 JSON map description, whose keys later calls look up. The
        // host's initFromFile instead opens the geodatabase at that path.
        m_description = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Serves the geodatabase of the map description (JSON) at the given path. */
    public void initFromMap(String path) throws java.io.IOException, AutomationException {
        initFromFile(path);
    }

    public IWorkspace getDefaultWorkingWorkspace() throws java.io.IOException, AutomationException {
        return Gdb.openWorkspace(m_description);
    }

    /** The tables ("DETable") and feature classes ("DEFeatureClass") of the workspace, by dataset name. */
    public IDataElements getDataElements(DEBrowseOptions options) throws java.io.IOException, AutomationException {
        // The options argument is ignored in this stub, so every feature class and table is
        // listed. The host applies the browse options.
        Workspace workspace = (Workspace) getDefaultWorkingWorkspace();
        final List<String[]> elements = new ArrayList<String[]>();
        for (int type : new int[] {esriDatasetType.esriDTFeatureClass, esriDatasetType.esriDTTable}) {
            IEnumDatasetName names = workspace.getDatasetNames(type);
            for (IDatasetName name = names.next(); name != null; name = names.next()) {
                elements.add(new String[] {name.getName(), type == esriDatasetType.esriDTTable ? "DETable" : "DEFeatureClass"});
            }
        }
        return new IDataElements() {
            public int getCount() {
                return elements.size();
            }

            public IDataElement getElement(final int i) {
                return new IDataElement() {
                    public String IDataElement_getName() {
                        return elements.get(i)[0];
                    }

                    public String IDataElement_getType() {
                        return elements.get(i)[1];
                    }
                };
            }
        };
    }

    public void deactivate() throws java.io.IOException, AutomationException {
        m_description = null;
    }

    /** The service's output directory, created on first use, with a trailing separator. */
    public String getPhysicalOutputDirectory() throws java.io.IOException, AutomationException {
        File dir = new File(m_description.getString("outputDirectory")).getAbsoluteFile();
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public String getVirtualOutputDirectory() throws java.io.IOException, AutomationException {
        return m_description.getString("virtualOutputDirectory");
    }

    public String getConfigurationName() throws java.io.IOException, AutomationException {
        return m_description.getString("serviceName");
    }

    public String getTypeName() throws java.io.IOException, AutomationException {
        return "GeoDataServer";
    }

    public IServerObjectExtension findExtensionByTypeName(String typeName) throws java.io.IOException, AutomationException {
        // This always throws in this stub. The host instead returns the server object extension
        // with the given type name.
        throw new UnsupportedOperationException("GeoDataServer.findExtensionByTypeName");
    }

}
