/* Stand-in for the host API (com.esri.arcgis.system.AoInitialize): the licence server's stand-in; it refuses every product and extension. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class AoInitialize {

    /** The status the licence server gives for a product or extension that is not licensed here. */
    private static final int NOT_LICENSED = 20;

    public AoInitialize() throws java.io.IOException, AutomationException {
    }

    public int initialize(int productCode) throws java.io.IOException, AutomationException {
        return NOT_LICENSED;
    }

    public int isProductCodeAvailable(int productCode) throws java.io.IOException, AutomationException {
        return NOT_LICENSED;
    }

    public int isExtensionCodeAvailable(int productCode, int extensionCode) throws java.io.IOException, AutomationException {
        return NOT_LICENSED;
    }

    public int checkOutExtension(int extensionCode) throws java.io.IOException, AutomationException {
        return NOT_LICENSED;
    }

    public int checkInExtension(int extensionCode) throws java.io.IOException, AutomationException {
        return NOT_LICENSED;
    }
}
