package com.esri.a4i.soe.api;

import com.esri.arcgis.system.IPropertySet;

import java.util.HashMap;
import java.util.Map;

/**
 * ConfigProperties based on an IPropertySet
 */
public class IPropertySetConfigProperties extends MapConfigProperties {


    /**
     * Create a new ConfigProperties from a property set.
     *
     * @param properties the properties.
     */
    public IPropertySetConfigProperties (IPropertySet properties) {
        super();

        if (properties == null) {
            throw new IllegalArgumentException("'properties' must not be null");
        }

        // Plain properties are added during the filter pass. The flattened JSON properties are
        // added afterwards.
        Map<String,String[]> props = extractProperties(properties);
        addFlatJsonProperties(addPropertiesWithJsonFilter(props));

    }

    /**
     * Extracts all properties
     *
     * @param properties an IPropertySet
     * @return a map of string-string[] properties as found in the property set
     */
    private Map<String,String[]> extractProperties(IPropertySet properties) {
        try {
            // The one-element arrays act as out parameters that getAllProperties fills.
            Object[][] keysRef = new Object[1][];
            Object[][] valuesRef = new Object[1][];
            properties.getAllProperties(keysRef, valuesRef);
            Map<String,String[]> extractedProperties = new HashMap<String, String[]>();

            for (int i = 0; i < keysRef[0].length; i++) {
                // A null key becomes the string "null".
                String key = String.valueOf(keysRef[0][i]);
                Object val = valuesRef[0][i];

                // A null value is stored as an empty array, so the key is still present.
                String[] value = new String[0];

                if (val != null) {
                    if (val instanceof String) {
                        value = new String[] {(String) val};
                    } else if (val instanceof String[]) {
                        value = (String[]) val;
                    } else {
                        // Values that are neither String nor String[] are stored as String.valueOf
                        // of the value.
                        value = new String[] {String.valueOf(val)};
                    }

                }
                extractedProperties.put(key, value);

            }

            return extractedProperties;

        } catch (Exception e) {
            // Any failure while reading, including from the property set, is rethrown as
            // IllegalStateException naming the set.
            throw new IllegalStateException("can't read properties from the properites set '" + properties + "'", e);
        }
    }

    /**
     * Properties whose names are known JSON property names are collected and flattened;
     * all other properties are added directly.
     *
     * @param props the properties.
     * @return the found flat properties in the JSON
     */
    private Map<String,String> addPropertiesWithJsonFilter(Map<String,String[]> props) {

        JsonPropertyAdapter adapter = new JsonPropertyAdapter();
        for (String key : props.keySet()) {
            // Keys listed in JsonPropertyAdapter.jsonPropertyNames go to the adapter and are not
            // stored directly. All other keys keep their full value arrays.
            if (JsonPropertyAdapter.jsonPropertyNames.contains(key)) {
                String[] value = props.get(key); // take always the first json value.
                if (value.length > 0) {
                    adapter.put(key, value[0]);
                }
            } else {
                addProperty(key, props.get(key));
            }
        }

        return adapter.convertToFlatPropertyMap();
    }

    /**
     * Add the known JSON properties as flatten into this list and prevent to store the value as JSON.
     */
    private void addFlatJsonProperties(Map<String,String> flatJsonProperties) {
        for (String key : flatJsonProperties.keySet()) {
            addProperty(key,flatJsonProperties.get(key));
        }
    }
}
