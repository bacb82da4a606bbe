/* Stand-in for the host API (com.esri.arcgis.catalogUI.IAGSSOEParameterPage3): only the members this project calls. */
package com.esri.arcgis.catalogUI;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IEnumServerDirectory;

public interface IAGSSOEParameterPage3 extends IAGSSOEParameterPage2 {

    void setServerDirectories(IEnumServerDirectory dirs) throws java.io.IOException, AutomationException;

}
