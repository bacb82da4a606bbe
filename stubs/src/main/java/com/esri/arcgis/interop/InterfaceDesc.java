/* Stand-in for the host API (com.esri.arcgis.interop.InterfaceDesc): only the members this project calls. */
package com.esri.arcgis.interop;

public class InterfaceDesc {

    public static void add(boolean b, String iid, Class<?> proxyClass, Object unknown, int firstSlot, MemberDesc[] members) {
        throw new UnsupportedOperationException("InterfaceDesc.add");
    }

}
