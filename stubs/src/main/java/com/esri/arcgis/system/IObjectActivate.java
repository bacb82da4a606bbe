/* Stand-in for the host API (com.esri.arcgis.system.IObjectActivate): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IObjectActivate {

    void activate() throws java.io.IOException, AutomationException;

    void deactivate() throws java.io.IOException, AutomationException;

}
