/* Stand-in for the host API (com.esri.arcgis.carto.ILayerDescription): only the members this project calls. */
package com.esri.arcgis.carto;

public interface ILayerDescription {

}
