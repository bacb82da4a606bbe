/* Stand-in for the host API's JSON classes (com.esri.arcgis.server.json.JSONArray): hands on to org.json, with only the members this project calls. */
package com.esri.arcgis.server.json;

public class JSONArray {

    /** The wrapped array; see JSONObject for how children share it. */
    final org.json.JSONArray m_json;

    JSONArray(org.json.JSONArray json) {
        m_json = json;
    }

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    public int length() {
        return m_json.length();
    }

    public JSONObject getJSONObject(int i) {
        try {
            return new JSONObject(m_json.getJSONObject(i));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /** Lenient as the host's: numbers, booleans and nested values give their text. */
    public String getString(int i) {
        try {
            return String.valueOf(JSONObject.wrap(m_json.get(i)));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public JSONArray put(Object value) {
        m_json.put(JSONObject.unwrap(value));
        return this;
    }

    @Override
    public String toString() {
        return m_json.toString();
    }
}
