/* Stand-in for the host API (com.esri.arcgis.geodatabase.FeatureClass): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class FeatureClass implements IFeatureClass {

    public FeatureClass(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureClass.<init>");
    }

    public int rowCount(IQueryFilter filter) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureClass.rowCount");
    }

    public IFeatureCursor search(IQueryFilter filter, boolean recycling) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureClass.search");
    }

    public int featureCount(IQueryFilter filter) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureClass.featureCount");
    }

    public String getAliasName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureClass.getAliasName");
    }

    public IFields getFields() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureClass.getFields");
    }

}
