/* Stand-in for the host API (com.esri.arcgis.catalog.IEnumGxObject): only the members this project calls. */
package com.esri.arcgis.catalog;

import com.esri.arcgis.interop.AutomationException;

public interface IEnumGxObject {

    IGxObject next() throws java.io.IOException, AutomationException;

    void reset() throws java.io.IOException, AutomationException;

}
