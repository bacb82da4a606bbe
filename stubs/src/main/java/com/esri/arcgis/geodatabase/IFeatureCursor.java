/* Stand-in for the host API (com.esri.arcgis.geodatabase.IFeatureCursor): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IFeatureCursor {

    IFeature nextFeature() throws java.io.IOException, AutomationException;

}
