/* Stand-in for the host API (com.esri.arcgis.geodatabase.IDataElements): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IDataElements {

    int getCount() throws java.io.IOException, AutomationException;

    IDataElement getElement(int i) throws java.io.IOException, AutomationException;

}
