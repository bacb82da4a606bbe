/* Stand-in for the host API (com.esri.arcgis.server.BaseSOEPropertyPage): a catalog application's property page with the properties the host holds for it. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.PropertySet;

import java.util.Map;

public abstract class BaseSOEPropertyPage {

    private final PropertySet m_serverObjectProperties = new PropertySet();
    private final PropertySet m_extensionProperties = new PropertySet();
    private boolean m_changed;

    public BaseSOEPropertyPage() {
        
    }

    public abstract void apply(java.util.HashMap parentServerProperties, java.util.HashMap extensionProperties) throws java.io.IOException, AutomationException;

    public abstract javax.swing.JFrame initGUI(java.util.HashMap parentServerProperties, java.util.HashMap extensionProperties);

    public abstract String getServerObjectExtensionType();

    public abstract String getServerObjectType();

    /** The properties of the service the page belongs to, as the host holds them. */
    public IPropertySet getServerObjectProperties() throws java.io.IOException, AutomationException {
        return m_serverObjectProperties;
    }

    /** The stored properties of the page's extension, as the host holds them. */
    public IPropertySet getExtensionProperties() throws java.io.IOException, AutomationException {
        return m_extensionProperties;
    }

    /** The page tells the host that a value changed: the host's Apply becomes due. */
    public void pageChanged() throws java.io.IOException, AutomationException {
        m_changed = true;
    }

    /** Not host API: the catalog application's stand-in hands the page the properties it holds before initGUI. */
    public void setHostProperties(Map<?, ?> serverObjectProperties, Map<?, ?> extensionProperties) {
        for (Map.Entry<?, ?> e : serverObjectProperties.entrySet()) {
            m_serverObjectProperties.setProperty(String.valueOf(e.getKey()), e.getValue());
        }
        for (Map.Entry<?, ?> e : extensionProperties.entrySet()) {
            m_extensionProperties.setProperty(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /** Not host API: whether the page reported a change since it was opened. */
    public boolean isPageChanged() {
        return m_changed;
    }

}
