/* Stand-in for the host API (com.esri.arcgis.carto.IImageDisplay): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface IImageDisplay {

    void setDeviceResolution(double dpi) throws java.io.IOException, AutomationException;

    void setHeight(int h) throws java.io.IOException, AutomationException;

    void setWidth(int w) throws java.io.IOException, AutomationException;

}
