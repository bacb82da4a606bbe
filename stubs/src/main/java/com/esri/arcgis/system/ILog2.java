/* Stand-in for the host API (com.esri.arcgis.system.ILog2): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface ILog2 extends ILog {

    boolean willLog(int level) throws java.io.IOException, AutomationException;

}
