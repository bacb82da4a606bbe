/* Stand-in for the host API (com.esri.arcgis.carto.IWMSServer): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface IWMSServer {

    String getToPost(String query) throws java.io.IOException, AutomationException;

    byte[] getData(String capabilities, String request, String[] mimeType) throws java.io.IOException, AutomationException;

}
