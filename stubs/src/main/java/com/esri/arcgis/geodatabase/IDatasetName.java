/* Stand-in for the host API (com.esri.arcgis.geodatabase.IDatasetName): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IDatasetName {

    String getName() throws java.io.IOException, AutomationException;

    IEnumDatasetName getSubsetNames() throws java.io.IOException, AutomationException;

}
