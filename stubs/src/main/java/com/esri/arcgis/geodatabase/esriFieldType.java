/* Stand-in for the host API (com.esri.arcgis.geodatabase.esriFieldType): only the members this project calls. */
package com.esri.arcgis.geodatabase;

public interface esriFieldType {

    int esriFieldTypeInteger = 0;

    int esriFieldTypeDouble = 1;

    int esriFieldTypeString = 2;

    int esriFieldTypeOID = 3;

}
