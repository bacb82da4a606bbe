/* Stand-in for the host API (com.esri.arcgis.geodatabase.IFeatureClassProxy): re-views a host object (a layer's data source) as a feature class. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.GdbTable;

public class IFeatureClassProxy implements IFeatureClass {

    final Object m_target;

    public IFeatureClassProxy(Object o) throws java.io.IOException, AutomationException {
        m_target = featureClass(o);
    }

    /** The feature class behind o; a table without shapes is none. */
    static Object featureClass(Object o) throws AutomationException {
        Object target = IDatasetProxy.target(o);
        if (!(target instanceof IFeatureClass) || target instanceof GdbTable && !((GdbTable) target).isFeatureClass()) {
            throw new AutomationException(new ClassCastException("not a feature class: " + o));
        }
        return target;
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
