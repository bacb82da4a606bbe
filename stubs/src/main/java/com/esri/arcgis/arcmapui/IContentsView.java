/* Stand-in for the host API (com.esri.arcgis.arcmapui.IContentsView): only the members this project calls. */
package com.esri.arcgis.arcmapui;

import com.esri.arcgis.interop.AutomationException;

public interface IContentsView {

    void refresh(Object o) throws java.io.IOException, AutomationException;

}
