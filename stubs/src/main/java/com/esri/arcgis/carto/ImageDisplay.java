/* Stand-in for the host API (com.esri.arcgis.carto.ImageDisplay): the size and resolution of an image. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public class ImageDisplay implements IImageDisplay {

    private double m_dpi = 96;
    private int m_height;
    private int m_width;

    /**
     * The constructor body is empty here, whereas the host API's ImageDisplay constructor creates
     * the underlying host object.
     */
    public ImageDisplay() throws java.io.IOException, AutomationException {
    }

    public void setDeviceResolution(double dpi) throws java.io.IOException, AutomationException {
        m_dpi = dpi;
    }

    public void setHeight(int h) throws java.io.IOException, AutomationException {
        m_height = h;
    }

    public void setWidth(int w) throws java.io.IOException, AutomationException {
        m_width = w;
    }

    public double getDeviceResolution() {
        return m_dpi;
    }

    public int getHeight() {
        return m_height;
    }

    public int getWidth() {
        return m_width;
    }

}
