/* Stand-in for the host API (com.esri.arcgis.version.VersionManager): only the members this project calls. */
package com.esri.arcgis.version;

import com.esri.arcgis.interop.AutomationException;

public class VersionManager {

    /**
     * This always throws here, whereas the real class loads installed ArcGIS runtimes.
     */
    public VersionManager() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("VersionManager.<init>");
    }

    public void getVersions(IEnumVersions[] out) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("VersionManager.getVersions");
    }

    public boolean loadVersion(int productCode, String version) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("VersionManager.loadVersion");
    }

}
