/* Stand-in for the host API (com.esri.arcgis.carto.ILODInfos): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface ILODInfos {

    int getCount() throws java.io.IOException, AutomationException;

    ILODInfo getElement(int i) throws java.io.IOException, AutomationException;

}
