/* Stand-in for the host API (com.esri.arcgis.geodatabase.IObjectClassProxy): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class IObjectClassProxy implements IObjectClass {

    public IObjectClassProxy(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IObjectClassProxy.<init>");
    }

    public String getAliasName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IObjectClassProxy.getAliasName");
    }

    public IFields getFields() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IObjectClassProxy.getFields");
    }

}
