package com.esri.a4i.soe.api;

import com.esri.a4i.soe.common.ConfigKeys;
import com.esri.arcgis.server.json.JSONException;
import com.esri.arcgis.server.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Converts between the flat configuration keys, e.g. "service.title.en" or
 * "contact.primaryContactPersonName", and the form in which the service properties store them:
 * all keys of a group named in {@link #jsonPropertyNames} are kept in one property of that name,
 * whose value is a JSON object wrapped in the group name, e.g.
 * {@code service = {"service":{"title.en":"...","fees":"..."}}}. Keys of other groups stay flat.
 */
public class JsonPropertyAdapter {

    /** The groups stored as one JSON property each, named by the part of the key before the first dot. */
    public static final Set<String> jsonPropertyNames = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(ConfigKeys.SERVICE_CONFIG, ConfigKeys.CONTACT_CONFIG)));

    /** Flat keys and JSON properties as given; sorted, so the JSON lists the keys in order. */
    private final Map<String, String> m_properties = new TreeMap<String, String>();

    public JsonPropertyAdapter() {
        // properties are added with put
    }

    /**
     * @param properties flat keys, JSON properties or a mix of both; a null map is taken as empty.
     */
    public JsonPropertyAdapter(Map<String, String> properties) {
        if (properties != null) {
            // read untyped: callers pass raw maps, whose values are not always strings
            for (Map.Entry<?, ?> e : ((Map<?, ?>) properties).entrySet()) {
                put(String.valueOf(e.getKey()), (e.getValue() == null) ? null : String.valueOf(e.getValue()));
            }
        }
    }

    public void put(String key, String value) {
        m_properties.put(key, value);
    }

    /**
     * Returns one JSON object: each group of {@link #jsonPropertyNames} as a nested object keyed by
     * the rest of the flat key, every other key as a string member.
     */
    public JSONObject convertMapToJSON() {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, String> e : convertToFlatPropertyMap().entrySet()) {
            String key = e.getKey();
            int dot = key.indexOf('.');
            String group = (dot > 0) ? key.substring(0, dot) : null;
            if (group != null && jsonPropertyNames.contains(group)) {
                // a plain value under the group name (not JSON) gives way to the group object
                Object existing = result.has(group) ? result.get(group) : null;
                JSONObject groupJson = (existing instanceof JSONObject) ? (JSONObject) existing : new JSONObject();
                groupJson.put(key.substring(dot + 1), e.getValue());
                result.put(group, groupJson);
            } else {
                result.put(key, e.getValue());
            }
        }
        return result;
    }

    /**
     * Returns the properties with every JSON property replaced by its flat keys: nested objects
     * are joined with dots, e.g. {"contact":{"a":{"en":"x"}}} gives "contact.a.en" = "x". A JSON
     * property whose value is not a JSON object is kept as it is.
     */
    public Map<String, String> convertToFlatPropertyMap() {
        Map<String, String> result = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : m_properties.entrySet()) {
            String key = e.getKey();
            if (jsonPropertyNames.contains(key) && e.getValue() != null) {
                try {
                    JSONObject json = new JSONObject(e.getValue());
                    // the stored form is wrapped in the group name; an unwrapped object is taken too
                    flatten(json.has(key) ? "" : key, json, result);
                    continue;
                } catch (JSONException ex) {
                    // not JSON: kept as a plain value below
                }
            }
            result.put(key, e.getValue());
        }
        return result;
    }

    private static void flatten(String prefix, JSONObject json, Map<String, String> result) {
        for (Iterator<?> it = json.keys(); it.hasNext();) {
            String key = (String) it.next();
            String flatKey = prefix.isEmpty() ? key : prefix + "." + key;
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                flatten(flatKey, (JSONObject) value, result);
            } else {
                result.put(flatKey, json.getString(key));
            }
        }
    }
}
