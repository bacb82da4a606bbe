/* Stand-in for the host API (com.esri.arcgis.geodatabase.IDataset): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IDataset {

    String getBrowseName() throws java.io.IOException, AutomationException;

    String getName() throws java.io.IOException, AutomationException;

    IWorkspace getWorkspace() throws java.io.IOException, AutomationException;

}
