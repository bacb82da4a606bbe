/* Stand-in for the host API (com.esri.arcgis.interop.MemberDesc): only the members this project calls. */
package com.esri.arcgis.interop;

public class MemberDesc {

    public MemberDesc(String name, Class<?>[] paramTypes, Param[] params) {
        throw new UnsupportedOperationException("MemberDesc.<init>");
    }

}
