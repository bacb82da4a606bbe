/* Stand-in for the host API (com.esri.arcgis.system.AoInitialize): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class AoInitialize {

    public AoInitialize() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("AoInitialize.<init>");
    }

    public int initialize(int productCode) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("AoInitialize.initialize");
    }

    public int isProductCodeAvailable(int productCode) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("AoInitialize.isProductCodeAvailable");
    }

    public int isExtensionCodeAvailable(int productCode, int extensionCode) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("AoInitialize.isExtensionCodeAvailable");
    }

    public int checkOutExtension(int extensionCode) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("AoInitialize.checkOutExtension");
    }

    public int checkInExtension(int extensionCode) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("AoInitialize.checkInExtension");
    }

}
