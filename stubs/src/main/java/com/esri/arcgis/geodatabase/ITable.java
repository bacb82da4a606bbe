/* Stand-in for the host API (com.esri.arcgis.geodatabase.ITable): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface ITable {

    ICursor ITable_search(IQueryFilter filter, boolean recycling) throws java.io.IOException, AutomationException;

    IFields getFields() throws java.io.IOException, AutomationException;

    String getOIDFieldName() throws java.io.IOException, AutomationException;

    IRow getRow(int oid) throws java.io.IOException, AutomationException;

    int rowCount(IQueryFilter filter) throws java.io.IOException, AutomationException;

}
