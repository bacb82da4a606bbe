/* Stand-in for the host API (com.esri.arcgis.geodatabase.MemoryRelationshipClassFactory): makes in-memory relationship classes between two object classes. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class MemoryRelationshipClassFactory {

    public MemoryRelationshipClassFactory() throws java.io.IOException, AutomationException {
    }

    public IRelationshipClass open(String name, IObjectClass origin, String originKey, IObjectClass destination, String destKey, String forwardLabel, String backwardLabel, int cardinality) throws java.io.IOException, AutomationException {
        // The relationship class made here only stores its arguments, while the host's in-memory
        // relationship class also relates rows.
        return new MemoryRelationshipClass(name, origin, originKey, destination, destKey, forwardLabel, backwardLabel, cardinality);
    }

}
