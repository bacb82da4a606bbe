/* Stand-in for the host API (com.esri.arcgis.geometry.GeoTransformation): a datum transformation between two geographic systems, done by proj4j. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;

public class GeoTransformation implements IGeoTransformation {

    private static final CoordinateTransformFactory FACTORY = new CoordinateTransformFactory();

    private final String m_name;
    private final GeographicCoordinateSystem m_from;
    private final GeographicCoordinateSystem m_to;

    /** Made by SpatialReferenceEnvironment.createPredefinedGeographicTransformations. */
    GeoTransformation(String name, GeographicCoordinateSystem from, GeographicCoordinateSystem to) {
        m_name = name;
        m_from = from;
        m_to = to;
    }

    public String getName() throws java.io.IOException, AutomationException {
        return m_name;
    }

    public void getSpatialReferences(ISpatialReference[] from, ISpatialReference[] to) throws java.io.IOException, AutomationException {
        from[0] = m_from;
        to[0] = m_to;
    }

    /** The proj4j transformation from one datum to the other, forward (from → to) or reverse. */
    CoordinateTransform transform(boolean forward) {
        return forward ? FACTORY.createTransform(m_from.crs(), m_to.crs()) : FACTORY.createTransform(m_to.crs(), m_from.crs());
    }

}
