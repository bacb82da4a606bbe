/* Stand-in for the host API (com.esri.arcgis.server.IServerObjectExtension): only the members this project calls. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

public interface IServerObjectExtension {

    void init(IServerObjectHelper soh) throws java.io.IOException, AutomationException;

    void shutdown() throws java.io.IOException, AutomationException;

}
