/* Stand-in for the host API (com.esri.arcgis.system.MemoryBlobStream): only the members this project calls. */
package com.esri.arcgis.system;

public class MemoryBlobStream {

}
