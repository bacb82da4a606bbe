/* Stand-in for the host API (com.esri.arcgis.carto.FeatureLayer): a layer of the in-memory map over a feature class, with its definition query, joins and relates. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geodatabase.IDatasetProxy;
import com.esri.arcgis.geodatabase.IFeatureClass;
import com.esri.arcgis.geodatabase.IRelationshipClass;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.QueryFilter;
import com.esri.arcgis.geodatabase.RelQueryTable;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeatureLayer implements ILayer, IDisplayTable, IDisplayRelationshipClass, IRelationshipClassCollectionEdit {

    private IFeatureClass m_featureClass;
    /** The feature class, or the join of it with other tables. */
    private ITable m_displayTable;
    private final List<IRelationshipClass> m_relates = new ArrayList<IRelationshipClass>();
    private String m_name = "";
    private String m_definitionExpression = "";
    private boolean m_visible = true;
    private double m_minimumScale;
    private double m_maximumScale;

    public FeatureLayer() throws java.io.IOException, AutomationException {
    }

    /** The feature class's dataset name, e.g. INSPIRE.AD_Address. */
    public String getBrowseName() throws java.io.IOException, AutomationException {
        return new IDatasetProxy(m_featureClass).getBrowseName();
    }

    public String getDefinitionExpression() throws java.io.IOException, AutomationException {
        return m_definitionExpression;
    }

    public void setDefinitionExpression(String s) throws java.io.IOException, AutomationException {
        m_definitionExpression = s == null ? "" : s;
    }

    public IFeatureClass getFeatureClass() throws java.io.IOException, AutomationException {
        return m_featureClass;
    }

    public void setFeatureClassByRef(IFeatureClass fc) throws java.io.IOException, AutomationException {
        m_featureClass = fc;
        m_displayTable = (ITable) fc;
    }

    public IWorkspace getWorkspace() throws java.io.IOException, AutomationException {
        return new IDatasetProxy(m_featureClass).getWorkspace();
    }

    /**
     * This stub only stores the scale range and never reads it, so it hides nothing; the host
     * draws a layer only inside its scale range.
     */
    public void setMaximumScale(double s) throws java.io.IOException, AutomationException {
        m_maximumScale = s;
    }

    public void setMinimumScale(double s) throws java.io.IOException, AutomationException {
        m_minimumScale = s;
    }

    public void setVisible(boolean b) throws java.io.IOException, AutomationException {
        m_visible = b;
    }

    public void setName(String name) throws java.io.IOException, AutomationException {
        m_name = name;
    }

    public String getName() throws java.io.IOException, AutomationException {
        return m_name;
    }

    public ITable getDisplayTable() throws java.io.IOException, AutomationException {
        return m_displayTable;
    }

    /** A join: the display table becomes the join of the relationship class's origin onto it. */
    public void displayRelationshipClass(IRelationshipClass rc, int joinType) throws java.io.IOException, AutomationException {
        // The join type is ignored here, so every join is built the same way; the host uses it to
        // choose between an inner and an outer join.
        m_displayTable = new RelQueryTable(m_displayTable, rc);
    }

    /** A relate. */
    public void addRelationshipClass(IRelationshipClass rc) throws java.io.IOException, AutomationException {
        m_relates.add(rc);
    }

    /** name: dataset [where query], its feature count with the query, joins, relates, hidden. */
    @Override
    public String toString() {
        try {
            QueryFilter filter = new QueryFilter();
            filter.setWhereClause(m_definitionExpression);
            return m_name + ": " + getBrowseName() + (m_definitionExpression.isEmpty() ? "" : " where " + m_definitionExpression)
                    + ", features: " + m_featureClass.featureCount(filter) + Map.relations(m_displayTable, m_relates) + (m_visible ? "" : ", hidden");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
