/* Stand-in for the host API (com.esri.arcgis.geodatabase.QueryFilter): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class QueryFilter implements IQueryFilter, IQueryFilterDefinition {

    public QueryFilter() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("QueryFilter.<init>");
    }

    public void setSubFields(String s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("QueryFilter.setSubFields");
    }

    public void setWhereClause(String s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("QueryFilter.setWhereClause");
    }

    public void setPostfixClause(String s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("QueryFilter.setPostfixClause");
    }

}
