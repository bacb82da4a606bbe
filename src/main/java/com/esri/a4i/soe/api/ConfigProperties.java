package com.esri.a4i.soe.api;

/**
 * A list of name-value pairs. 
 * 
 */
public interface ConfigProperties {

    /**
     * Is a property with a given name set.
     * 
     * @param key name to check
     * @return true of getConfigValues(key) is not null;
     */
    boolean isConfigValue(String key);
    
    /**
     * Get a config value by absoulute key.
     * 
     * @param key the key of the value to request
     * @return null if key unknown; empty if referenced but empty; otherwise value
     */
    String getConfigValue(String key);
    
    /**
     * Get values stored with a given key.
     * 
     * @param key the key of the value to request
     * @return null if key unknown; empty if referenced but empty; the values otherwise
     */
    String[] getConfigValues(String key);
    
    /**
     * Gets all the config keys.
     * @return all the config keys.
     */
    Iterable<String> getKeys();
}
