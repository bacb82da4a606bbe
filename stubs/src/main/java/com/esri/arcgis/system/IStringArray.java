/* Stand-in for the host API (com.esri.arcgis.system.IStringArray): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IStringArray {

    int getCount() throws java.io.IOException, AutomationException;

    String getElement(int index) throws java.io.IOException, AutomationException;

}
