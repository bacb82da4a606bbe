/* Stand-in for the host API (com.esri.arcgis.geodatabase.IQueryDef2Proxy): re-views a host object (a query definition) as IQueryDef2. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class IQueryDef2Proxy implements IQueryDef2 {

    private final IQueryDef2 m_target;

    public IQueryDef2Proxy(Object o) throws java.io.IOException, AutomationException {
        if (!(o instanceof IQueryDef2)) {
            throw new AutomationException(new ClassCastException("not a query definition: " + o));
        }
        m_target = (IQueryDef2) o;
    }

    public void setTables(String s) throws java.io.IOException, AutomationException {
        m_target.setTables(s);
    }

    public void setSubFields(String s) throws java.io.IOException, AutomationException {
        m_target.setSubFields(s);
    }

    public void setWhereClause(String s) throws java.io.IOException, AutomationException {
        m_target.setWhereClause(s);
    }

    public void setPostfixClause(String s) throws java.io.IOException, AutomationException {
        m_target.setPostfixClause(s);
    }

    public ICursor evaluate() throws java.io.IOException, AutomationException {
        return m_target.evaluate();
    }

}
