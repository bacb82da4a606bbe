/*
 * Reads name/value settings from a workspace table of properties, keyed by a property name column.
 * queryPropertyValue builds an equality filter on that column and hands it to the inherited query
 * machinery, and the nested converter turns each result row into an A4IInfoRow. The two typed
 * getters then take the first matching row's value, or a fixed default string when there is none.
 * When the table does not exist under the given schema prefix, no query runs and the getters fall
 * back to their defaults.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geodatabase.esriDatasetType;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class A4IInfosTable extends AbstractWorkspaceTable {
    public static final String A4I_INFOS_TABLE = "A4I_INFO";

    private static final String A4I_INFOS_COL_OBJECTID = "OBJECTID";
    private static final String A4I_INFOS_COL_PROPERTY_NAME = "PROPERTY_NAME";
    private static final String A4I_INFOS_COL_PROPERTY_VALUE = "PROPERTY_VALUE";

    /**
     * Comma-joined column list, which the constructor splits back into a list so the base class
     * knows which columns to select and map.
     */
    private static final String A4I_INFOS_ALL_COLS = A4I_INFOS_COL_OBJECTID + ","
            + A4I_INFOS_COL_PROPERTY_NAME + ","
            + A4I_INFOS_COL_PROPERTY_VALUE;

    /**
     * One stateless converter, shared by every query on this instance.
     */
    private RowToA4IInfosRowConverter m_converter =
        new RowToA4IInfosRowConverter();

    public A4IInfosTable(boolean inMemoryBackUp) {
        super(A4I_INFOS_TABLE,
                MessageUtil.parseSeparatedItemsToList(A4I_INFOS_ALL_COLS,
                        ',', true),
                        inMemoryBackUp);
    }

    /**
     * Each constant's name(), not a display label, is the exact string stored in the property name
     * column.
     */
    public enum A4IPropertyName {
        GDB_VERSION,
        GN_PROFILE;
    }

    public Iterable<A4IInfoRow> queryPropertyValue(Workspace workspace,
            String schemaPrefix, final String propertyName) {
        try {
            // Checking existence first keeps a missing table from failing in openTable, and the
            // empty result lets the getters return their defaults.
            if(isTableExistsInWorkspace(workspace, schemaPrefix)) {
                // single quotes are doubled so the value stays one SQL literal
                String where = A4I_INFOS_COL_PROPERTY_NAME + "=" + '\''
                        + (propertyName == null ? null : propertyName.replace("'", "''")) + '\'';
                // For example, "GN_PROFILE" gives the clause PROPERTY_NAME='GN_PROFILE', and O'X
                // becomes 'O''X'. On the database path, the returned iterable runs its search each
                // time it is iterated.
                return executeQuery(workspace, schemaPrefix, where, m_converter);
            }
            else {
                return Collections.emptyList();
            }
        }
        catch(AutomationException e) {
            // Both checked ArcGIS exceptions are rethrown unchecked with the cause kept, so
            // callers need no throws clause.
            throw new RuntimeException("Could not get name info from workspace.", e);
        }
        catch(IOException e) {
            throw new RuntimeException("Could not get name info from workspace.", e);
        }
    }

    private boolean isTableExistsInWorkspace(Workspace workspace,
            String schemaPrefix) throws IOException, AutomationException {
        // The name checked is prefix plus table name, the same string the base class opens, so the
        // existence answer matches the table that is later opened.
        return workspace.isNameExists(
                esriDatasetType.esriDTTable,
                schemaPrefix + getTableName());
    }

    public String getGDBVersion(Workspace workspace, String tablePrefix) {
        final String propertyName = A4IPropertyName.GDB_VERSION.name();
        Iterable<A4IInfoRow> iterable =
            queryPropertyValue(workspace, tablePrefix, propertyName);
        String firstOrUniqueValue = getFirstOrUniqueValue(iterable);
        // Iterating the result here is what triggers the query. A missing table, no matching row
        // and a null value all yield the fallback string.
        return firstOrUniqueValue == null ? "<10.1" : firstOrUniqueValue;
    }

    public String getGnProfile(Workspace workspace, String tablePrefix) {
        final String propertyName = A4IPropertyName.GN_PROFILE.name();
        Iterable<A4IInfoRow> iterable =
            queryPropertyValue(workspace, tablePrefix, propertyName);
        String firstOrUniqueValue = getFirstOrUniqueValue(iterable);
        return firstOrUniqueValue == null ? "SIMPLE_NP_FULL"
                : firstOrUniqueValue;
    }

    /**
     * Only the first row is read. Further rows with the same property name are ignored, and which
     * row comes first depends on the order the query returns.
     */
    private String getFirstOrUniqueValue(Iterable<A4IInfoRow> iterable) {
        Iterator<A4IInfoRow> rowInterator = iterable.iterator();
        if(rowInterator.hasNext() == false) {
            return null;
        }
        A4IInfoRow row = rowInterator.next();
        return row.getPropertyValue();
    }

    private static class RowToA4IInfosRowConverter implements
    RowToObjectConverter<A4IInfoRow> {
        @Override
        public A4IInfoRow convert(Map<String, Object> row) {
            A4IInfoRow info = new A4IInfoRow();
            // The casts assume the map keys are the column names declared above, with OBJECTID
            // arriving as an Integer and the other two as String values, as the base class builds
            // its row maps.
            info.setObjectID((Integer) row.get(A4I_INFOS_COL_OBJECTID));
            info.setPropertyName((String) row.get(A4I_INFOS_COL_PROPERTY_NAME));
            info.setPropertyValue((String) row.get(A4I_INFOS_COL_PROPERTY_VALUE));
            return info;
        }
    }

    public static class A4IInfoRow {
        private int m_objectID;
        private String m_propertyName;
        private String m_propertyValue;

        public int getObjectID() {
            return m_objectID;
        }
        public void setObjectID(int objectID) {
            this.m_objectID = objectID;
        }
        public String getPropertyName() {
            return m_propertyName;
        }
        public void setPropertyName(String propertyName) {
            this.m_propertyName = propertyName;
        }
        public String getPropertyValue() {
            return m_propertyValue;
        }
        public void setPropertyValue(String propertyValue) {
            this.m_propertyValue = propertyValue;
        }
    }
}
