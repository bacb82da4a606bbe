package com.esri.a4i.soe.api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation of {@link ConfigProperties} wrapping a set of properties for the configuration passed in
 * a map.
 */
public class MapConfigProperties implements ConfigProperties{
    /**
     * Keys never map to an empty array: addProperty removes the key instead of storing one.
     */
    private Map<String, String[]> m_properties = new HashMap<>();
    private static final String[] EMTPY_VAL = new String[0];

    /**
     * Create a new MapConfigProperties with the given initial set of {@code properties}.
     *
     * @param properties the properties to use for this config
     */
    public MapConfigProperties(Map<String, String> properties ){
        // A null map gives an empty configuration.
        if (properties != null) {
            for (Map.Entry<String, String> e : properties.entrySet() ){
                // A single value is wrapped into a one-element array, so a null map value is kept
                // as [null] and getConfigValue then returns null.
                addProperty(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Create a new MapConfigProperties with an empty set of properties.
     */
    public MapConfigProperties(){
        // nothing to do here
    }

    /**
     * Add or change a property to an array of strings.
     *
     * @param key    the key to change
     * @param values the values (replacing a previous one)
     *
     * @return this instance for method chaining
     */
    public MapConfigProperties addProperty(String key, String... values ){
        // A null or empty value list removes the key, so isConfigValue is false afterwards.
        if( (values == null) || (values.length == 0) ){
            m_properties.remove( key );
        } else{
            m_properties.put( key, values );
        }
        return this;
    }

    //--------------------------- ConfigProperties implementation -----------------------------------------------------

    @Override
    public boolean isConfigValue( String key ){
        return m_properties.containsKey( key );
    }

    @Override
    public String getConfigValue( String key ){
        String[] values = m_properties.get( key );
        // A missing key gives "" instead of null.
        return (values != null && values.length>0) ? values[0] : "";
    }

    @Override
    public String[] getConfigValues( String key ){
        String[] values = m_properties.get( key );
        // Returns the stored array itself, so changes to it by the caller change this
        // configuration. A missing key gives the shared empty array.
        return (values != null) ? values : EMTPY_VAL;
    }

    @Override
    public Iterable<String> getKeys(){
        // The key set of the map itself, so later addProperty calls are visible through it.
        return m_properties.keySet();
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // HashMap iteration order is unspecified, so entry order in the output may vary.
        for( String key : m_properties.keySet() ){
            builder.append(key).append("=").append( Arrays.toString( getConfigValues( key ) ) ).append( ";" );
        }
        builder.append( "}" );
        return builder.toString();
    }
}
