/* Stand-in for the host API (com.esri.arcgis.geodatabase.IQueryFilter): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IQueryFilter {

    void setSubFields(String s) throws java.io.IOException, AutomationException;

    void setWhereClause(String s) throws java.io.IOException, AutomationException;

}
