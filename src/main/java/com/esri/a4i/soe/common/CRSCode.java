/*
 * Represents a coordinate reference system code as an authority plus an integer code. Instances
 * are interned in a static list kept sorted by code. create parses its inputs, finds a match by
 * binary search and returns the stored instance, inserting the new one at its sorted position when
 * absent; access to the list is synchronized on the list itself.
 */
package com.esri.a4i.soe.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CRSCode implements Comparable<CRSCode> {

    private String m_authority;
    private int m_code;

    // Canonicalized CRSCode instances, kept sorted by code
    private static List<CRSCode> CODE_INSTANCES = new ArrayList<CRSCode>();

    /**
     * For example, ("EPSG", "4326") gives "EPSG:4326". The buffer is sized to the exact result
     * length.
     */
    public static String fullCode(String authority, String code) {
        return new StringBuffer(authority.length() + code.length() + 1).
                append(authority).append(":").append(code).toString();
    }

    public static CRSCode create(String authority, String code) {
        CRSCode instance = new CRSCode(authority, code);
        synchronized(CODE_INSTANCES) {
            int index = Collections.binarySearch(CODE_INSTANCES, instance);
            // binarySearch returns -(insertion point)-1 when there is no match, so -index-1
            // recovers the insertion point and keeps the list sorted. When an entry whose code
            // compares equal already exists, that entry is returned instead of the new object.
            if(index < 0) {
                index = - index - 1;
                CODE_INSTANCES.add(index, instance);
            }
            return CODE_INSTANCES.get(index);
        }
    }

    public static CRSCode create(String fullCode) {
        // ":.*" drops everything from the first colon, and ".*:" drops everything up to the last
        // colon, so "A:B:C" gives authority A and code C. A string with no colon is used whole for
        // both parts, and parseInt then throws unless it is numeric.
        return create(fullCode.replaceFirst(":.*", ""), fullCode.replaceFirst(".*:", ""));
    }

    private CRSCode(String authority, String code) {
        this.m_authority = authority == null ? "" : authority;
        // A null authority becomes empty, and a null or empty code becomes -1.
        this.m_code = code == null || code.length() == 0 ? -1 : Integer.parseInt(code);
    }

    public String getAuthority() {
        return m_authority;
    }

    public int getCode() {
        return m_code;
    }

    public String getFullCode() {
        return fullCode(m_authority, String.valueOf(m_code));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_authority == null) ? 0 : m_authority.hashCode());
        result = prime * result + m_code;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( !(obj instanceof CRSCode) )
            return false;
        CRSCode other = (CRSCode) obj;
        if ( m_authority == null ) {
            if ( other.m_authority != null )
                return false;
        }
        else if ( !m_authority.equals(other.m_authority) )
            return false;
        if ( m_code != other.m_code )
            return false;
        return true;
    }

    @Override
    public String toString() {
        return getFullCode();
    }

    @Override
    public int compareTo(CRSCode o) {

        //Note: m_authority is uniform
        return m_code - o.m_code;
    }
}
