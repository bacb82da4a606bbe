/*
 * Wraps one named geodatabase table with a fixed column list and turns its rows into typed
 * objects. getTable opens the table lazily from a workspace and caches it. When in-memory backup
 * is enabled, that first open also copies every row into an InMemoryTableBackup, and later queries
 * are answered from the copy instead of the database. On the database path, executeQuery reads
 * each row into a column-name map with RowToMapConverter and passes it to a caller-supplied
 * RowToObjectConverter. release discards the backup copy.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.Disposable;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.ICursor;
import com.esri.arcgis.geodatabase.IField;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.geodatabase.IQueryFilter;
import com.esri.arcgis.geodatabase.IQueryFilterDefinition;
import com.esri.arcgis.geodatabase.IRow;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geodatabase.QueryFilter;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geodatabase.esriFieldType;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Cleaner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AbstractWorkspaceTable implements Disposable {
    private String m_tableName;
    /**
     * Filled from the constructor argument, so later changes to the caller's list do not change
     * the selected columns.
     */
    private List<String> m_columns = new ArrayList<String>();
    /**
     * Comma-joined form of m_columns, used as the sub-field list of every search.
     */
    private String m_allFields;

    /**
     * Cached after the first open and then reused, whatever workspace or prefix is passed on later
     * calls.
     */
    private ITable m_table;

    private boolean m_inMemoryBackup = false;
    private InMemoryTableBackup m_backup;

    public AbstractWorkspaceTable(String tableName, List<String> columns,
            boolean inMemoryBackUp) {
        this.m_tableName = tableName;
        m_columns.addAll(columns);
        m_allFields = MessageUtil.toSeparatedItems(m_columns, ',');
        this.m_inMemoryBackup = inMemoryBackUp;
    }

    public ITable getTable() {
        return m_table;
    }

    public void setTable(ITable table) {
        m_table = table;
    }

    protected ITable getTable(Workspace workspace, String tablePrefix)
            throws AutomationException, IOException {
        // Only the first call opens the table and builds the backup. A table supplied through
        // setTable beforehand skips both, so no backup is created for it.
        if(getTable() == null) {
            ITable table = workspace.openTable(tablePrefix + getTableName());
            setTable(table);

            if(m_inMemoryBackup) {
                createBackUpTable(getTable());
            }

        }
        return getTable();
    }

    @SuppressWarnings("rawtypes")
    private void createBackUpTable(ITable table) throws AutomationException,
    IOException {
        m_backup = new InMemoryTableBackup();
        IFields fields = table.getFields();

        // Maps each configured column to the Java type of its field; these become the backup's
        // column definitions.
        Map<String, Class> colDefs = new HashMap<String, Class>();
        for (String column : getColumns()) {
            try {
                IField field = fields.getField(fields.findField(column));

                int type = field.getType();
                Class c = typeToClass(type);

                colDefs.put(column, c);
            }
            catch (Exception e) {
                Logger.Current.get().info(
                        "column not found on table '{0}' field '{1}'",
                        getTableName(), column);
            }
        }

        String primaryColumn = table.getOIDFieldName();

        // The copy reads every row, using a null where clause and ordering by the object ID field.
        m_backup.createTable(getTableName(), colDefs, primaryColumn,
                executeQuery(table, null, "ORDER BY " + primaryColumn,
                        new RowToObjectConverter<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> convert(Map<String, Object> row) {
                        // The incoming map is a view of the single map that RowToMapConverter
                        // clears and refills for each row. It must be copied here, or every stored
                        // row would end up holding the last row's values.
                        return new HashMap<String, Object>(row);
                    }
                }));
    }

    @SuppressWarnings("rawtypes")
    private Class typeToClass(int type) {
        // Only double, object ID, integer and string fields are supported. Any other type throws,
        // and createBackUpTable catches that per column.
        switch (type) {
        case esriFieldType.esriFieldTypeDouble:
            return Double.class;
        case esriFieldType.esriFieldTypeOID:
            return Integer.class;
        case esriFieldType.esriFieldTypeInteger:
            return Integer.class;
        case esriFieldType.esriFieldTypeString:
            return String.class;
        default:
            throw new IllegalArgumentException("type not supported");
        }
    }

    public String getTableName() {
        return m_tableName;
    }

    public List<String> getColumns() {
        // Read-only view, so callers cannot alter the column set.
        return Collections.unmodifiableList(m_columns);
    }

    /**
     * Counts rows through the cached table, opening it first if needed, and always asks the
     * database even when a backup exists. Failures in opening or counting surface as one
     * IllegalStateException naming prefix and table.
     */
    protected int executeRowCount(Workspace workspace, String tablePrefix,
            String fieldName) {
        try {
            ITable table = getTable(workspace, tablePrefix);
            return executeRowCount(table, fieldName);
        }
        catch (Exception e) {
            throw new IllegalStateException("can't execute row count against table '"
                    + tablePrefix + getTableName() + "'", e);
        }

    }

    protected <T> Iterable<T> executeQuery(Workspace workspace, String tablePrefix,
            String whereExpression, RowToObjectConverter<T> converter) {
        // This public path applies no ordering.
        return executeQuery(workspace, tablePrefix, whereExpression, null, converter);
    }

    private <T> Iterable<T> executeQuery(Workspace workspace, String tablePrefix,
            String whereExpression, String orderExpression,
            RowToObjectConverter<T> converter) {
        ITable table;
        try {
            table = getTable(workspace, tablePrefix);
        }
        catch (Exception e) {
            throw new IllegalStateException("can't execute query '" + whereExpression
                    + "' against table '" + tablePrefix + getTableName() + "'", e);
        }
        // With a backup, the where expression is evaluated by the backup, and the table opened
        // above is not searched.
        if (m_inMemoryBackup) {
            return m_backup.find(getTableName(), getColumns(),
                    whereExpression, orderExpression, converter);
        }
        return executeQuery(table, whereExpression, orderExpression, converter);
    }

    private int executeRowCount(ITable table, String fieldName) {
        Logger.Current.get().debug("row count on table '{0}' field '{1}'",
                getTableName(), fieldName);

        try {
            IQueryFilter queryFilter = new QueryFilter();
            // The filter has no where clause, so every row is counted; fieldName only restricts
            // which sub-fields are fetched.
            if(null != fieldName)
                queryFilter.setSubFields(fieldName);

            int rows = -1;
            try {
                rows = table.rowCount(queryFilter);
            }
            catch (Exception e) {
                throw new IllegalStateException(
                        "can't evaluate database response! Msg:" + e, e);
            }

            return rows;
        }
        catch (Exception e) {
            throw new IllegalStateException(
                    "can't execute row count against table '" + getTableName() + "'");
        }

    }
    /**
     * Builds the filter once and returns an Iterable. Each call to its iterator() opens a new
     * cursor, reads every row into a list, releases the cursor and returns that list's iterator.
     * So every iteration re-runs the search, and no cursor stays open once iterator() returns.
     */
    private <T> Iterable<T> executeQuery(final ITable table,
            final String whereExpression, final String orderExpression,
            final RowToObjectConverter<T> converter) {
        Logger.Current.get().trace("query table '{0}' where '{1}'",
                getTableName(), whereExpression);

        try {
            final IQueryFilter queryFilter = new QueryFilter();
            // Only the configured columns are fetched. A null where clause selects all rows.
            queryFilter.setSubFields(m_allFields);
            queryFilter.setWhereClause(whereExpression);
            if (orderExpression != null && orderExpression.length() > 0) {
            	// The order text goes into the postfix clause after the where clause, for example
            	// "ORDER BY OBJECTID" when the backup is loaded.
            	IQueryFilterDefinition queryFilterDef = (IQueryFilterDefinition)queryFilter;
            	queryFilterDef.setPostfixClause(orderExpression);
            }
            // Shared by all iterations of this result; its field indices are resolved from the
            // first row it sees.
            final RowToMapConverter toMapConverter = new RowToMapConverter(getColumns());
            Iterable<T> deferredResult = new Iterable<T>() {
                @Override
                public Iterator<T> iterator() {
                    try {
                        final ICursor cursor = table.ITable_search(queryFilter, false);
                        try {
                        Iterator<T> rowIterator = new Iterator<T>() {
                            // The first row is fetched when the iterator is created, so hasNext
                            // only tests whether a row is pending.
                            private Map<String,Object> m_curRow = toMapConverter.convert(cursor.nextRow());
                            @Override
                            public boolean hasNext() {
                                return m_curRow != null;
                            }

                            @Override
                            public T next() {
                                // The current map is converted before the cursor advances, because
                                // the next convert call overwrites the shared map that the
                                // previous call returned.
                                T next = converter.convert(m_curRow);
                                try {
                                    m_curRow = toMapConverter.convert(cursor.nextRow());
                                } catch (Exception e) {
                                    throw new IllegalStateException(
                                            "can't obtain next row! Msg:" + e, e);
                                }
                                return next;
                            }

                            @Override
                            public void remove() {
                            }
                        };
                        // Draining eagerly lets the cursor be released in the finally block before
                        // any element is handed out.
                        List<T> rows = new ArrayList<T>();
                        while (rowIterator.hasNext()) {
                            rows.add(rowIterator.next());
                        }
                        return rows.iterator();
                        } finally {
                            Cleaner.release(cursor);
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(
                                "can't evaluate database response Expression '"
                                        + whereExpression + "' ! Msg:" + e, e);
                    }
                }
            };

            return deferredResult;

        }
        catch (Exception e) {
            throw new IllegalStateException("can't execute query '" + whereExpression
                    + "' against table '" + getTableName() + "'");
        }
    }

    /**
     * Reads the configured fields of an IRow into a map keyed by column name, cleaning string
     * values on the way.
     */
    public static class RowToMapConverter {
        /**
         * Starts as positions in the column list and is overwritten with the table's field indices
         * on the first row.
         */
        private Map<String, Integer> m_indexLookUp = new HashMap<String, Integer>();
        private boolean m_indiziesChecked = false;
        /**
         * Reused for every row: convert clears it and returns an unmodifiable view of it, so each
         * result holds only until the next call.
         */
        private HashMap<String, Object> m_resultMap = new HashMap<String, Object>();

        public RowToMapConverter(List<String> columns) {
            for (int i = 0; i < columns.size(); i++) {
                m_indexLookUp.put(columns.get(i), i);
            }
        }

        /**
         * Field indices are looked up once from the first row's fields and then kept, so every row
         * given to one converter must share the same field layout.
         */
        private void checkIndizies(IRow r) throws AutomationException, IOException {
            if (!m_indiziesChecked) {
                IFields fields = r.getFields();
                for(Map.Entry<String, Integer> entry : m_indexLookUp.entrySet()) {
                    entry.setValue(fields.findField(entry.getKey()));
                }
                m_indiziesChecked = true;
            }
        }

        public Map<String, Object> convert(IRow r) throws AutomationException,
        IOException {
            // A null row marks the end of the cursor and is passed on as null, which is what ends
            // the row iteration.
            if (r == null) {
                return null;
            }

            checkIndizies(r);

            m_resultMap.clear();

            for (String fieldName : m_indexLookUp.keySet()) {
                m_resultMap.put(fieldName, lookup(r, fieldName));
            }

            return Collections.unmodifiableMap(m_resultMap);
        }

        protected Object lookup(IRow r, String fieldName) throws AutomationException,
        IOException {
            Object val = r.getValue(m_indexLookUp.get(fieldName));
            // Only String values are cleaned; numbers and other types pass through unchanged.
            if (val instanceof String) {
                val = checkNull((String) val);
            }
            return val;
        }

        protected String checkNull(String value) {
            if (value == null) {
                return null;
            }

            // a single "-" stands for an empty value
            String v = value.trim();
            if (v.equals("-")) {
                return null;
            }

            return v;
        }
    }

    public static interface RowToObjectConverter<T> {
        public T convert(Map<String, Object> row);
    }

    @Override
    public void release() {
        // Only the backup is released; the cached ITable stays set. Nulling the backup makes a
        // second call do nothing.
        if(m_inMemoryBackup && m_backup != null) {
            m_backup.release();
            m_backup = null;
        }
    }
}
