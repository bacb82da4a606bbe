package com.esri.a4i.soe.common.util.collection;

/**
 * <p>
 * A key with a string value, as held by {@link StringAttributeMap}.
 *
 */
public class StringAttribute {

    private final String m_key;
    private final String m_value;

    public StringAttribute(String key, String value) {
        m_key = key;
        m_value = value;
    }

    public String getKey() {
        return m_key;
    }

    /**
     * May be null.
     */
    public String getValue() {
        return m_value;
    }
}
