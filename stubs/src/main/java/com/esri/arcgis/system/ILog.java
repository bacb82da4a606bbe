/* Stand-in for the host API (com.esri.arcgis.system.ILog): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface ILog {

    void addMessage(int level, int code, String message) throws java.io.IOException, AutomationException;

}
