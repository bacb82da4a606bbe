/* Stand-in for the host API (com.esri.arcgis.carto.GroupLayer): a layer of the in-memory map that groups other layers. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

import java.util.ArrayList;
import java.util.List;

public class GroupLayer implements ILayer {

    private final List<ILayer> m_layers = new ArrayList<ILayer>();
    private String m_name = "";
    private boolean m_visible = true;
    private double m_minimumScale;
    private double m_maximumScale;

    public GroupLayer() throws java.io.IOException, AutomationException {
    }

    public void add(ILayer layer) throws java.io.IOException, AutomationException {
        m_layers.add(layer);
    }

    public int getCount() throws java.io.IOException, AutomationException {
        return m_layers.size();
    }

    public ILayer getLayer(int i) throws java.io.IOException, AutomationException {
        return m_layers.get(i);
    }

    /**
     * This stub only stores the scale range and never reads it, unlike the host, which draws a
     * layer only inside it.
     */
    public void setMaximumScale(double s) throws java.io.IOException, AutomationException {
        m_maximumScale = s;
    }

    public void setMinimumScale(double s) throws java.io.IOException, AutomationException {
        m_minimumScale = s;
    }

    public void setVisible(boolean b) throws java.io.IOException, AutomationException {
        m_visible = b;
    }

    public void setName(String name) throws java.io.IOException, AutomationException {
        m_name = name;
    }

    public String getName() throws java.io.IOException, AutomationException {
        return m_name;
    }

    /** The name (hidden) and, indented below it, the layers of the group. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(m_name).append(m_visible ? "" : ", hidden");
        for (ILayer layer : m_layers) {
            text.append('\n').append(layer.toString().replaceAll("(?m)^", "  "));
        }
        return text.toString();
    }
}
