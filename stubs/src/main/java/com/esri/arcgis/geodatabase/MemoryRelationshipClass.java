/* Stand-in for the host API (com.esri.arcgis.geodatabase.MemoryRelationshipClass): an in-memory relationship class, origin key to destination key. */
package com.esri.arcgis.geodatabase;

public class MemoryRelationshipClass implements IRelationshipClass {

    private final String m_name;
    final IObjectClass m_origin;
    final String m_originKey;
    final IObjectClass m_destination;
    final String m_destinationKey;
    private final String m_forwardLabel;
    private final String m_backwardLabel;
    private final int m_cardinality;

    MemoryRelationshipClass(String name, IObjectClass origin, String originKey, IObjectClass destination, String destinationKey,
            String forwardLabel, String backwardLabel, int cardinality) {
        m_name = name;
        m_origin = origin;
        m_originKey = originKey;
        m_destination = destination;
        m_destinationKey = destinationKey;
        m_forwardLabel = forwardLabel;
        m_backwardLabel = backwardLabel;
        m_cardinality = cardinality;
    }

    /** The name, as the contents view lists it. */
    @Override
    public String toString() {
        return m_name;
    }
}
