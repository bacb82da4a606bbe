/* Stand-in for the host API (com.esri.arcgis.system.PropertySet): a named set of values, in the order they were set. */
package com.esri.arcgis.system;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertySet implements IPropertySet {

    private final Map<String, Object> m_properties = new LinkedHashMap<String, Object>();

    public void setProperty(String name, Object value) {
        m_properties.put(name, value);
    }

    public int getCount() {
        return m_properties.size();
    }

    public Object getProperty(String name) {
        return m_properties.get(name);
    }

    /** The host fills the first slot of each holder: the names into namesOut[0], the values into valuesOut[0]. */
    public void getAllProperties(Object[] namesOut, Object[] valuesOut) {
        namesOut[0] = m_properties.keySet().toArray();
        valuesOut[0] = m_properties.values().toArray();
    }
}
