/* Stand-in for the host API (com.esri.arcgis.geometry.GeographicCoordinateSystem): a geographic system by EPSG code, backed by proj4j. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import org.locationtech.proj4j.CoordinateReferenceSystem;

public class GeographicCoordinateSystem implements IGeographicCoordinateSystem {

    private final int m_factoryCode;
    private final String m_name;
    private final CoordinateReferenceSystem m_crs;

    /** Made by SpatialReferenceEnvironment.createSpatialReference. */
    GeographicCoordinateSystem(int factoryCode, String name, CoordinateReferenceSystem crs) {
        m_factoryCode = factoryCode;
        m_name = name;
        m_crs = crs;
    }

    public int getFactoryCode() throws java.io.IOException, AutomationException {
        return m_factoryCode;
    }

    public String getName() throws java.io.IOException, AutomationException {
        return m_name;
    }

    /** The proj4j system (x = longitude, y = latitude, degrees). */
    CoordinateReferenceSystem crs() {
        return m_crs;
    }

}
