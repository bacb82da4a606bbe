/* Stand-in for the host API (com.esri.arcgis.geodatabase.IDatasetProxy): re-views a host object (a table or feature class) as a dataset. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class IDatasetProxy implements IDataset {

    final Object m_target;

    public IDatasetProxy(Object o) throws java.io.IOException, AutomationException {
        m_target = target(o);
        if (!(m_target instanceof IDataset)) {
            throw new AutomationException(new ClassCastException("not a dataset: " + o));
        }
    }

    /** The host object behind a proxy: the proxies of the stand-in all re-view one object. */
    static Object target(Object o) {
        if (o instanceof IDatasetProxy) {
            return ((IDatasetProxy) o).m_target;
        }
        if (o instanceof IFeatureClassProxy) {
            return ((IFeatureClassProxy) o).m_target;
        }
        if (o instanceof IObjectClassProxy) {
            return ((IObjectClassProxy) o).m_target;
        }
        if (o instanceof FeatureClass) {
            return ((FeatureClass) o).m_target;
        }
        return o;
    }

    public String getBrowseName() throws java.io.IOException, AutomationException {
        return ((IDataset) m_target).getBrowseName();
    }

    public String getName() throws java.io.IOException, AutomationException {
        return ((IDataset) m_target).getName();
    }

    public IWorkspace getWorkspace() throws java.io.IOException, AutomationException {
        return ((IDataset) m_target).getWorkspace();
    }

}
