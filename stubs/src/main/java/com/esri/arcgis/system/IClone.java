/* Stand-in for the host API (com.esri.arcgis.system.IClone): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IClone {

    IClone esri_clone() throws java.io.IOException, AutomationException;

}
