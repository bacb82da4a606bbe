/* Stand-in for the host API (com.esri.arcgis.system.EngineInitializer): there is no engine runtime to load here. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class EngineInitializer {

    public static void initializeEngine() throws java.io.IOException, AutomationException {
    }
}
