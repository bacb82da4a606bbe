/*
 * Holds StringAttribute objects in a CaseInsensitiveMap keyed by each attribute's own key, so
 * lookups ignore key case. The no-argument constructor passes false for allowEmptyKey, and
 * getValue returns null when no attribute is stored under the key.
 */
package com.esri.a4i.soe.common.util.collection;

/**
 * <p>
 * A case insensitive key based map of numerous {@link StringAttribute}
 * objects.
 *
 */
public class StringAttributeMap extends CaseInsensitiveMap<StringAttribute> {

    public StringAttributeMap() {
        super(false);
    }

    public StringAttributeMap(boolean allowEmptyKey) {
        super(allowEmptyKey);
    }

    public void add(StringAttribute member) {
        if (member != null) {
            put(member.getKey(), member);
        }
    }

    public String getValue(String key) {
        StringAttribute member = get(key);
        if (member != null) {
            return member.getValue();
        }
        return null;
    }

    /**
     * Stores the new attribute under its own getKey value rather than the raw argument, and
     * returns whatever put returns.
     */
    public StringAttribute set(String key, String value) {
        final StringAttribute attr = new StringAttribute(key, value);
        return put(attr.getKey(), attr);
    }
}
