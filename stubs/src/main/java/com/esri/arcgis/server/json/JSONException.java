/* Stand-in for the host API's JSON classes (com.esri.arcgis.server.json.JSONException): unchecked, as the project calls JSON members without catching. */
package com.esri.arcgis.server.json;

public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
