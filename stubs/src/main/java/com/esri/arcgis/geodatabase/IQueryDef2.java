/* Stand-in for the host API (com.esri.arcgis.geodatabase.IQueryDef2): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IQueryDef2 extends IQueryDef {

    void setTables(String s) throws java.io.IOException, AutomationException;

    void setSubFields(String s) throws java.io.IOException, AutomationException;

    void setWhereClause(String s) throws java.io.IOException, AutomationException;

    void setPostfixClause(String s) throws java.io.IOException, AutomationException;

}
