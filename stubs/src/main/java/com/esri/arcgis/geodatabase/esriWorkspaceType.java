/* Stand-in for the host API (com.esri.arcgis.geodatabase.esriWorkspaceType): only the members this project calls. */
package com.esri.arcgis.geodatabase;

public interface esriWorkspaceType {

    int esriLocalDatabaseWorkspace = 1;

    int esriRemoteDatabaseWorkspace = 2;

}
