/* Stand-in for the host API (com.esri.arcgis.server.BaseSOEPropertyPage): only the members this project calls. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IPropertySet;

public abstract class BaseSOEPropertyPage {

    public BaseSOEPropertyPage() {
        
    }

    public abstract void apply(java.util.HashMap parentServerProperties, java.util.HashMap extensionProperties) throws java.io.IOException, AutomationException;

    public abstract javax.swing.JFrame initGUI(java.util.HashMap parentServerProperties, java.util.HashMap extensionProperties);

    public abstract String getServerObjectExtensionType();

    public abstract String getServerObjectType();

    public IPropertySet getServerObjectProperties() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("BaseSOEPropertyPage.getServerObjectProperties");
    }

    public IPropertySet getExtensionProperties() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("BaseSOEPropertyPage.getExtensionProperties");
    }

    public void pageChanged() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("BaseSOEPropertyPage.pageChanged");
    }

}
