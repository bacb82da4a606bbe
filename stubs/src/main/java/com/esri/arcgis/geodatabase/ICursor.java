/* Stand-in for the host API (com.esri.arcgis.geodatabase.ICursor): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface ICursor {

    IRow nextRow() throws java.io.IOException, AutomationException;

}
