/* Stand-in for the host API (com.esri.arcgis.geometry.Envelope): a rectangle with a spatial reference, projected through proj4j. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IClone;

public class Envelope implements IEnvelope, IClone {

    /** Segments per side when the boundary is projected. */
    private static final int SEGMENTS = 256;

    private double m_xMin = Double.NaN;
    private double m_yMin = Double.NaN;
    private double m_xMax = Double.NaN;
    private double m_yMax = Double.NaN;
    private ISpatialReference m_spatialReference;

    /** An empty envelope (all coordinates NaN). */
    public Envelope() throws java.io.IOException, AutomationException {
    }

    public double getXMin() throws java.io.IOException, AutomationException {
        return m_xMin;
    }

    public double getYMin() throws java.io.IOException, AutomationException {
        return m_yMin;
    }

    public double getXMax() throws java.io.IOException, AutomationException {
        return m_xMax;
    }

    public double getYMax() throws java.io.IOException, AutomationException {
        return m_yMax;
    }

    public void setXMin(double v) throws java.io.IOException, AutomationException {
        m_xMin = v;
    }

    public void setYMin(double v) throws java.io.IOException, AutomationException {
        m_yMin = v;
    }

    public void setXMax(double v) throws java.io.IOException, AutomationException {
        m_xMax = v;
    }

    public void setYMax(double v) throws java.io.IOException, AutomationException {
        m_yMax = v;
    }

    public double getWidth() throws java.io.IOException, AutomationException {
        return isEmpty() ? 0 : m_xMax - m_xMin;
    }

    public double getHeight() throws java.io.IOException, AutomationException {
        return isEmpty() ? 0 : m_yMax - m_yMin;
    }

    public IPoint getLowerLeft() throws java.io.IOException, AutomationException {
        return corner(m_xMin, m_yMin);
    }

    public IPoint getUpperRight() throws java.io.IOException, AutomationException {
        return corner(m_xMax, m_yMax);
    }

    /** Sets all four coordinates; each pair is put in min/max order. */
    public void putCoords(double xmin, double ymin, double xmax, double ymax) throws java.io.IOException, AutomationException {
        m_xMin = Math.min(xmin, xmax);
        m_xMax = Math.max(xmin, xmax);
        m_yMin = Math.min(ymin, ymax);
        m_yMax = Math.max(ymin, ymax);
    }

    public int getGeometryType() throws java.io.IOException, AutomationException {
        return esriGeometryType.esriGeometryEnvelope;
    }

    public boolean isEmpty() throws java.io.IOException, AutomationException {
        return Double.isNaN(m_xMin) || Double.isNaN(m_yMin) || Double.isNaN(m_xMax) || Double.isNaN(m_yMax);
    }

    /** Projects points along the four sides into sr and takes their bounds (only sr is set when either is unknown). */
    public void project(ISpatialReference sr) throws java.io.IOException, AutomationException {
        if (!isEmpty() && m_spatialReference != null && sr != null) {
            int n = 4 * (SEGMENTS + 1);
            double[] xs = new double[n];
            double[] ys = new double[n];
            for (int i = 0; i <= SEGMENTS; i++) {
                double x = m_xMin + (m_xMax - m_xMin) * i / SEGMENTS;
                double y = m_yMin + (m_yMax - m_yMin) * i / SEGMENTS;
                int k = 4 * i;
                xs[k] = x;
                ys[k] = m_yMin;
                xs[k + 1] = x;
                ys[k + 1] = m_yMax;
                xs[k + 2] = m_xMin;
                ys[k + 2] = y;
                xs[k + 3] = m_xMax;
                ys[k + 3] = y;
            }
            SpatialReferenceEnvironment.project(m_spatialReference, sr, xs, ys);
            double xMin = Double.POSITIVE_INFINITY, yMin = Double.POSITIVE_INFINITY;
            double xMax = Double.NEGATIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                if (!Double.isNaN(xs[i]) && !Double.isNaN(ys[i])) {
                    xMin = Math.min(xMin, xs[i]);
                    xMax = Math.max(xMax, xs[i]);
                    yMin = Math.min(yMin, ys[i]);
                    yMax = Math.max(yMax, ys[i]);
                }
            }
            if (xMin > xMax) {
                throw new AutomationException(new IllegalStateException("envelope can't be projected from "
                        + m_spatialReference.getFactoryCode() + " to " + sr.getFactoryCode()));
            }
            putCoords(xMin, yMin, xMax, yMax);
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
        Envelope copy = new Envelope();
        copy.m_xMin = m_xMin;
        copy.m_yMin = m_yMin;
        copy.m_xMax = m_xMax;
        copy.m_yMax = m_yMax;
        copy.m_spatialReference = m_spatialReference;
        return copy;
    }

    private IPoint corner(double x, double y) throws java.io.IOException {
        Point p = new Point();
        p.setX(x);
        p.setY(y);
        p.setSpatialReferenceByRef(m_spatialReference);
        return p;
    }

}
