/* Stand-in for the host API (com.esri.arcgis.geometry.ProjectedCoordinateSystem): a projected system by EPSG code, backed by proj4j. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import org.locationtech.proj4j.CoordinateReferenceSystem;

public class ProjectedCoordinateSystem implements IProjectedCoordinateSystem {

    private final int m_factoryCode;
    private final String m_name;
    private final CoordinateReferenceSystem m_crs;
    private final IGeographicCoordinateSystem m_gcs;

    /** Made by SpatialReferenceEnvironment.createSpatialReference. */
    ProjectedCoordinateSystem(int factoryCode, String name, CoordinateReferenceSystem crs, IGeographicCoordinateSystem gcs) {
        m_factoryCode = factoryCode;
        m_name = name;
        m_crs = crs;
        m_gcs = gcs;
    }

    public int getFactoryCode() throws java.io.IOException, AutomationException {
        return m_factoryCode;
    }

    public String getName() throws java.io.IOException, AutomationException {
        return m_name;
    }

    public IGeographicCoordinateSystem getGeographicCoordinateSystem() throws java.io.IOException, AutomationException {
        return m_gcs;
    }

    /** The proj4j system (x = easting, y = northing). */
    CoordinateReferenceSystem crs() {
        return m_crs;
    }

}
