/* Stand-in for the host API (com.esri.arcgis.carto.IDisplayRelationshipClass): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geodatabase.IRelationshipClass;
import com.esri.arcgis.interop.AutomationException;

public interface IDisplayRelationshipClass {

    void displayRelationshipClass(IRelationshipClass rc, int joinType) throws java.io.IOException, AutomationException;

}
