/* Stand-in for the host API (com.esri.arcgis.geometry.Point): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IClone;

public class Point implements IPoint, IClone {

    public Point() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.<init>");
    }

    public double getX() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.getX");
    }

    public double getY() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.getY");
    }

    public void setX(double x) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.setX");
    }

    public void setY(double y) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.setY");
    }

    public int getGeometryType() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.getGeometryType");
    }

    public boolean isEmpty() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.isEmpty");
    }

    public void project(ISpatialReference sr) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.project");
    }

    public ISpatialReference getSpatialReference() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.getSpatialReference");
    }

    public void setSpatialReferenceByRef(ISpatialReference sr) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.setSpatialReferenceByRef");
    }

    public IClone esri_clone() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Point.esri_clone");
    }

}
