/* Stand-in for the host API (com.esri.arcgis.geodatabase.IFeatureClassProxy): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class IFeatureClassProxy implements IFeatureClass {

    public IFeatureClassProxy(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IFeatureClassProxy.<init>");
    }

    public int featureCount(IQueryFilter filter) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IFeatureClassProxy.featureCount");
    }

    public String getAliasName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IFeatureClassProxy.getAliasName");
    }

    public IFields getFields() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IFeatureClassProxy.getFields");
    }

}
