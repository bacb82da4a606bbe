/* Stand-in for the host API (com.esri.arcgis.interop.MemberDesc): one member of a COM interface. */
package com.esri.arcgis.interop;

public class MemberDesc {

    final String m_name;
    final Class<?>[] m_paramTypes;

    public MemberDesc(String name, Class<?>[] paramTypes, Param[] params) {
        m_name = name;
        m_paramTypes = paramTypes;
    }
}
