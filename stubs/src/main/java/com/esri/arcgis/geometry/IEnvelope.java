/* Stand-in for the host API (com.esri.arcgis.geometry.IEnvelope): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;

public interface IEnvelope extends IGeometry {

    double getXMin() throws java.io.IOException, AutomationException;

    double getYMin() throws java.io.IOException, AutomationException;

    double getXMax() throws java.io.IOException, AutomationException;

    double getYMax() throws java.io.IOException, AutomationException;

    void setXMin(double v) throws java.io.IOException, AutomationException;

    void setYMin(double v) throws java.io.IOException, AutomationException;

    void setXMax(double v) throws java.io.IOException, AutomationException;

    void setYMax(double v) throws java.io.IOException, AutomationException;

    double getWidth() throws java.io.IOException, AutomationException;

    double getHeight() throws java.io.IOException, AutomationException;

    IPoint getLowerLeft() throws java.io.IOException, AutomationException;

    IPoint getUpperRight() throws java.io.IOException, AutomationException;

    void putCoords(double xmin, double ymin, double xmax, double ymax) throws java.io.IOException, AutomationException;

}
