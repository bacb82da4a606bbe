/* Stand-in for the host API (com.esri.arcgis.geodatabase.IEnumDatasetName): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IEnumDatasetName {

    IDatasetName next() throws java.io.IOException, AutomationException;

}
