/* Stand-in for the host API (com.esri.arcgis.system.IName): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IName {

    String getNameString() throws java.io.IOException, AutomationException;

}
