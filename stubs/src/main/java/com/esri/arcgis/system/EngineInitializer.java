/* Stand-in for the host API (com.esri.arcgis.system.EngineInitializer): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class EngineInitializer {

    public static void initializeEngine() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("EngineInitializer.initializeEngine");
    }

}
