/* Stand-in for the host API (com.esri.arcgis.geodatabase.IWorkspaceName): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IWorkspaceName {

    String getBrowseName() throws java.io.IOException, AutomationException;

}
