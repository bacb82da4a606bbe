/* Stand-in for the host API (com.esri.arcgis.geodatabase.IObjectClass): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IObjectClass {

    String getAliasName() throws java.io.IOException, AutomationException;

    IFields getFields() throws java.io.IOException, AutomationException;

}
