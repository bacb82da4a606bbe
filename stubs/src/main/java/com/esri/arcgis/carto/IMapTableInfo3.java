/* Stand-in for the host API (com.esri.arcgis.carto.IMapTableInfo3): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface IMapTableInfo3 {

    void getDefinitionExpression(String[] out) throws java.io.IOException, AutomationException;

}
