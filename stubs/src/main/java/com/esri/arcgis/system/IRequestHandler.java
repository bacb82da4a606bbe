/* Stand-in for the host API (com.esri.arcgis.system.IRequestHandler): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IRequestHandler {

    byte[] handleBinaryRequest(byte[] request) throws java.io.IOException, AutomationException;

    String handleStringRequest(String capabilities, String request) throws java.io.IOException, AutomationException;

}
