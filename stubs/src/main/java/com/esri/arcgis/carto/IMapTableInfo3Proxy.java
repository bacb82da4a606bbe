/* Stand-in for the host API (com.esri.arcgis.carto.IMapTableInfo3Proxy): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public class IMapTableInfo3Proxy implements IMapTableInfo3 {

    public IMapTableInfo3Proxy(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IMapTableInfo3Proxy.<init>");
    }

    public void getDefinitionExpression(String[] out) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IMapTableInfo3Proxy.getDefinitionExpression");
    }

}
