/* Stand-in for the host API (com.esri.arcgis.system.EnvironmentManager): the server environment of the map server stand-in. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.HostSettings;

/**
 * Answers getEnvironment only for the one fixed UID, throwing for any other, and builds a new
 * property set on each call from HostSettings.current(): the service name, type MapServer, URLs
 * under the base URL, and admin credentials.
 */
public class EnvironmentManager {

    private static final String SERVER_ENVIRONMENT = "{32d4c328-e473-4615-922c-63c108f55e60}";

    public EnvironmentManager() throws java.io.IOException, AutomationException {
    }

    /** The server environment: the service being served and the URLs of this host, all on this machine. */
    public Object getEnvironment(UID uid) throws java.io.IOException, AutomationException {
        if (!SERVER_ENVIRONMENT.equalsIgnoreCase(String.valueOf(uid.m_value))) {
            throw new AutomationException(new IllegalArgumentException("no environment " + uid.m_value));
        }
        HostSettings settings = HostSettings.current();
        final PropertySet properties = new PropertySet();
        properties.setProperty("CfgName", settings.getServiceName());
        properties.setProperty("CfgType", "MapServer");
        properties.setProperty("RestURL", settings.getBaseURL() + "/rest");
        properties.setProperty("SoapURL", settings.getBaseURL() + "/services");
        properties.setProperty("AdminURL", settings.getBaseURL() + "/admin");
        properties.setProperty("AdminTokenURL", settings.getBaseURL() + "/admin/generateToken");
        properties.setProperty("AdminUser", settings.json().getString("adminUser"));
        properties.setProperty("AdminUserPassword", settings.json().getString("adminUserPassword"));
        return new IServerEnvironment2() {
            public IPropertySet getProperties() {
                return properties;
            }
        };
    }
}
