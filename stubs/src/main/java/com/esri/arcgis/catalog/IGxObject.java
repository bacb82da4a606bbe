/* Stand-in for the host API (com.esri.arcgis.catalog.IGxObject): only the members this project calls. */
package com.esri.arcgis.catalog;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IName;

public interface IGxObject {

    String getBaseName() throws java.io.IOException, AutomationException;

    String getCategory() throws java.io.IOException, AutomationException;

    String getFullName() throws java.io.IOException, AutomationException;

    String getName() throws java.io.IOException, AutomationException;

    IName getInternalObjectName() throws java.io.IOException, AutomationException;

}
