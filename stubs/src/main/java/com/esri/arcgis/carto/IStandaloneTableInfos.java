/* Stand-in for the host API (com.esri.arcgis.carto.IStandaloneTableInfos): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface IStandaloneTableInfos {

    int getCount() throws java.io.IOException, AutomationException;

    IStandaloneTableInfo getElement(int i) throws java.io.IOException, AutomationException;

}
