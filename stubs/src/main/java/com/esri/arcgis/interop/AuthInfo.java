/* Stand-in for the host API (com.esri.arcgis.interop.AuthInfo): only the members this project calls. */
package com.esri.arcgis.interop;

public class AuthInfo {

}
