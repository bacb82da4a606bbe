/* Stand-in for the host API (com.esri.arcgis.carto.IDisplayTable): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.interop.AutomationException;

public interface IDisplayTable {

    ITable getDisplayTable() throws java.io.IOException, AutomationException;

}
