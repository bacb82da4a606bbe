/* Stand-in for the host API (com.esri.arcgis.carto.FeatureLayer): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geodatabase.IFeatureClass;
import com.esri.arcgis.geodatabase.IRelationshipClass;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;

public class FeatureLayer implements ILayer, IDisplayTable, IDisplayRelationshipClass, IRelationshipClassCollectionEdit {

    public FeatureLayer() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.<init>");
    }

    public String getBrowseName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.getBrowseName");
    }

    public String getDefinitionExpression() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.getDefinitionExpression");
    }

    public void setDefinitionExpression(String s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.setDefinitionExpression");
    }

    public IFeatureClass getFeatureClass() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.getFeatureClass");
    }

    public void setFeatureClassByRef(IFeatureClass fc) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.setFeatureClassByRef");
    }

    public IWorkspace getWorkspace() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.getWorkspace");
    }

    public void setMaximumScale(double s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.setMaximumScale");
    }

    public void setMinimumScale(double s) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.setMinimumScale");
    }

    public void setVisible(boolean b) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.setVisible");
    }

    public void setName(String name) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.setName");
    }

    public String getName() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.getName");
    }

    public ITable getDisplayTable() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.getDisplayTable");
    }

    public void displayRelationshipClass(IRelationshipClass rc, int joinType) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.displayRelationshipClass");
    }

    public void addRelationshipClass(IRelationshipClass rc) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("FeatureLayer.addRelationshipClass");
    }

}
