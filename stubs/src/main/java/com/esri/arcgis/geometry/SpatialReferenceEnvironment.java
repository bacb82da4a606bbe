/* Stand-in for the host API (com.esri.arcgis.geometry.SpatialReferenceEnvironment): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.ISet;

public class SpatialReferenceEnvironment {

    public SpatialReferenceEnvironment() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("SpatialReferenceEnvironment.<init>");
    }

    public ISpatialReference createSpatialReference(int factoryCode) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("SpatialReferenceEnvironment.createSpatialReference");
    }

    public ISet createPredefinedGeographicTransformations() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("SpatialReferenceEnvironment.createPredefinedGeographicTransformations");
    }

    public IGeoTransformationDefaults getGeoTransformationDefaults() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("SpatialReferenceEnvironment.getGeoTransformationDefaults");
    }

}
