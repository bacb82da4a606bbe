/* Stand-in for the host API (com.esri.arcgis.interop.AutomationException): the error a host call reports. */
package com.esri.arcgis.interop;

public class AutomationException extends java.io.IOException {

    public AutomationException(Throwable cause) {
        super(cause);
    }
}
