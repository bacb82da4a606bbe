package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Representation of the SubtypesInfo table in a workspace.
 * This class also provides methods to access the table.
 *
 */
public class SubtypesInfoTable extends AbstractWorkspaceTable {

    public static final String SUBTYPES_INFO_TABLE = "SubtypesInfo";

    private static final String SUBTYPES_INFO_COL_OBJECTID = "OBJECTID";
    private static final String SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX = "SPATIAL_OBJECT_TYPE_PREFIX";
    private static final String SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE = "SPATIAL_OBJECT_TYPE";
    private static final String SUBTYPES_INFO_COL_IS_ABSTRACT = "IS_ABSTRACT";
    private static final String SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX_SUB = "SPATIAL_OBJECT_TYPE_PREFIX_SUB";
    private static final String SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_SUB = "SPATIAL_OBJECT_TYPE_SUB";
    private static final String SUBTYPES_INFO_COL_IS_ABSTRACT_SUB = "IS_ABSTRACT_SUB";

    private static final String SUBTYPES_INFO_ALL_COLS =
            SUBTYPES_INFO_COL_OBJECTID + "," +
            SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX + "," +
            SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE + "," +
            SUBTYPES_INFO_COL_IS_ABSTRACT + "," +
            SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX_SUB + "," +
            SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_SUB + "," +
            SUBTYPES_INFO_COL_IS_ABSTRACT_SUB;

    /**
     * Stateless, so one instance serves every query, including every recursive lookup.
     */
    RowToSubTypesRowConverter m_converter = new RowToSubTypesRowConverter();

    public SubtypesInfoTable(final boolean inMemoryBackup) {
        super(SUBTYPES_INFO_TABLE,
          MessageUtil.parseSeparatedItemsToList(SUBTYPES_INFO_ALL_COLS, ',', true), 
          inMemoryBackup);
    }
    
    /**
     * Returns all non-abstract spatial object types ("prefix:type") in the type hierarchy
     * below the given spatial object type, using table SubtypesInfo.
     * @param workspace GDB to run the query against.
     * @param schemaPrefix The schema prefix used to fully qualify the names.
     * @param spatialObjectTypeParentPrefix The prefix of the parent spatial object type.
     * @param spatialObjectTypeParent The name of the parent spatial object type.
     * @return The feature types found in the hierarchy.
     */
    public Set<String> getAllNonAbstractSpatialObjectTypesInTypeHierarchy(
            final Workspace workspace,
            final String schemaPrefix,
            final String spatialObjectTypeParentPrefix, 
            final String spatialObjectTypeParent) {
        // LinkedHashSet keeps types in depth-first discovery order and holds each one once, even
        // when it is reached through several rows.
        Set<String> featureTypes = new LinkedHashSet<>();        
        // Example: concrete p:A has abstract subtype p:B, and p:B has concrete subtype p:C. The
        // result is p:A, p:C. A parent with no rows in the table gives an empty set.
        findNonAbstractSpatialObjectTypesInHierarchy(workspace, schemaPrefix, spatialObjectTypeParentPrefix, spatialObjectTypeParent, featureTypes);  
        return featureTypes;
    }
    
    /**
     * Depth-first walk that adds results to resultSet. Each call issues one query, so a parent
     * with n subtype rows causes n further queries.
     */
    private void findNonAbstractSpatialObjectTypesInHierarchy(
            final Workspace workspace,
            final String schemaPrefix,
            final String spatialObjectTypeParentPrefix, 
            final String spatialObjectTypeParent,
            final Set<String> resultSet) {
        Iterable<SubTypesRow> rows = this.getSubtypeRowsBySpatialObjectTypeColumns(workspace, schemaPrefix, spatialObjectTypeParentPrefix, spatialObjectTypeParent);        
        for(SubTypesRow row : rows) {
            // The parent is added only when it appears in at least one row, and the rows
            // themselves decide whether it is abstract.
            if(!row.isSpatialObjectTypeIsAbstract()) {
                String featureType = toFeatureTypeString(row.getSpatialObjectTypePrefix(), row.getSpatialObjectType());
                resultSet.add(featureType);    
            }
            // A row with a null or empty subtype contributes only its parent and ends that branch.
            if(row.getSpatialObjectTypeSub() != null && row.getSpatialObjectTypeSub().length() > 0){
                //Store sub type FC if not abstract
                if(!row.isSpatialObjectTypeSubIsAbstract()) {
                    String featureType = toFeatureTypeString(row.getSpatialObjectTypeSubPrefix(), row.getSpatialObjectTypeSub());
                    resultSet.add(featureType);
                }
                //Search nested hierarchy
                findNonAbstractSpatialObjectTypesInHierarchy(
                    workspace, 
                    schemaPrefix, 
                    row.getSpatialObjectTypeSubPrefix(), 
                    row.getSpatialObjectTypeSub(), 
                    resultSet);
            }
        }
    }
    
    /**
     * For example, prefix ab and type Cd give ab:Cd.
     */
    private String toFeatureTypeString(final String spatialObjectTypePrefix, final String spatialObjectType) {
        return MessageUtil.formatMessage("{0}:{1}", spatialObjectTypePrefix, spatialObjectType);
    }
    
    /**
     * Gets the subtype rows by explicitly equals of the spatial object type identifying columns 
     * {@link #SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX} and {@link #SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE}.
     * @param workspace GDB to run the query against.
     * @param schemaPrefix The schema prefix used to fully qualify the names.
     * @param spatialObjectTypeParentPrefix The prefix identifying a unique namespace.
     * @param spatialObjectTypeParent The name of the spatial object type.
     * @return The matching subtype rows.
     */
    private Iterable<SubTypesRow> getSubtypeRowsBySpatialObjectTypeColumns(final Workspace workspace, final String schemaPrefix, final String spatialObjectTypeParentPrefix, final String spatialObjectTypeParent) {
        // Prefix and type name must both match exactly. A type with the same name under another
        // prefix is not returned.
        String where = SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX + "='" + escapeSqlLiteral(spatialObjectTypeParentPrefix) + "'" + " AND " + 
                       SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE + "='" + escapeSqlLiteral(spatialObjectTypeParent) + "'";
        return executeQuery(workspace, schemaPrefix, where, m_converter);
    }
    
    /**
     * Doubles single quotes so the value can be used inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(final String value) {
        // Only single quotes are changed. For example, a'b becomes a''b. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }
    
    private static class RowToSubTypesRowConverter implements RowToObjectConverter<SubTypesRow> {

        @Override
        public SubTypesRow convert(final Map<String, Object> row) {
            SubTypesRow info = new SubTypesRow();
            // OBJECTID is unboxed into an int setter, so the map must hold a non-null Integer for
            // it.
            info.setObjectID((Integer) row.get(SUBTYPES_INFO_COL_OBJECTID));
            info.setSpatialObjectTypePrefix((String) row.get(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX));
            info.setSpatialObjectType((String) row.get(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE));
            // The abstract flags are read as Integer columns, and the cast fails for any other
            // type.
            info.setSpatialObjectTypeIsAbstract(toBool((Integer) row.get(SUBTYPES_INFO_COL_IS_ABSTRACT)));
            info.setSpatialObjectTypeSubPrefix((String) row.get(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX_SUB));
            info.setSpatialObjectTypeSub((String) row.get(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_SUB));
            info.setSpatialObjectTypeSubIsAbstract(toBool((Integer) row.get(SUBTYPES_INFO_COL_IS_ABSTRACT_SUB)));
            return info;
        }

        private boolean toBool(final Integer lookup) {
            // Only a positive value means abstract. A null, zero or negative value means concrete.
            return lookup != null && lookup > 0;
        }
    }
    
    /**
     * Data type representing a row from the SubtypesInfo table.
     * Has getter and setter for all attributes of the SubtypesInfo table.
     */
    public static class SubTypesRow {

        private int m_objectID;
        private String m_spatialObjectTypePrefix;
        private String m_spatialObjectType;
        private boolean m_spatialObjectTypeIsAbstract;
        private String m_spatialObjectTypeSubPrefix;
        private String m_spatialObjectTypeSub;
        private boolean m_spatialObjectTypeSubIsAbstract;

        public int getObjectID() { return m_objectID; }
        public void setObjectID(final int objectID) { m_objectID = objectID; }

        public String getSpatialObjectTypePrefix() { return m_spatialObjectTypePrefix; }
        public void setSpatialObjectTypePrefix(final String spatialObjectTypePrefix) { m_spatialObjectTypePrefix = spatialObjectTypePrefix; }

        public String getSpatialObjectType() { return m_spatialObjectType; }
        public void setSpatialObjectType(final String spatialObjectType) { m_spatialObjectType = spatialObjectType; }

        public boolean isSpatialObjectTypeIsAbstract() { return m_spatialObjectTypeIsAbstract; }
        public void setSpatialObjectTypeIsAbstract(final boolean spatialObjectTypeIsAbstract) { m_spatialObjectTypeIsAbstract = spatialObjectTypeIsAbstract; }

        public String getSpatialObjectTypeSubPrefix() { return m_spatialObjectTypeSubPrefix; }
        public void setSpatialObjectTypeSubPrefix(final String spatialObjectTypeSubPrefix) { m_spatialObjectTypeSubPrefix = spatialObjectTypeSubPrefix; }

        public String getSpatialObjectTypeSub() { return m_spatialObjectTypeSub; }
        public void setSpatialObjectTypeSub(final String spatialObjectTypeSub) {  m_spatialObjectTypeSub = spatialObjectTypeSub; }

        public boolean isSpatialObjectTypeSubIsAbstract() { return m_spatialObjectTypeSubIsAbstract; }
        public void setSpatialObjectTypeSubIsAbstract(final boolean spatialObjectTypeSubIsAbstract) { m_spatialObjectTypeSubIsAbstract = spatialObjectTypeSubIsAbstract; }

    }
}
