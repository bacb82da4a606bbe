/* Stand-in for the host API (com.esri.arcgis.geodatabase.Workspace): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IPropertySet;

public class Workspace implements IWorkspace {

    public Workspace(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.<init>");
    }

    public String getConnectedUser() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.getConnectedUser");
    }

    public String getName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.getName");
    }

    public boolean isNameExists(int type, String name) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.isNameExists");
    }

    public IFeatureClass openFeatureClass(String name) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.openFeatureClass");
    }

    public ITable openTable(String name) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.openTable");
    }

    public String qualifyColumnName(String tableName, String columnName) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.qualifyColumnName");
    }

    public String qualifyTableName(String db, String owner, String table) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.qualifyTableName");
    }

    public IEnumDatasetName getDatasetNames(int datasetType) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.getDatasetNames");
    }

    public void release() {
        throw new UnsupportedOperationException("Workspace.release");
    }

    public IPropertySet getConnectionProperties() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.getConnectionProperties");
    }

    public String getPathName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.getPathName");
    }

    public int getType() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Workspace.getType");
    }

}
