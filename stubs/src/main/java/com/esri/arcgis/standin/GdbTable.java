/* Part of the geodatabase stand-in (not host API): a table or feature class of a workspace, over JDBC. */
package com.esri.arcgis.standin;

import com.esri.arcgis.geodatabase.ICursor;
import com.esri.arcgis.geodatabase.IDataset;
import com.esri.arcgis.geodatabase.IFeatureClass;
import com.esri.arcgis.geodatabase.IFeatureCursor;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.geodatabase.IQueryFilter;
import com.esri.arcgis.geodatabase.IRow;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.QueryFilter;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A dataset opened from a workspace: a table, or a feature class when it has a SHAPE column. The
 * object the host hands out for tables, feature classes and layer data sources; the proxies re-view
 * it. Query filters give the sub fields (comma list or "*"; the object-id field is always
 * fetched), the WHERE clause (null or empty: all rows) and a postfix clause such as ORDER BY.
 */
public class GdbTable implements ITable, IFeatureClass, IDataset {

    private final IWorkspace m_workspace;
    private final Gdb m_gdb;
    private final String[] m_dataset;
    private IFields m_fields;

    public GdbTable(IWorkspace workspace, Gdb gdb, String[] dataset) {
        m_workspace = workspace;
        m_gdb = gdb;
        m_dataset = dataset;
    }

    public boolean isFeatureClass() {
        return "FC".equals(m_dataset[2]);
    }

    public String getName() {
        return m_gdb.datasetName(m_dataset);
    }

    public String getBrowseName() {
        return getName();
    }

    public IWorkspace getWorkspace() {
        return m_workspace;
    }

    public String getAliasName() {
        return m_dataset[1];
    }

    public IFields getFields() throws IOException {
        if (m_fields == null) {
            m_fields = new GdbCursor(m_gdb, m_dataset, "SELECT * FROM " + Gdb.sqlName(m_dataset) + " WHERE 1 = 0").getFields();
        }
        return m_fields;
    }

    public String getOIDFieldName() throws IOException {
        return getFields().findField(GdbCursor.OID_FIELD) < 0 ? "" : GdbCursor.OID_FIELD;
    }

    public ICursor ITable_search(IQueryFilter filter, boolean recycling) throws IOException {
        return query(filter, false);
    }

    public IFeatureCursor search(IQueryFilter filter, boolean recycling) throws IOException {
        return query(filter, false);
    }

    public int rowCount(IQueryFilter filter) throws IOException {
        GdbCursor count = query(filter, true);
        return ((Number) count.nextRow().getValue(0)).intValue();
    }

    public int featureCount(IQueryFilter filter) throws IOException {
        return rowCount(filter);
    }

    public IRow getRow(int oid) throws IOException {
        IRow row = new GdbCursor(m_gdb, m_dataset, "SELECT * FROM " + Gdb.sqlName(m_dataset)
                + " WHERE \"" + GdbCursor.OID_FIELD + "\" = ?", oid).nextRow();
        if (row == null) {
            throw new AutomationException(new NoSuchElementException("no row " + oid + " in " + getName()));
        }
        return row;
    }

    private GdbCursor query(IQueryFilter filter, boolean count) throws IOException {
        QueryFilter queryFilter = (QueryFilter) filter;
        String subFields = queryFilter == null ? null : queryFilter.getSubFields();
        if (count) {
            subFields = "COUNT(*)";
        } else if (subFields == null || subFields.trim().isEmpty() || subFields.trim().equals("*")) {
            subFields = "*";
        } else if (!Arrays.asList(subFields.toUpperCase().replace(" ", "").split(",")).contains(GdbCursor.OID_FIELD)
                && !getOIDFieldName().isEmpty()) {
            subFields = subFields + "," + GdbCursor.OID_FIELD;
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(subFields).append(" FROM ").append(Gdb.sqlName(m_dataset));
        String where = queryFilter == null ? null : queryFilter.getWhereClause();
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        String postfix = queryFilter == null ? null : queryFilter.getPostfixClause();
        if (!count && postfix != null && !postfix.trim().isEmpty()) {
            sql.append(' ').append(postfix);
        }
        return new GdbCursor(m_gdb, m_dataset, sql.toString());
    }
}
