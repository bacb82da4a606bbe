/* Stand-in for the host API (com.esri.arcgis.geodatabase.MemoryRelationshipClassFactory): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class MemoryRelationshipClassFactory {

    public MemoryRelationshipClassFactory() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MemoryRelationshipClassFactory.<init>");
    }

    public IRelationshipClass open(String name, IObjectClass origin, String originKey, IObjectClass destination, String destKey, String forwardLabel, String backwardLabel, int cardinality) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MemoryRelationshipClassFactory.open");
    }

}
