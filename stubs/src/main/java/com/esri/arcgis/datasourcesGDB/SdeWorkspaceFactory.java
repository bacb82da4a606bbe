/* Stand-in for the host API (com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory): opens a remote-database workspace (type 2) from a connection string. */
package com.esri.arcgis.datasourcesGDB;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.Gdb;

public class SdeWorkspaceFactory {

    public SdeWorkspaceFactory() throws java.io.IOException, AutomationException {
    }

    /** connection: KEY=VALUE;... with DATABASE = the JDBC URL (stubs/data conventions). */
    public IWorkspace openFromString(String connection, int hWnd) throws java.io.IOException, AutomationException {
        Gdb gdb = new Gdb(Gdb.parse(connection), 2);
        // the database is opened now, so a bad connection fails here
        gdb.connection();
        return new Workspace(gdb);
    }

}
