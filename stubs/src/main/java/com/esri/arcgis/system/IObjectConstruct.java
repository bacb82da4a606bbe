/* Stand-in for the host API (com.esri.arcgis.system.IObjectConstruct): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public interface IObjectConstruct {

    void construct(IPropertySet props) throws java.io.IOException, AutomationException;

}
