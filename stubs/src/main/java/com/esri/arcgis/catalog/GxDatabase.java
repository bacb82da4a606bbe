/* Stand-in for the host API (com.esri.arcgis.catalog.GxDatabase): a geodatabase in the catalog, given by its connection string (stubs/data conventions). */
package com.esri.arcgis.catalog;

import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.IWorkspaceName;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.Gdb;
import com.esri.arcgis.system.IName;

public class GxDatabase implements IGxObject {

    private final String m_connection;

    /** Re-views a catalog object the dialog gave (or takes a connection string). */
    public GxDatabase(Object o) throws java.io.IOException, AutomationException {
        if (o instanceof GxDatabase) {
            m_connection = ((GxDatabase) o).m_connection;
        } else if (o instanceof String) {
            m_connection = (String) o;
        } else {
            throw new AutomationException(new ClassCastException("not a database: " + o));
        }
    }

    /** Opens the geodatabase as a remote database workspace. */
    public IWorkspace getWorkspace() throws java.io.IOException, AutomationException {
        return new SdeWorkspaceFactory().openFromString(m_connection, 0);
    }

    /** The name the catalog shows: the DATABASE property (the JDBC URL), as the workspace's path name. */
    public IWorkspaceName getWorkspaceName() throws java.io.IOException, AutomationException {
        final Object database = Gdb.parse(m_connection).getProperty("DATABASE");
        return () -> String.valueOf(database);
    }

    public String getBaseName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDatabase.getBaseName");
    }

    public String getCategory() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDatabase.getCategory");
    }

    public String getFullName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDatabase.getFullName");
    }

    public String getName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDatabase.getName");
    }

    public IName getInternalObjectName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("GxDatabase.getInternalObjectName");
    }

}
