/* Stand-in for the host API (com.esri.arcgis.geodatabase.IField): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public interface IField {

    int getType() throws java.io.IOException, AutomationException;

    String getName() throws java.io.IOException, AutomationException;

}
