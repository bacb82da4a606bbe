/* Stand-in for the host API (com.esri.arcgis.carto.IStandaloneTableCollection): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface IStandaloneTableCollection {

    void addStandaloneTable(IStandaloneTable t) throws java.io.IOException, AutomationException;

    IStandaloneTable getStandaloneTable(int i) throws java.io.IOException, AutomationException;

    int getStandaloneTableCount() throws java.io.IOException, AutomationException;

}
