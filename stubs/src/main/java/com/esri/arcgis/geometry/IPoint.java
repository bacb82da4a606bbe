/* Stand-in for the host API (com.esri.arcgis.geometry.IPoint): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;

public interface IPoint extends IGeometry {

    double getX() throws java.io.IOException, AutomationException;

    double getY() throws java.io.IOException, AutomationException;

    void setX(double x) throws java.io.IOException, AutomationException;

    void setY(double y) throws java.io.IOException, AutomationException;

}
