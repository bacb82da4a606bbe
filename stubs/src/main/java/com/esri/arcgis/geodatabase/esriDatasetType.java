/* Stand-in for the host API (com.esri.arcgis.geodatabase.esriDatasetType): only the members this project calls. */
package com.esri.arcgis.geodatabase;

public interface esriDatasetType {

    int esriDTAny = 0;

    int esriDTFeatureDataset = 1;

    int esriDTFeatureClass = 2;

    int esriDTTable = 10;

}
