/* Stand-in for the host API (com.esri.arcgis.geodatabase.IQueryFilterDefinition): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IQueryFilterDefinition {

    void setPostfixClause(String s) throws java.io.IOException, AutomationException;

}
