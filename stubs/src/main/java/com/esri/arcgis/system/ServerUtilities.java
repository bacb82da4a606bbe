/* Stand-in for the host API (com.esri.arcgis.system.ServerUtilities): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.json.JSONObject;

public class ServerUtilities {

    public static ILog2 getServerLogger() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ServerUtilities.getServerLogger");
    }

    public static JSONObject createResource(String name, String description, boolean isCollection, boolean isHidden) {
        throw new UnsupportedOperationException("ServerUtilities.createResource");
    }

    public static JSONObject createOperation(String name, String parameters, String outputFormats, boolean postOnly) {
        throw new UnsupportedOperationException("ServerUtilities.createOperation");
    }

    public static JSONObject getJSONFromGeometry(IGeometry geometry) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ServerUtilities.getJSONFromGeometry");
    }

    public static String sendError(int code, String message, String[] details) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ServerUtilities.sendError");
    }

}
