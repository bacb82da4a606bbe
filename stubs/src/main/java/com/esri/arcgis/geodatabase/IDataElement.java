/* Stand-in for the host API (com.esri.arcgis.geodatabase.IDataElement): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IDataElement {

    String IDataElement_getName() throws java.io.IOException, AutomationException;

    String IDataElement_getType() throws java.io.IOException, AutomationException;

}
