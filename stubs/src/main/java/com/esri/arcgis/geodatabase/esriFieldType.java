/* Stand-in for the host API (com.esri.arcgis.geodatabase.esriFieldType): the field types the project and the stand-in's tables use. */
package com.esri.arcgis.geodatabase;

public interface esriFieldType {

    int esriFieldTypeInteger = 0;

    int esriFieldTypeDouble = 1;

    int esriFieldTypeString = 2;

    int esriFieldTypeOID = 3;

    /** The types below are given out by the stand-in's tables only. */
    int esriFieldTypeSmallInteger = 4;

    int esriFieldTypeDate = 5;

    int esriFieldTypeBlob = 6;

    int esriFieldTypeGeometry = 7;

}
