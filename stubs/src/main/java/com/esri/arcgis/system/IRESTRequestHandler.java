/* Stand-in for the host API (com.esri.arcgis.system.IRESTRequestHandler): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IRESTRequestHandler {

    String getSchema() throws java.io.IOException, AutomationException;

    byte[] handleRESTRequest(String capabilities, String resourceName, String operationName, String operationInput, String outputFormat, String requestProperties, String[] responseProperties) throws java.io.IOException, AutomationException;

}
