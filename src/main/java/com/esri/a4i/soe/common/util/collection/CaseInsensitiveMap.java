package com.esri.a4i.soe.common.util.collection;

import java.util.TreeMap;

/**
 * <p>
 * A map with string keys that are compared ignoring case: "Name" and "NAME" address the same
 * entry, and the key keeps the case it was first stored with.
 *
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

    private static final long serialVersionUID = 1L;

    private final boolean m_allowEmptyKey;

    /**
     * @param allowEmptyKey whether a null or empty key may be stored; a null key is then stored
     *                      as the empty key.
     */
    public CaseInsensitiveMap(boolean allowEmptyKey) {
        super(String.CASE_INSENSITIVE_ORDER);
        m_allowEmptyKey = allowEmptyKey;
    }

    /**
     * @throws IllegalArgumentException for a null or empty key when empty keys are not allowed.
     */
    @Override
    public V put(String key, V value) {
        if (key == null || key.length() == 0) {
            if (!m_allowEmptyKey) {
                throw new IllegalArgumentException("'key' must not be null or empty");
            }
            key = "";
        }
        return super.put(key, value);
    }

    /**
     * Returns null for a key that is not a string or is not present; a null key looks up the
     * empty key.
     */
    @Override
    public V get(Object key) {
        if (key == null) {
            key = "";
        }
        return (key instanceof String) ? super.get(key) : null;
    }
}
