package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.Disposable;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageUtil;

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
 * backup mechanism to store a table copy in memory for some cases in memory.
 *
 *
 */
public class InMemoryTableBackup
        implements Disposable
{

  /**
   * database holding all of the data.
   */
  private DataSource m_db;
  /**
   * name of the local transient database;
   */
  private String m_dbName;
  /**
   * tables created through this object
   */
  private List<String> m_createdTables = new ArrayList<String>();

  /**
   * create a new analytic in memory inmemorybackup object.
   */
  public InMemoryTableBackup()
  {
    //every instance gets his own database
    m_dbName = UUID.randomUUID().toString();
    // A random UUID as the database name gives every instance its own in-memory HSQLDB database.
    // Tables of different instances never collide.
    final JDBCDataSource hsqlDB = new JDBCDataSource();
    hsqlDB.setDatabase("jdbc:hsqldb:mem:" + m_dbName);
    hsqlDB.setUser("sa");
    hsqlDB.setPassword("");
    m_db = hsqlDB;
  }

  /**
   * crate a new in memory table using the arc gis table and all of its data.
   *
   * @param name name of the table in the database.
   * @param columns columns for the table including the type
   * @param primaryColumn primary column
   * @param data data to insert ( a Map is considered as one single row).
   */
  public void createTable(final String name,
          final Map<String, Class> columns,
          final String primaryColumn,
          final Iterable<Map<String, Object>> data)
  {
    try {
      // Each row gets its own INSERT statement. Rows may have different key sets, and columns and
      // values come from the same map, so they stay paired.
      final Connection con = m_db.getConnection();
      Statement st = con.createStatement();
      try {
        final String create = createCreateTableScript(name, primaryColumn, columns);
        Logger.Current.get().trace(create);
        st.executeUpdate(create);
        for (final Map<String, Object> row : data) {
          final String insert = MessageUtil.formatMessage("INSERT INTO {0} ({1}) values ({2})", name, MessageUtil.toSeparatedItems(row.keySet(), ','), toInsertList(row.values()));
          Logger.Current.get().trace("InMemoryTableBackup: " + insert);
          st.executeUpdate(insert);
        }
      }
      finally {
        // The statement is closed and the work committed and the connection closed even when an
        // insert fails. Rows inserted before the failure stay in the table.
        st.close();
        con.commit();
        con.close();
      }
      // The name is recorded only after success, so release drops only tables that were fully
      // created.
      m_createdTables.add(name);
    }
    catch (SQLException e) {
      throw new IllegalStateException("cant create table backup", e);
    }
  }

  /**
   * transform a list of values to the insert list format (val1,val2,...)
   *
   * @param values values to insert in the insert clause.
   *
   * @return string expressing the list of the given values in the format of a list for a sql insert statement.
   */
  private String toInsertList(final Iterable<Object> values)
  {
    final StringBuffer b = new StringBuffer();
    for (final Object item : values) {
      if (item instanceof String) {
        // Strings are trimmed, blank strings become SQL null, and single quotes are doubled. For
        // example, " it's " becomes 'it''s'. Other values use String.valueOf, so a null value
        // becomes null.
        String v = String.valueOf(item).trim();
        if (v.length() == 0) {
          b.append("null");
        }
        else {
          v = v.replaceAll("'", "''");
          b.append("'").append(v).append("'");
        }
      }
      else {
        b.append(String.valueOf(item));
      }
      b.append(',');
    }
    // Remove the trailing comma. No values give an empty string.
    if (b.length() > 0) {
      b.deleteCharAt(b.length() - 1);
    }
    return b.toString();
  }

  /**
   * pure create table script generation.
   *
   * @param tableName name of the table
   * @param primaryColumn primary key
   * @param columns complete table definition
   *
   * @return sql script to create the table
   */
  private String createCreateTableScript(final String tableName, final String primaryColumn, final Map<String, Class> columns)
  {
    final StringBuffer script = new StringBuffer();
    MessageUtil.formatMessage("create table {0}", script, new Object[]{tableName});
    appendColumnDefinition(script, primaryColumn, columns);
    return script.toString();

  }

  /**
   * append the column definition to the given create table statement.
   *
   * @param script buffer for script items. the column definition is appended at the actual position in script.
   * @param primaryColumn name of the primary key column
   * @param columns complete description of all columns
   */
  private void appendColumnDefinition(final StringBuffer script, final String primaryColumn, final Map<String, Class> columns)
  {
    script.append("(");
    // Columns appear in the map's iteration order. A type other than String, Integer or Double
    // gets no type after its name. For example, a String column a and an Integer column b give "(a
    // varchar(255),b integer," before the primary key clause.
    for (final Map.Entry<String, Class> col : columns.entrySet()) {
      script.append(col.getKey()).append(" ");
      if (col.getValue() == String.class) {
        script.append("varchar(255)");
      }
      else if (col.getValue() == Integer.class) {
        script.append("integer");
      }
      else if (col.getValue() == Double.class) {
        script.append("double");
      }
      script.append(",");
    }
    MessageUtil.formatMessage("primary key ({0})", script, new Object[]{primaryColumn});
    script.append(")");
  }

  /**
   * generic find implementation that for performing the actual search inside the database.
   *
   * @param <T> target result type of the search. Usually this is a business delegate.
   * @param tableName name of the table to search
   * @param columns columns that should be selected
   * @param whereExpression where expression for the table object that should be selected.
   * @param orderExpression an order expression that is appended to the query.
   * @param converter converter that is used to convert one row to the result object
   *
   * @return iterable for the given search result.
   */
  public <T> Iterable<T> find(final String tableName, final List<String> columns, final String whereExpression, final String orderExpression, final AbstractWorkspaceTable.RowToObjectConverter<T> converter)
  {
    final StringBuffer query = new StringBuffer();
    query.append("select ").append(MessageUtil.toSeparatedItems(columns, ','));
    query.append(" from ").append(tableName);
    if (whereExpression != null && whereExpression.length() > 0) {
      query.append(" where ").append(whereExpression);
    }
    if (orderExpression != null && orderExpression.length() > 0) {
      // The order expression is appended with no separator, so it must start with a space, e.g. "
      // order by a".
      query.append(orderExpression);
    }
    final String queryStr = query.toString();
    Logger.Current.get().trace(queryStr);
    Connection con = null;
    Statement st = null;
    try {
      con = m_db.getConnection();
      st = con.createStatement();
      final ResultSet rs = st.executeQuery(queryStr);
      // Connection, statement and result set stay open and are owned by the returned iterable.
      // They are released after the last row is read or when reading fails.
      return toIterable(con, st, rs, columns, converter, queryStr);
    }
    catch (SQLException e) {
      try {
        if (st != null) {
          st.close();
        }
        if (con != null) {
          con.close();
        }
      }
      catch (Exception er) {
        //ignore errors on release
      }
      throw new IllegalStateException("can't execute statement '" + queryStr + "'", e);
    }
  }

  /**
   * create a simple iterable to work with the search result sets.
   *
   * @param <T> type of the return object
   * @param con results connection to the result set
   * @param st statement releated to the result set.
   * @param rs result set to iterate
   * @param columns column names
   * @param converter which performs the conversion
   * @param queryStr query that was executed. (for logging purpose in case of an error only.)
   *
   * @return iterable describing the given resultset.
   */
  private <T> Iterable<T> toIterable(final Connection con, final Statement st, final ResultSet rs, final List<String> columns, final AbstractWorkspaceTable.RowToObjectConverter<T> converter, final String queryStr)
  {
    // All iterators share the one result set, so the iterable can be walked only once.
    final Iterable<T> deferedResult = new Iterable<T>()
    {
      @Override
      public Iterator<T> iterator()
      {
        try {
          // The first rs.next() runs when the iterator is built, so a database error here is
          // caught by the outer try, which releases the resources.
          return new Iterator<T>()
          {
            /**
             * shares row data with the rowtoObjectConverter;
             */
            private HashMap<String, Object> m_sharedResultMap = new HashMap();
            /**
             * copy totrack the process for rs.next() method
             */
            private boolean m_hasNext = rs.next();

            {
              if (!m_hasNext) {
                //release the database resources when there are no rows
                try {
                  rs.close();
                  st.close();
                  con.close();
                }
                catch (Exception e) {
                  //ignore errors on release
                }
              }
            }

            @Override
            public boolean hasNext()
            {
              return m_hasNext;
            }

            @Override
            public T next()
            {
              try {
                // The same map instance is cleared and refilled for every row. A converter must
                // copy what it needs and not keep the map.
                m_sharedResultMap.clear();
                //faster for indexed to iterate directly
                for (int i = 0; i < columns.size(); i++) {
                  // Column i of the list is read from JDBC index i + 1, so the list order must
                  // match the select order.
                  m_sharedResultMap.put(columns.get(i), rs.getObject(i + 1));
                }
                m_hasNext = rs.next();
                if (!m_hasNext) {
                  //release the database resources after the last row
                  try {
                    rs.close();
                    st.close();
                    con.close();
                  }
                  catch (Exception e) {
                    //ignore errors on release
                  }
                }
                return converter.convert(m_sharedResultMap);
              }
              catch (Exception e) {
                try {
                  rs.close();
                  st.close();
                  con.close();
                }
                catch (Exception er) {
                  //ignore it, it is misleading log info if we log this exception
                }
                throw new IllegalStateException("can't evaluate database response "
                        + "Expression <" + queryStr + "> ! "
                        + "Msg:" + e, e);
              }
            }

            @Override
            public void remove()
            {
            }
          };
        }
        catch (Exception e) {
          try {
            rs.close();
            st.close();
            con.close();
          }
          catch (Exception exc) {
            //ignore errors on release
          }
          throw new IllegalStateException("can't evaluate database response "
                  + "Expression <" + queryStr + "> ! "
                  + "Msg:" + e, e);
        }
      }
    };
    return deferedResult;
  }

  @Override
  public void release()
  {
    // Each table is dropped on its own connection, and a failure is only logged so the remaining
    // tables are still dropped. SHUTDOWN then ends the in-memory database. Setting m_db to null
    // makes a second release do nothing.
    if (m_db != null) {
      for (final String table : m_createdTables) {
        try {
          final Connection con = m_db.getConnection();
          final Statement st = con.createStatement();
          try {
            st.execute("drop table " + table + ";");
          }
          finally {
            st.close();
            con.close();
          }
        }
        catch (Exception e) {
          Logger.Current.get().warn("unexpected error during in memory clean up! Msg:{0}", e);
        }
      }
      m_createdTables.clear();
      try {
        final Connection con = m_db.getConnection();
        final Statement st = con.createStatement();
        try {
          st.execute("SHUTDOWN;");
        }
        finally {
          st.close();
          con.close();
        }
      }
      catch (Exception e) {
        Logger.Current.get().warn("unexpected error during in memory clean up! Msg:{0}", e);
      }
      m_db = null;
    }
  }
}
