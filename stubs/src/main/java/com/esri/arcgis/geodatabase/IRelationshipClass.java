/* Stand-in for the host API (com.esri.arcgis.geodatabase.IRelationshipClass): only the members this project calls. */
package com.esri.arcgis.geodatabase;

public interface IRelationshipClass {

}
