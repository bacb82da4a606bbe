/* Stand-in for the host API (com.esri.arcgis.datasourcesraster.Raster): only the members this project calls. */
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.interop.AutomationException;

public class Raster implements IRaster2 {

    public Raster(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Raster.<init>");
    }

    public Object getRasterDataset() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Raster.getRasterDataset");
    }

}
