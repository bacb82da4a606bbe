/* Stand-in for the host API (com.esri.arcgis.geodatabase.RelQueryTable): a table joined with the origin of a relationship class; the add-in reads no rows of it. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class RelQueryTable implements ITable, IObjectClass, IRelQueryTable {

    private final ITable m_source;
    private final MemoryRelationshipClass m_join;

    /** Joins the relationship class's origin onto the table, which must be its destination. */
    public RelQueryTable(ITable table, IRelationshipClass rc) throws java.io.IOException, AutomationException {
        m_source = table;
        m_join = (MemoryRelationshipClass) rc;
        if (IDatasetProxy.target(m_join.m_destination) != table) {
            throw new AutomationException(new IllegalArgumentException("the join " + rc + " does not lead to this table"));
        }
    }

    public ICursor ITable_search(IQueryFilter filter, boolean recycling) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("RelQueryTable.ITable_search");
    }

    public IFields getFields() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("RelQueryTable.getFields");
    }

    public String getOIDFieldName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("RelQueryTable.getOIDFieldName");
    }

    public IRow getRow(int oid) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("RelQueryTable.getRow");
    }

    public int rowCount(IQueryFilter filter) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("RelQueryTable.rowCount");
    }

    public String getAliasName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("RelQueryTable.getAliasName");
    }

    /** The joins, oldest first, as the contents view lists them. */
    @Override
    public String toString() {
        return (m_source instanceof RelQueryTable ? m_source + ", " : "joins ") + m_join;
    }
}
