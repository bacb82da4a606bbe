/* Stand-in for the host API (com.esri.arcgis.arcmapui.MxDocument): the desktop application's document, one map; its contents view prints the map's table of contents. */
package com.esri.arcgis.arcmapui;

import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.carto.Map;
import com.esri.arcgis.interop.AutomationException;

public class MxDocument implements IMxDocument {

    private final Map m_map = new Map();

    public IMap getFocusMap() throws java.io.IOException, AutomationException {
        return m_map;
    }

    public IContentsView getCurrentContentsView() throws java.io.IOException, AutomationException {
        return o -> System.out.print(m_map);
    }

}
