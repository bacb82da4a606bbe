/* Stand-in for the host API (com.esri.arcgis.geometry.GeoTransformationDefaults, given by getGeoTransformationDefaults()): the transformation project() uses between two geographic systems. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import java.util.HashMap;
import java.util.Map;

public class GeoTransformationDefaults implements IGeoTransformationDefaults {

    /** "fromCode>toCode" of the projection → {transformation, direction (0 = forward, 1 = reverse)}. */
    private final Map<String, Object[]> m_defaults = new HashMap<>();

    GeoTransformationDefaults() {
    }

    /** Gives the default for projecting from → to (transformation[0] stays null when there is none) and its direction. */
    public synchronized void get(ISpatialReference from, ISpatialReference to, int[] direction, IGeoTransformation[] transformation)
            throws java.io.IOException, AutomationException {
        Object[] entry = m_defaults.get(from.getFactoryCode() + ">" + to.getFactoryCode());
        transformation[0] = entry == null ? null : (IGeoTransformation) entry[0];
        if (entry != null) {
            direction[0] = (Integer) entry[1];
        }
    }

    /** Makes transformation the default from its source to its target (direction 0) or the other way (1). */
    public synchronized void set(int direction, IGeoTransformation transformation) throws java.io.IOException, AutomationException {
        ISpatialReference[] from = new ISpatialReference[1];
        ISpatialReference[] to = new ISpatialReference[1];
        transformation.getSpatialReferences(from, to);
        String key = direction == 0
                ? from[0].getFactoryCode() + ">" + to[0].getFactoryCode()
                : to[0].getFactoryCode() + ">" + from[0].getFactoryCode();
        m_defaults.put(key, new Object[] {transformation, direction == 0 ? 0 : 1});
    }

}
