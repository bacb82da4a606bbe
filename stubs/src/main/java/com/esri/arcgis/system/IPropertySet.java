/* Stand-in for the host API (com.esri.arcgis.system.IPropertySet): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IPropertySet {

    int getCount() throws java.io.IOException, AutomationException;

    Object getProperty(String name) throws java.io.IOException, AutomationException;

    void getAllProperties(Object[] namesOut, Object[] valuesOut) throws java.io.IOException, AutomationException;

}
