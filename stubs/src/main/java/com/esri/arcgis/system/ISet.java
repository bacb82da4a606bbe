/* Stand-in for the host API (com.esri.arcgis.system.ISet): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface ISet {

    Object next() throws java.io.IOException, AutomationException;

}
