/* Stand-in for the host API (com.esri.arcgis.version.IEnumVersions): only the members this project calls. */
package com.esri.arcgis.version;

import com.esri.arcgis.interop.AutomationException;

public interface IEnumVersions {

    void next(int[] productCode, String[] version, String[] path) throws java.io.IOException, AutomationException;

}
