/* Stand-in for the host API (com.esri.arcgis.geometry.Envelope): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IClone;

public class Envelope implements IEnvelope, IClone {

    public Envelope() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.<init>");
    }

    public double getXMin() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getXMin");
    }

    public double getYMin() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getYMin");
    }

    public double getXMax() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getXMax");
    }

    public double getYMax() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getYMax");
    }

    public void setXMin(double v) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.setXMin");
    }

    public void setYMin(double v) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.setYMin");
    }

    public void setXMax(double v) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.setXMax");
    }

    public void setYMax(double v) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.setYMax");
    }

    public double getWidth() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getWidth");
    }

    public double getHeight() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getHeight");
    }

    public IPoint getLowerLeft() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getLowerLeft");
    }

    public IPoint getUpperRight() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getUpperRight");
    }

    public void putCoords(double xmin, double ymin, double xmax, double ymax) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.putCoords");
    }

    public int getGeometryType() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getGeometryType");
    }

    public boolean isEmpty() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.isEmpty");
    }

    public void project(ISpatialReference sr) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.project");
    }

    public ISpatialReference getSpatialReference() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.getSpatialReference");
    }

    public void setSpatialReferenceByRef(ISpatialReference sr) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.setSpatialReferenceByRef");
    }

    public IClone esri_clone() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Envelope.esri_clone");
    }

}
