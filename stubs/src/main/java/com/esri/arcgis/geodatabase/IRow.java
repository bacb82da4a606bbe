/* Stand-in for the host API (com.esri.arcgis.geodatabase.IRow): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IRow {

    IFields getFields() throws java.io.IOException, AutomationException;

    Object getValue(int index) throws java.io.IOException, AutomationException;

    void setValue(int index, Object value) throws java.io.IOException, AutomationException;

    void store() throws java.io.IOException, AutomationException;

}
