/* Stand-in for the host API (com.esri.arcgis.datasourcesGDB.Sde4Workspace): SQL and query definitions on a workspace's database (JDBC). */
package com.esri.arcgis.datasourcesGDB;

import com.esri.arcgis.geodatabase.ICursor;
import com.esri.arcgis.geodatabase.IQueryDef2;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.Gdb;
import com.esri.arcgis.standin.GdbCursor;

public class Sde4Workspace {

    private final Workspace m_workspace;
    private final Gdb m_gdb;

    public Sde4Workspace(Object o) throws java.io.IOException, AutomationException {
        m_workspace = new Workspace(o);
        m_gdb = new Gdb(m_workspace.getConnectionProperties(), m_workspace.getType());
    }

    /** A query definition: SELECT sub fields FROM tables [WHERE clause] [postfix clause]. */
    public Object createQueryDef() throws java.io.IOException, AutomationException {
        return new QueryDef(m_gdb);
    }

    /** Runs the statement as given. */
    public void executeSQL(String sql) throws java.io.IOException, AutomationException {
        m_gdb.execute(sql);
    }

    public String getConnectedUser() throws java.io.IOException, AutomationException {
        return m_workspace.getConnectedUser();
    }

    public ITable openTable(String name) throws java.io.IOException, AutomationException {
        return m_workspace.openTable(name);
    }

    /** Releases this reference only. */
    public void release() {
    }

    private static class QueryDef implements IQueryDef2 {

        private final Gdb m_gdb;
        private String m_tables;
        private String m_subFields = "*";
        private String m_whereClause;
        private String m_postfixClause;

        QueryDef(Gdb gdb) {
            m_gdb = gdb;
        }

        public void setTables(String s) {
            m_tables = s;
        }

        public void setSubFields(String s) {
            m_subFields = s;
        }

        public void setWhereClause(String s) {
            m_whereClause = s;
        }

        public void setPostfixClause(String s) {
            m_postfixClause = s;
        }

        public ICursor evaluate() throws java.io.IOException {
            StringBuilder sql = new StringBuilder("SELECT ").append(m_subFields).append(" FROM ").append(m_tables);
            if (m_whereClause != null && !m_whereClause.trim().isEmpty()) {
                sql.append(" WHERE ").append(m_whereClause);
            }
            if (m_postfixClause != null && !m_postfixClause.trim().isEmpty()) {
                sql.append(' ').append(m_postfixClause);
            }
            return new GdbCursor(m_gdb, null, sql.toString());
        }
    }

}
