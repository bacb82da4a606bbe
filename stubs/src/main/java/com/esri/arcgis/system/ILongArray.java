/* Stand-in for the host API (com.esri.arcgis.system.ILongArray): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface ILongArray {

    void add(int value) throws java.io.IOException, AutomationException;

    int getCount() throws java.io.IOException, AutomationException;

    int getElement(int index) throws java.io.IOException, AutomationException;

}
