/* Stand-in for the host API (com.esri.arcgis.carto.ImageDisplay): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public class ImageDisplay implements IImageDisplay {

    public ImageDisplay() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ImageDisplay.<init>");
    }

    public void setDeviceResolution(double dpi) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ImageDisplay.setDeviceResolution");
    }

    public void setHeight(int h) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ImageDisplay.setHeight");
    }

    public void setWidth(int w) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ImageDisplay.setWidth");
    }

}
