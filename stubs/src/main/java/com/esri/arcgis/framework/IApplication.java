/* Stand-in for the host API (com.esri.arcgis.framework.IApplication): only the members this project calls. */
package com.esri.arcgis.framework;

import com.esri.arcgis.interop.AutomationException;

public interface IApplication {

    Object getDocument() throws java.io.IOException, AutomationException;

    int getHWnd() throws java.io.IOException, AutomationException;

}
