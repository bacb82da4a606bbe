/* Stand-in for the host API (com.esri.arcgis.carto.IMapTableInfo3Proxy): re-views a host object (a map layer info) as IMapTableInfo3. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public class IMapTableInfo3Proxy implements IMapTableInfo3 {

    private final IMapTableInfo3 m_target;

    public IMapTableInfo3Proxy(Object o) throws java.io.IOException, AutomationException {
        if (!(o instanceof IMapTableInfo3)) {
            throw new AutomationException(new ClassCastException("not a map table info: " + o));
        }
        m_target = (IMapTableInfo3) o;
    }

    public void getDefinitionExpression(String[] out) throws java.io.IOException, AutomationException {
        m_target.getDefinitionExpression(out);
    }

}
