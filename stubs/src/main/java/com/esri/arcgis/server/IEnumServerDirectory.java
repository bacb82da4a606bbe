/* Stand-in for the host API (com.esri.arcgis.server.IEnumServerDirectory): only the members this project calls. */
package com.esri.arcgis.server;

public interface IEnumServerDirectory {

}
