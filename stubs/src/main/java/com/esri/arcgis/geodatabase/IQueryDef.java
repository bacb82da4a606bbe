/* Stand-in for the host API (com.esri.arcgis.geodatabase.IQueryDef): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IQueryDef {

    ICursor evaluate() throws java.io.IOException, AutomationException;

}
