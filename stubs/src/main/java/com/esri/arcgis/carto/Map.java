/* Stand-in for the host API (com.esri.arcgis.carto.Map): the desktop application's in-memory map, its layers, standalone tables and spatial reference. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geodatabase.IRelQueryTable;
import com.esri.arcgis.geodatabase.IRelationshipClass;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** {@link #toString()} gives the table of contents as the contents view shows it. */
public class Map implements IMap, IStandaloneTableCollection {

    private final List<ILayer> m_layers = new ArrayList<ILayer>();
    private final List<IStandaloneTable> m_tables = new ArrayList<IStandaloneTable>();
    private ISpatialReference m_spatialReference;

    public void addLayer(ILayer layer) throws java.io.IOException, AutomationException {
        m_layers.add(layer);
    }

    /** The stand-in draws nothing and sends no events, so there is nothing to hold back. */
    public void delayDrawing(boolean b) throws java.io.IOException, AutomationException {
    }

    public void delayEvents(boolean b) throws java.io.IOException, AutomationException {
    }

    public ILayer getLayer(int i) throws java.io.IOException, AutomationException {
        return m_layers.get(i);
    }

    public int getLayerCount() throws java.io.IOException, AutomationException {
        return m_layers.size();
    }

    public ISpatialReference getSpatialReference() throws java.io.IOException, AutomationException {
        return m_spatialReference;
    }

    public void setSpatialReferenceByRef(ISpatialReference sr) throws java.io.IOException, AutomationException {
        m_spatialReference = sr;
    }

    public void addStandaloneTable(IStandaloneTable t) throws java.io.IOException, AutomationException {
        m_tables.add(t);
    }

    public IStandaloneTable getStandaloneTable(int i) throws java.io.IOException, AutomationException {
        return m_tables.get(i);
    }

    public int getStandaloneTableCount() throws java.io.IOException, AutomationException {
        return m_tables.size();
    }

    @Override
    public String toString() {
        try {
            StringBuilder text = new StringBuilder("Layers (")
                    .append(m_spatialReference == null ? "no spatial reference" : "EPSG:" + m_spatialReference.getFactoryCode())
                    .append(")\n");
            for (ILayer layer : m_layers) {
                text.append(layer.toString().replaceAll("(?m)^", "  ")).append('\n');
            }
            for (IStandaloneTable table : m_tables) {
                text.append("  table ").append(table).append('\n');
            }
            return text.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The joins (oldest first) behind a display table and the relates, as the contents view lists them. */
    static String relations(ITable displayTable, List<IRelationshipClass> relates) {
        return (displayTable instanceof IRelQueryTable ? ", " + displayTable : "")
                + (relates.isEmpty() ? "" : ", relates " + relates.toString().replaceAll("[\\[\\]]", ""));
    }
}
