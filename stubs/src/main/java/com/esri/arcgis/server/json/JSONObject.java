/* Stand-in for the host API's JSON classes (com.esri.arcgis.server.json.JSONObject): hands on to org.json, with only the members this project calls. */
package com.esri.arcgis.server.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONObject {

    /** The wrapped object; children handed out wrap the same org.json objects, so changes to them show here. */
    final org.json.JSONObject m_json;

    JSONObject(org.json.JSONObject json) {
        m_json = json;
    }

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String json) {
        try {
            m_json = new org.json.JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public JSONObject(Map<?, ?> map) {
        Map<Object, Object> plain = new HashMap<Object, Object>();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                plain.put(entry.getKey(), unwrap(entry.getValue()));
            }
        }
        m_json = new org.json.JSONObject(plain);
    }

    public Object get(String key) {
        try {
            // Each call wraps a found object or array anew, so two gets of one key give distinct
            // wrappers over the same org.json object, whereas the host's class hands back the one
            // object it stores.
            return wrap(m_json.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public boolean getBoolean(String key) {
        try {
            return m_json.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public int getInt(String key) {
        try {
            return m_json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /** Lenient as the host's: numbers, booleans and nested values give their text. */
    public String getString(String key) {
        return String.valueOf(get(key));
    }

    public JSONArray getJSONArray(String key) {
        try {
            return new JSONArray(m_json.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public JSONObject getJSONObject(String key) {
        try {
            return new JSONObject(m_json.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public boolean has(String key) {
        return m_json.has(key);
    }

    @SuppressWarnings("rawtypes")
    public Iterator keys() {
        return m_json.keys();
    }

    public Object remove(String key) {
        return wrap(m_json.remove(key));
    }

    public JSONObject put(String key, Object value) {
        try {
            m_json.put(key, unwrap(value));
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public JSONObject put(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    public JSONObject put(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    public String toString(int indent) {
        try {
            return m_json.toString(indent);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return m_json.toString();
    }

    /** Turns org.json containers into stand-in ones around the same object. */
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    /** Turns stand-in containers back into the org.json objects they wrap. */
    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).m_json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).m_json;
        }
        return value;
    }
}
