/* Stand-in for the host API (com.esri.arcgis.interop.RemoteObjRef): only the members this project calls. */
package com.esri.arcgis.interop;

public interface RemoteObjRef {

    Dispatch getJintegraDispatch();

    void release();

}
