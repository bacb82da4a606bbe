/* Stand-in for the host API (com.esri.arcgis.geometry.Point): a point with coordinates and a spatial reference, projected through proj4j. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IClone;

public class Point implements IPoint, IClone {

    private double m_x = Double.NaN;
    private double m_y = Double.NaN;
    private ISpatialReference m_spatialReference;

    /** An empty point (both coordinates NaN). */
    public Point() throws java.io.IOException, AutomationException {
    }

    public double getX() throws java.io.IOException, AutomationException {
        return m_x;
    }

    public double getY() throws java.io.IOException, AutomationException {
        return m_y;
    }

    public void setX(double x) throws java.io.IOException, AutomationException {
        m_x = x;
    }

    public void setY(double y) throws java.io.IOException, AutomationException {
        m_y = y;
    }

    public int getGeometryType() throws java.io.IOException, AutomationException {
        return esriGeometryType.esriGeometryPoint;
    }

    public boolean isEmpty() throws java.io.IOException, AutomationException {
        return Double.isNaN(m_x) || Double.isNaN(m_y);
    }

    /** Moves the coordinates from the current spatial reference into sr (only sr is set when either is unknown). */
    public void project(ISpatialReference sr) throws java.io.IOException, AutomationException {
        if (!isEmpty() && m_spatialReference != null && sr != null) {
            double[] xs = {m_x};
            double[] ys = {m_y};
            SpatialReferenceEnvironment.project(m_spatialReference, sr, xs, ys);
            if (Double.isNaN(xs[0]) || Double.isNaN(ys[0])) {
                throw new AutomationException(new IllegalStateException("point (" + m_x + " " + m_y
                        + ") can't be projected from " + m_spatialReference.getFactoryCode() + " to " + sr.getFactoryCode()));
            }
            m_x = xs[0];
            m_y = ys[0];
        }
        m_spatialReference = sr;
    }

    public ISpatialReference getSpatialReference() throws java.io.IOException, AutomationException {
        return m_spatialReference;
    }

    public void setSpatialReferenceByRef(ISpatialReference sr) throws java.io.IOException, AutomationException {
        m_spatialReference = sr;
    }

    public IClone esri_clone() throws java.io.IOException, AutomationException {
        Point copy = new Point();
        copy.m_x = m_x;
        copy.m_y = m_y;
        copy.m_spatialReference = m_spatialReference;
        return copy;
    }

}
