/* Stand-in for the host API (com.esri.arcgis.geodatabase.IWorkspace): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IPropertySet;

public interface IWorkspace {

    IPropertySet getConnectionProperties() throws java.io.IOException, AutomationException;

    String getPathName() throws java.io.IOException, AutomationException;

    int getType() throws java.io.IOException, AutomationException;

}
