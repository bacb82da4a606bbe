/* Stand-in for the host API (com.esri.arcgis.datasourcesGDB.FileGDBWorkspaceFactory): opens a local-database workspace (type 1) from a connection string. */
package com.esri.arcgis.datasourcesGDB;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.Gdb;

public class FileGDBWorkspaceFactory {

    public FileGDBWorkspaceFactory() throws java.io.IOException, AutomationException {
    }

    /** connection: DATABASE=&lt;JDBC URL&gt;[;...] (stubs/data conventions). */
    public IWorkspace openFromString(String connection, int hWnd) throws java.io.IOException, AutomationException {
        Gdb gdb = new Gdb(Gdb.parse(connection), 1);
        // the database is opened now, so a bad connection fails here
        gdb.connection();
        return new Workspace(gdb);
    }

}
