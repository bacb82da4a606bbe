/* Stand-in for the host API (com.esri.arcgis.datasourcesGDB.Sde4Workspace): only the members this project calls. */
package com.esri.arcgis.datasourcesGDB;

import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.interop.AutomationException;

public class Sde4Workspace {

    public Sde4Workspace(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Sde4Workspace.<init>");
    }

    public Object createQueryDef() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Sde4Workspace.createQueryDef");
    }

    public void executeSQL(String sql) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Sde4Workspace.executeSQL");
    }

    public String getConnectedUser() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Sde4Workspace.getConnectedUser");
    }

    public ITable openTable(String name) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Sde4Workspace.openTable");
    }

    public void release() {
        throw new UnsupportedOperationException("Sde4Workspace.release");
    }

}
