/* Stand-in for the host API (com.esri.arcgis.system.IServerEnvironment2): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IServerEnvironment2 {

    IPropertySet getProperties() throws java.io.IOException, AutomationException;

}
