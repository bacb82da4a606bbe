/* Stand-in for the host API (com.esri.arcgis.interop.AutomationException): only the members this project calls. */
package com.esri.arcgis.interop;

public class AutomationException extends java.io.IOException {

    public AutomationException(Throwable cause) {
        throw new UnsupportedOperationException("AutomationException.<init>");
    }

}
