/* Stand-in for the host API (com.esri.arcgis.interop.Param): one parameter of a COM interface member. */
package com.esri.arcgis.interop;

public class Param {

    final String m_name;

    public Param(String name, int vt, int flags, int kind, String iid, Class<?> proxyClass, boolean b) {
        m_name = name;
    }
}
