/* Stand-in for the host API (com.esri.arcgis.geodatabase.IQueryDef2Proxy): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class IQueryDef2Proxy implements IQueryDef2 {

    public IQueryDef2Proxy(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IQueryDef2Proxy.<init>");
    }

    public void setTables(String s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IQueryDef2Proxy.setTables");
    }

    public void setSubFields(String s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IQueryDef2Proxy.setSubFields");
    }

    public void setWhereClause(String s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IQueryDef2Proxy.setWhereClause");
    }

    public void setPostfixClause(String s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IQueryDef2Proxy.setPostfixClause");
    }

    public ICursor evaluate() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IQueryDef2Proxy.evaluate");
    }

}
