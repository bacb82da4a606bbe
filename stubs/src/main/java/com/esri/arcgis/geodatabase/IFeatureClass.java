/* Stand-in for the host API (com.esri.arcgis.geodatabase.IFeatureClass): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IFeatureClass extends IObjectClass {

    int featureCount(IQueryFilter filter) throws java.io.IOException, AutomationException;

}
