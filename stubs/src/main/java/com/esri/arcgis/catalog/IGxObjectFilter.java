/* Stand-in for the host API (com.esri.arcgis.catalog.IGxObjectFilter): only the members this project calls. */
package com.esri.arcgis.catalog;

public interface IGxObjectFilter {

}
