/* Stand-in for the host API (com.esri.arcgis.interop.Param): only the members this project calls. */
package com.esri.arcgis.interop;

public class Param {

    public Param(String name, int vt, int flags, int kind, String iid, Class<?> proxyClass, boolean b) {
        throw new UnsupportedOperationException("Param.<init>");
    }

}
