/* Stand-in for the host API (com.esri.arcgis.geodatabasedistributed.IGeoDataServerInit): only the members this project calls. */
package com.esri.arcgis.geodatabasedistributed;

import com.esri.arcgis.interop.AutomationException;

public interface IGeoDataServerInit {

    String getPhysicalOutputDirectory() throws java.io.IOException, AutomationException;

    String getVirtualOutputDirectory() throws java.io.IOException, AutomationException;

}
