/* Stand-in for the host API (com.esri.arcgis.catalogUI.IAGSSOEParameterPage2): only the members this project calls. */
package com.esri.arcgis.catalogUI;

import com.esri.arcgis.interop.AutomationException;

public interface IAGSSOEParameterPage2 {

    void setPageReadOnly(boolean readOnly) throws java.io.IOException, AutomationException;

    void setQualifiedDefaultName(String qname) throws java.io.IOException, AutomationException;

    void setServiceName(String name) throws java.io.IOException, AutomationException;

    void setServiceURL(String url) throws java.io.IOException, AutomationException;

}
