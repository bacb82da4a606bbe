/* Stand-in for the host API (com.esri.arcgis.carto.MSDHelper): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IStringArray;

public class MSDHelper {

    public MSDHelper() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MSDHelper.<init>");
    }

    public void open(String path) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MSDHelper.open");
    }

    public IStringArray getMaps() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MSDHelper.getMaps");
    }

    public IStringArray getLayers(String map) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MSDHelper.getLayers");
    }

    public String getLayerType(String layer) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MSDHelper.getLayerType");
    }

    public String getDataset(String layer) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MSDHelper.getDataset");
    }

    public String getWorkspaceConnectionStringFromLayer(String layer) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MSDHelper.getWorkspaceConnectionStringFromLayer");
    }

    public String getWorkspaceFactoryType(String layer) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MSDHelper.getWorkspaceFactoryType");
    }

}
