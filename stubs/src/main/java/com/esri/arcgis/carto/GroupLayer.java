/* Stand-in for the host API (com.esri.arcgis.carto.GroupLayer): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public class GroupLayer implements ILayer {

    public GroupLayer() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GroupLayer.<init>");
    }

    public void add(ILayer layer) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GroupLayer.add");
    }

    public int getCount() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GroupLayer.getCount");
    }

    public ILayer getLayer(int i) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GroupLayer.getLayer");
    }

    public void setMaximumScale(double s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GroupLayer.setMaximumScale");
    }

    public void setMinimumScale(double s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GroupLayer.setMinimumScale");
    }

    public void setVisible(boolean b) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GroupLayer.setVisible");
    }

    public void setName(String name) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GroupLayer.setName");
    }

    public String getName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GroupLayer.getName");
    }

}
