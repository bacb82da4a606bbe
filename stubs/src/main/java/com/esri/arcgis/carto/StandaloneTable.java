/* Stand-in for the host API (com.esri.arcgis.carto.StandaloneTable): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geodatabase.IRelationshipClass;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.interop.AutomationException;

public class StandaloneTable implements IStandaloneTable, IDisplayTable, IDisplayRelationshipClass, IRelationshipClassCollectionEdit {

    public StandaloneTable() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("StandaloneTable.<init>");
    }

    public void setTableByRef(ITable t) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("StandaloneTable.setTableByRef");
    }

    public String getName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("StandaloneTable.getName");
    }

    public ITable getDisplayTable() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("StandaloneTable.getDisplayTable");
    }

    public void displayRelationshipClass(IRelationshipClass rc, int joinType) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("StandaloneTable.displayRelationshipClass");
    }

    public void addRelationshipClass(IRelationshipClass rc) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("StandaloneTable.addRelationshipClass");
    }

}
