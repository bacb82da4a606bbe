/* Stand-in for the host API (com.esri.arcgis.interop.Dispatch): only the members this project calls. */
package com.esri.arcgis.interop;

public class Dispatch {

    public Dispatch() {
        
    }

    public Dispatch(Object obj, String iid) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Dispatch.<init>");
    }

    public Dispatch(String clsid, String iid, String host, AuthInfo authInfo) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Dispatch.<init>");
    }

    public void addListener(String iidStr, Object theListener, Object theSource) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Dispatch.addListener");
    }

    public void removeListener(String iidStr, Object theListener) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Dispatch.removeListener");
    }

    protected void vtblInvoke(String name, int slot, Object[] params) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Dispatch.vtblInvoke");
    }

}
