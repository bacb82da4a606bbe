/* Stand-in for the host API (com.esri.arcgis.geodatabase.esriRelCardinality): only the members this project calls. */
package com.esri.arcgis.geodatabase;

public interface esriRelCardinality {

    int esriRelCardinalityOneToOne = 0;

    int esriRelCardinalityOneToMany = 1;

}
