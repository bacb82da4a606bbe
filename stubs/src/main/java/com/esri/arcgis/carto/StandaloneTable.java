/* Stand-in for the host API (com.esri.arcgis.carto.StandaloneTable): a table of the in-memory map, with its joins and relates. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geodatabase.IDatasetProxy;
import com.esri.arcgis.geodatabase.IRelationshipClass;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geodatabase.RelQueryTable;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StandaloneTable implements IStandaloneTable, IDisplayTable, IDisplayRelationshipClass, IRelationshipClassCollectionEdit {

    private ITable m_table;
    /** The table, or the join of it with other tables. */
    private ITable m_displayTable;
    private final List<IRelationshipClass> m_relates = new ArrayList<IRelationshipClass>();

    public StandaloneTable() throws java.io.IOException, AutomationException {
    }

    public void setTableByRef(ITable t) throws java.io.IOException, AutomationException {
        m_table = t;
        m_displayTable = t;
    }

    /** The table's dataset name, e.g. INSPIRE.LayerInfo. */
    public String getName() throws java.io.IOException, AutomationException {
        return new IDatasetProxy(m_table).getName();
    }

    public ITable getDisplayTable() throws java.io.IOException, AutomationException {
        return m_displayTable;
    }

    /** A join: the display table becomes the join of the relationship class's origin onto it. */
    public void displayRelationshipClass(IRelationshipClass rc, int joinType) throws java.io.IOException, AutomationException {
        m_displayTable = new RelQueryTable(m_displayTable, rc);
    }

    /** A relate. */
    public void addRelationshipClass(IRelationshipClass rc) throws java.io.IOException, AutomationException {
        m_relates.add(rc);
    }

    /** name, joins, relates. */
    @Override
    public String toString() {
        try {
            return getName() + Map.relations(m_displayTable, m_relates);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
