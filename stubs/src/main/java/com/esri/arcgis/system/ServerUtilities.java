/* Stand-in for the host API (com.esri.arcgis.system.ServerUtilities): REST schema parts, errors, geometry JSON and the server log (the console). */
package com.esri.arcgis.system;

import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.HostSettings;

public class ServerUtilities {

    /** The server log: the console, with the messages up to the host's "logLevel" setting (1 error … 5 debug). */
    private static final ILog2 SERVER_LOG = new ILog2() {
        public void addMessage(int level, int code, String message) {
            if (willLog(level)) {
                System.out.println("[server log " + level + "] " + code + ": " + message);
            }
        }

        public boolean willLog(int level) {
            return level <= HostSettings.current().json().getInt("logLevel");
        }
    };

    public static ILog2 getServerLogger() throws java.io.IOException, AutomationException {
        return SERVER_LOG;
    }

    public static JSONObject createResource(String name, String description, boolean isCollection, boolean isHidden) {
        JSONObject resource = new JSONObject();
        resource.put("name", name);
        resource.put("description", description);
        resource.put("isCollection", isCollection);
        resource.put("isHidden", isHidden);
        return resource;
    }

    /** parameters and outputFormats are comma separated lists. */
    public static JSONObject createOperation(String name, String parameters, String outputFormats, boolean postOnly) {
        JSONObject operation = new JSONObject();
        operation.put("name", name);
        operation.put("parameters", list(parameters));
        operation.put("supportedOutputFormats", list(outputFormats));
        operation.put("postOnly", postOnly);
        return operation;
    }

    private static JSONArray list(String commaSeparated) {
        JSONArray array = new JSONArray();
        for (String item : commaSeparated.split(",")) {
            if (item.trim().length() > 0) {
                array.put(item.trim());
            }
        }
        return array;
    }

    public static JSONObject getJSONFromGeometry(IGeometry geometry) throws java.io.IOException, AutomationException {
        JSONObject json = new JSONObject();
        if (geometry instanceof IPoint) {
            json.put("x", ((IPoint) geometry).getX());
            json.put("y", ((IPoint) geometry).getY());
        } else if (geometry instanceof IEnvelope) {
            IEnvelope envelope = (IEnvelope) geometry;
            json.put("xmin", envelope.getXMin());
            json.put("ymin", envelope.getYMin());
            json.put("xmax", envelope.getXMax());
            json.put("ymax", envelope.getYMax());
        } else {
            // Only points and envelopes get JSON in this stub, and any other geometry, such as a
            // polyline or polygon, throws here, while the real method converts those types as
            // well.
            throw new AutomationException(new IllegalArgumentException("no JSON form for " + geometry));
        }
        if (geometry.getSpatialReference() != null) {
            JSONObject spatialReference = new JSONObject();
            spatialReference.put("wkid", geometry.getSpatialReference().getFactoryCode());
            json.put("spatialReference", spatialReference);
        }
        return json;
    }

    /** The host's JSON error: {"error":{"code":…,"message":…,"details":[…]}}. */
    public static String sendError(int code, String message, String[] details) throws java.io.IOException, AutomationException {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        JSONArray detailArray = new JSONArray();
        for (int i = 0; details != null && i < details.length; i++) {
            detailArray.put(details[i]);
        }
        error.put("details", detailArray);
        JSONObject json = new JSONObject();
        json.put("error", error);
        return json.toString();
    }
}
