/* Stand-in for the host API (com.esri.arcgis.geodatabase.IDatasetProxy): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class IDatasetProxy implements IDataset {

    public IDatasetProxy(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IDatasetProxy.<init>");
    }

    public String getBrowseName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IDatasetProxy.getBrowseName");
    }

    public String getName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IDatasetProxy.getName");
    }

    public IWorkspace getWorkspace() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IDatasetProxy.getWorkspace");
    }

}
