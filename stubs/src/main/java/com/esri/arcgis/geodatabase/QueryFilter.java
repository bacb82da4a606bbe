/* Stand-in for the host API (com.esri.arcgis.geodatabase.QueryFilter): the sub fields, WHERE clause and postfix clause of a table query. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class QueryFilter implements IQueryFilter, IQueryFilterDefinition {

    private String m_subFields = "*";
    private String m_whereClause;
    private String m_postfixClause;

    public QueryFilter() throws java.io.IOException, AutomationException {
    }

    /** A comma list of field names, or "*" for all. */
    public void setSubFields(String s) throws java.io.IOException, AutomationException {
        m_subFields = s;
    }

    /** An SQL WHERE condition; null or empty selects all rows. */
    public void setWhereClause(String s) throws java.io.IOException, AutomationException {
        m_whereClause = s;
    }

    /** Appended after the WHERE clause, e.g. "ORDER BY OBJECTID". */
    public void setPostfixClause(String s) throws java.io.IOException, AutomationException {
        m_postfixClause = s;
    }

    public String getSubFields() {
        return m_subFields;
    }

    public String getWhereClause() {
        return m_whereClause;
    }

    public String getPostfixClause() {
        return m_postfixClause;
    }

}
