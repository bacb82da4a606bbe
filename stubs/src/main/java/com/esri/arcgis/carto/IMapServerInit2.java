/* Stand-in for the host API (com.esri.arcgis.carto.IMapServerInit2): only the members this project calls. */
package com.esri.arcgis.carto;

public interface IMapServerInit2 extends IMapServerInit {

}
