/* Stand-in for the host API (com.esri.arcgis.geodatabase.IFields): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IFields {

    int findField(String name) throws java.io.IOException, AutomationException;

    int getFieldCount() throws java.io.IOException, AutomationException;

    IField getField(int index) throws java.io.IOException, AutomationException;

}
