/* Stand-in for the host API (com.esri.arcgis.carto.IRelationshipClassCollectionEdit): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geodatabase.IRelationshipClass;
import com.esri.arcgis.interop.AutomationException;

public interface IRelationshipClassCollectionEdit {

    void addRelationshipClass(IRelationshipClass rc) throws java.io.IOException, AutomationException;

}
