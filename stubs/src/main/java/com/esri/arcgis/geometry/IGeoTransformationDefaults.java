/* Stand-in for the host API (com.esri.arcgis.geometry.IGeoTransformationDefaults): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;

public interface IGeoTransformationDefaults {

    void get(ISpatialReference from, ISpatialReference to, int[] direction, IGeoTransformation[] transformation) throws java.io.IOException, AutomationException;

    void set(int direction, IGeoTransformation transformation) throws java.io.IOException, AutomationException;

}
