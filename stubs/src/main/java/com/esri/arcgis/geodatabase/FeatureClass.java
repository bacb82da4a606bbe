/* Stand-in for the host API (com.esri.arcgis.geodatabase.FeatureClass): re-views a host object (a layer's data source) as a feature class with queries. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.GdbTable;

public class FeatureClass implements IFeatureClass {

    final Object m_target;

    public FeatureClass(Object o) throws java.io.IOException, AutomationException {
        m_target = IFeatureClassProxy.featureClass(o);
    }

    public int rowCount(IQueryFilter filter) throws java.io.IOException, AutomationException {
        return ((GdbTable) m_target).rowCount(filter);
    }

    public IFeatureCursor search(IQueryFilter filter, boolean recycling) throws java.io.IOException, AutomationException {
        return ((GdbTable) m_target).search(filter, recycling);
    }

    public int featureCount(IQueryFilter filter) throws java.io.IOException, AutomationException {
        return ((IFeatureClass) m_target).featureCount(filter);
    }

    public String getAliasName() throws java.io.IOException, AutomationException {
        return ((IFeatureClass) m_target).getAliasName();
    }

    public IFields getFields() throws java.io.IOException, AutomationException {
        return ((IFeatureClass) m_target).getFields();
    }

}
