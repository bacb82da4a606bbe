/*
 * Keeps copies of tabular data in a private in-memory HSQLDB database and lets callers query them
 * lazily. createTable builds a CREATE TABLE script from a column-to-class map, inserts each row as
 * a literal INSERT statement and records the table name. find builds a SELECT and returns an
 * Iterable whose iterator streams rows through a converter, holding its JDBC resources open until
 * the rows run out or a failure occurs. release drops every recorded table, shuts the database
 * down and clears the data source, so createTable and find must run before release.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.Disposable;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.MessageUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;

/**
 * Instances are responsible to create In Memory Tables and to query its data.
 * This way a inspire feature class can be accessed in a structured way.
 */
public class InMemoryTableBackup implements Disposable {

    /**
     * In memory database
     */
    private DataSource m_db;

    /**
     * Random UUID set in the constructor; it names the in-memory database, so each instance gets
     * its own database inside the JVM and never sees another instance's tables.
     */
    private String m_dbName;

    /**
     * Names of the created backup tables. Used for releasing.
     */
    private List<String> m_createdTables = new ArrayList<String>();


    /**
     * Only configures the data source; HSQLDB creates the in-memory database when the first
     * connection is opened.
     */
    public InMemoryTableBackup() {
        super();
        m_dbName = UUID.randomUUID().toString();
        JDBCDataSource hsqlDB = new JDBCDataSource();
        hsqlDB.setDatabase("jdbc:hsqldb:mem:" + m_dbName);
        hsqlDB.setUser("sa");
        hsqlDB.setPassword("");
        m_db = hsqlDB;
    }


    /**
     * Creates a table and inserts the data into the newly created table.
     *
     * @param name          table name to be created
     * @param columns       column name and data types
     * @param primaryColumn table primary column
     * @param data          data to be be inserted into table. Map key column
     *                      name and map value is cell value
     */
    public void createTable(String name, Map<String, Class> columns, String primaryColumn,
                            Iterable<Map<String, Object>> data) {
        try {
            Connection con = m_db.getConnection();
            Statement st = con.createStatement();
            try {

                String create = createCreateTableScript(name, primaryColumn, columns);
                Logger.Current.get().trace(create);
                st.executeUpdate(create);
                // Each row becomes its own INSERT. Column names come from the row's key set and
                // literals from its values, which relies on a map iterating keys and values in the
                // same order, so rows may name different subsets of the columns.
                for (Map<String, Object> row : data) {
                    String insert = MessageUtil.formatMessage("INSERT INTO {0} ({1}) values ({2})",
                            name, MessageUtil.toSeparatedItems(row.keySet(), ','), toInsertList(row.values()));
                    Logger.Current.get().trace("InMemoryTableBackup: " + insert);
                    st.executeUpdate(insert);
                }
            } finally {
                // Closing runs whether or not a statement failed, so the connection is not left
                // open; any SQLException then reaches the outer catch.
                st.close();
                con.commit();
                con.close();
            }
            // Recorded only after every statement succeeded, so a table whose creation or inserts
            // failed is not in the list that release drops.
            m_createdTables.add(name);
        } catch (SQLException e) {
            throw new IllegalStateException("cant create table backup", e);
        }
    }

    /**
     * Turns a row's values into a comma-separated SQL literal list. Strings are trimmed, blank
     * ones become null and single quotes are doubled, so " it's " yields 'it''s'. Any other value
     * is written with String.valueOf, so a Double 1.5 gives 1.5 and a null value gives null. An
     * empty row gives an empty string.
     */
    private String toInsertList(Iterable<Object> values) {
        StringBuffer b = new StringBuffer();
        for (Object item : values) {
            if (item instanceof String) {
                String v = String.valueOf(item).trim();
                if (v.length() == 0) {
                    b.append("null");
                } else {
                    // replace any quotes
                    v = v.replaceAll("'", "''");
                    b.append("'").append(v).append("'");
                }
            } else {
                b.append(String.valueOf(item));
            }
            b.append(',');
        }
        // The guard keeps an empty list from calling deleteCharAt(-1).
        if (b.length() > 0) {
            // cut last comma
            b.deleteCharAt(b.length() - 1);
        }
        return b.toString();
    }

    /**
     * The formatted prefix is written into the buffer passed to formatMessage, then the column
     * list is appended. For table T with columns {ID=Integer, NAME=String} and primary column ID
     * the result is "create table T(ID integer,NAME varchar(255),primary key (ID))", with column
     * order following the map's iteration order.
     */
    private String createCreateTableScript(String tableName, String primaryColumn, Map<String, Class> columns)
    {
        StringBuffer script = new StringBuffer();
        MessageUtil.formatMessage("create table {0}", script, tableName);
        appendColumnDefinition(script, primaryColumn, columns);
        return script.toString();
    }

    private void appendColumnDefinition(StringBuffer script, String primaryColumn, Map<String, Class> columns)
    {
        script.append("(");

        for (Map.Entry<String, Class> col : columns.entrySet()) {
            script.append(col.getKey()).append(" ");
            // Only String, Integer and Double map to an SQL type. The comma after every column is
            // what separates the last column from the primary key clause.
            if (col.getValue() == String.class) {
                script.append("varchar(255)");
            } else if (col.getValue() == Integer.class) {
                script.append("integer");
            } else if (col.getValue() == Double.class) {
                script.append("double");
            }
            script.append(",");
        }
        MessageUtil.formatMessage("primary key ({0})", script, primaryColumn);
        script.append(")");
    }

    /**
     * Builds a SELECT over the given columns with an optional WHERE clause, appends
     * orderExpression exactly as given, then runs it. The order of the columns list fixes the
     * positions toIterable reads, and this method closes the statement and connection itself only
     * when creating or running the statement fails.
     */
    public <T> Iterable<T> find(String tableName, List<String> columns, String whereExpression, String orderExpression,
                                AbstractWorkspaceTable.RowToObjectConverter<T> converter) {
        StringBuffer query = new StringBuffer();
        query.append("select ").append(MessageUtil.toSeparatedItems(columns, ','));
        query.append(" from ").append(tableName);
        if (whereExpression != null && whereExpression.length() > 0) {
            query.append(" where ").append(whereExpression);
        }
        if (orderExpression != null && orderExpression.length() > 0) {
            query.append(orderExpression);
        }
        final String queryStr = query.toString();
        Logger.Current.get().trace(queryStr);

        try {
            Connection con = m_db.getConnection();
            Statement st = null;
            try {
                st = con.createStatement();
                final ResultSet rs = st.executeQuery(queryStr);
                // From here the open connection, statement and result set belong to the returned
                // Iterable.
                return toIterable(con, st, rs, columns, converter, queryStr);
            } catch (SQLException e) {
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (Exception ex) {
                    // ignore this
                }
                try {
                    con.close();
                } catch (Exception ex) {
                    // ignore this
                }
                // Rethrown so the outer handler wraps it together with the query text.
                throw e;
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("can't execute statement '" + queryStr + "'", e);
        }
    }

    /**
     * The connection, statement and result set stay open after find returns. They are closed once
     * the iterator has read the last row or finds no row, or when reading or converting fails.
     */
    private <T> Iterable<T> toIterable(final Connection con, final Statement st, final ResultSet rs,
                                       final List<String> columns, final AbstractWorkspaceTable.RowToObjectConverter<T> converter, final String queryStr)
    {
        // Each call to iterator() builds a new iterator over the same result set; the query is not
        // run again.
        final Iterable<T> deferedResult = new Iterable<T>() {

            @Override
            public Iterator<T> iterator() {
                try {
                    return new Iterator<T>() {

                        // One map is reused for every row, so a converter must copy whatever it
                        // keeps from it before next is called again.
                        private HashMap<String, Object> m_sharedResultMap = new HashMap<String, Object>();
                        // Reads one row ahead when the iterator is built, so hasNext only reports
                        // this flag and never touches the result set.
                        private boolean m_hasNext = rs.next();

                        {
                            // With no rows at all the resources are closed at once, because next
                            // will never be called to close them.
                            if (m_hasNext == false) {
                                try {
                                    rs.close();
                                    st.close();
                                    con.close();
                                } catch (Exception e) {
                                    // ignore this
                                }
                            }
                        }

                        @Override
                        public boolean hasNext() {
                            return  m_hasNext;
                        }

                        @Override
                        public T next() {
                            try {
                                // Values are copied by position: columns.get(i) receives column i
                                // + 1, because JDBC numbers columns from 1 and the SELECT lists
                                // them in the same order.
                                m_sharedResultMap.clear();
                                for (int i = 0; i < columns.size(); i++) {
                                    m_sharedResultMap.put(columns.get(i), rs.getObject(i + 1));
                                }
                                // The cursor moves on before converting, so after the last row the
                                // resources are already closed when convert runs; the row's values
                                // are safe because they were copied into the map first.
                                m_hasNext = rs.next();
                                if (m_hasNext == false) {
                                    try {
                                        rs.close();
                                        st.close();
                                        con.close();
                                    } catch (Exception e) {
                                        // ignore this
                                    }
                                }
                                return converter.convert(m_sharedResultMap);
                            }
                            catch (Exception e) {
                                // A failure in reading or in the converter closes everything, so a
                                // partly read result does not keep its connection open.
                                try {
                                    rs.close();
                                    st.close();
                                    con.close();
                                } catch (Exception ex) {
                                    // ignore this
                                }
                                throw new IllegalStateException("can't evaluate database response Expression <" +
                                                                queryStr + "> ! Msg:" + e, e);
                            }
                        }

                        @Override
                        public void remove() {
                        }
                    };
                } catch (Exception e) {
                    // Reached when the read-ahead in the iterator's field initializer throws.
                    try {
                        rs.close();
                        st.close();
                        con.close();
                    } catch (Exception ex) {

                    }
                    throw new IllegalStateException("can't evaluate database response Expression <" + queryStr
                                                    + "> ! Msg:" + e, e);
                }
            }
        };
        return deferedResult;
    }

    @Override
    public void release() {
        // The null check makes a second call do nothing. Each table is dropped on its own
        // connection and a failed drop is only logged, so the remaining drops and the shutdown
        // still run.
        if (m_db != null) {
            for (String table : m_createdTables) {
                try {
                    Connection con = m_db.getConnection();
                    Statement st = con.createStatement();
                    try {
                        st.execute("drop table " + table + ";");
                    } finally {
                        st.close();
                        con.close();
                    }
                } catch (Exception e) {
                    Logger.Current.get().warn("unexpected error during in memory clean up! Msg:{0}", e);
                }
            }
            m_createdTables.clear();
            try {
                Connection con = m_db.getConnection();
                Statement st = con.createStatement();
                try {
                    // SHUTDOWN closes the in-memory database and discards anything still in it.
                    st.execute("SHUTDOWN;");
                } finally {
                    st.close();
                    con.close();
                }
            } catch (Exception e) {
                Logger.Current.get().warn("unexpected error during in memory clean up! Msg:{0}", e);
            }
            // After this the instance cannot be used again, since createTable and find call m_db
            // directly.
            m_db = null;
        }
    }
}
