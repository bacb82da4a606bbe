/* Stand-in for the host API (com.esri.arcgis.catalogUI.GxDialog): the catalog's open dialog; it chooses the geodatabase a setting names. */
package com.esri.arcgis.catalogUI;

import com.esri.arcgis.catalog.GxDatabase;
import com.esri.arcgis.catalog.IEnumGxObject;
import com.esri.arcgis.catalog.IGxObject;
import com.esri.arcgis.catalog.IGxObjectFilter;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.HostSettings;

/**
 * The stand-in catalog holds one geodatabase: the connection string of the system property
 * {@code standin.gxDatabase}, by default the sample map's geodatabase. Opening chooses it without asking;
 * an empty setting is a cancelled dialog.
 */
public class GxDialog {

    public GxDialog() throws java.io.IOException, AutomationException {
    }

    /** The stand-in catalog holds only a geodatabase, which the workspace filter lets through. */
    public void addFilter(IGxObjectFilter f, boolean def) throws java.io.IOException, AutomationException {
    }

    public boolean doModalOpen(int hWnd, IEnumGxObject[] result) throws java.io.IOException, AutomationException {
        String connection = System.getProperty("standin.gxDatabase", HostSettings.readJSON(
                HostSettings.current().json().getString("map")).getString("connectionString"));
        if (connection.isEmpty()) {
            return false;
        }
        final GxDatabase database = new GxDatabase(connection);
        result[0] = new IEnumGxObject() {
            private boolean m_read;

            public IGxObject next() {
                IGxObject next = m_read ? null : database;
                m_read = true;
                return next;
            }

            public void reset() {
                m_read = false;
            }
        };
        return true;
    }

    /** One geodatabase is chosen at most. */
    public void setAllowMultiSelect(boolean b) throws java.io.IOException, AutomationException {
    }

}
