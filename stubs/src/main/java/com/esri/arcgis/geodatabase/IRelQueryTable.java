/* Stand-in for the host API (com.esri.arcgis.geodatabase.IRelQueryTable): only the members this project calls. */
package com.esri.arcgis.geodatabase;

public interface IRelQueryTable {

}
