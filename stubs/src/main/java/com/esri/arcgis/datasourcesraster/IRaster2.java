/* Stand-in for the host API (com.esri.arcgis.datasourcesraster.IRaster2): only the members this project calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.interop.AutomationException;

public interface IRaster2 {

    Object getRasterDataset() throws java.io.IOException, AutomationException;

}
