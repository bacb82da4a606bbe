/* Stand-in for the host API (com.esri.arcgis.catalogUI.GxDialog): only the members this project calls. */
package com.esri.arcgis.catalogUI;

import com.esri.arcgis.catalog.IEnumGxObject;
import com.esri.arcgis.catalog.IGxObjectFilter;
import com.esri.arcgis.interop.AutomationException;

public class GxDialog {

    public GxDialog() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDialog.<init>");
    }

    public void addFilter(IGxObjectFilter f, boolean def) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDialog.addFilter");
    }

    public boolean doModalOpen(int hWnd, IEnumGxObject[] result) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDialog.doModalOpen");
    }

    public void setAllowMultiSelect(boolean b) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDialog.setAllowMultiSelect");
    }

}
