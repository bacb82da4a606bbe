/*
 * Walks the parent-to-subtype links stored in the SubtypesInfo table to collect every concrete
 * spatial object type below a given type. The public entry point seeds a LinkedHashSet and starts
 * a recursive search. The search queries the rows whose parent prefix and type match, adds each
 * non-abstract parent and sub type as a prefix:type string, and then repeats the search with each
 * sub type as the new parent. Queries go through the base class's executeQuery with a WHERE clause
 * whose values are quote-escaped. The nested converter maps query results into SubTypesRow objects
 * and turns the integer abstract flags into booleans.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SubtypesInfoTable extends AbstractWorkspaceTable {

    //table name
    public static final String SUBTYPES_INFO_TABLE = "SubtypesInfo";
    //columns
    private static final String SUBTYPES_INFO_COL_OBJECTID = "OBJECTID";
    private static final String SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX = "SPATIAL_OBJECT_TYPE_PREFIX";
    private static final String SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE = "SPATIAL_OBJECT_TYPE";
    private static final String SUBTYPES_INFO_COL_IS_ABSTRACT = "IS_ABSTRACT";
    private static final String SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX_SUB = "SPATIAL_OBJECT_TYPE_PREFIX_SUB";
    private static final String SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_SUB = "SPATIAL_OBJECT_TYPE_SUB";
    private static final String SUBTYPES_INFO_COL_IS_ABSTRACT_SUB = "IS_ABSTRACT_SUB";
    
    //table column clause
    private static final String SUBTYPES_INFO_ALL_COLS =
                 SUBTYPES_INFO_COL_OBJECTID + ","
                 + SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX + ","
                 + SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE + ","
                 + SUBTYPES_INFO_COL_IS_ABSTRACT + ","
                 + SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX_SUB + ","
                 + SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_SUB + ","
                 + SUBTYPES_INFO_COL_IS_ABSTRACT_SUB;

    //converter
    RowToSubTypesRowConverter m_converter = new RowToSubTypesRowConverter();

    public SubtypesInfoTable(final boolean inMemoryBackup) {
        super(SUBTYPES_INFO_TABLE, MessageUtil.parseSeparatedItemsToList(SUBTYPES_INFO_ALL_COLS, ',', true), inMemoryBackup);
    }

    /**
     * Returns prefix:type strings in the order they are first found, with no duplicates. The
     * starting type is included only if it has at least one row and is not abstract. If no row
     * names it as a parent, the set is empty.
     */
    public Set<String> getAllNonAbstractSpatialObjectTypesInTypeHierarchy(final Workspace workspace, final String schemaPrefix, final String spatialObjectTypeParentPrefix, final String spatialObjectTypeParent) {

        final Set<String> featureTypes = new LinkedHashSet<String>();
        findNonAbstractSpatialObjectTypesInHierarchy(workspace, schemaPrefix, spatialObjectTypeParentPrefix, spatialObjectTypeParent, featureTypes);
        return featureTypes;
    }

    /**
     * Fills resultSet depth-first with one query per visited type. Recursion ends only where a row
     * has no sub type, so the table's links must not lead from a type back to itself. Example: A
     * has rows to non-abstract B and abstract C, B has no rows, and C links to non-abstract D. The
     * result is p:A, p:B, p:D, with p:C left out.
     */
    private void findNonAbstractSpatialObjectTypesInHierarchy(final Workspace workspace,
            final String schemaPrefix,
            final String spatialObjectTypeParentPrefix,
            final String spatialObjectTypeParent,
            final Set<String> resultSet) {

        final Iterable<SubTypesRow> rows = getSubtypeRowsBySpatialObjectTypeColumns(workspace, schemaPrefix, spatialObjectTypeParentPrefix, spatialObjectTypeParent);

        for (SubTypesRow row : rows) {

            // Every row for the same parent repeats that parent's flag, so the parent is offered
            // once per row; the set keeps only the first copy.
            if (!row.isSpatialObjectTypeIsAbstract()) {

                final String featureType = toFeatureTypeString(row.getSpatialObjectTypePrefix(), row.getSpatialObjectType());
                resultSet.add(featureType);
            }

            // recurse down hierarchy.

            if (row.getSpatialObjectTypeSub() != null && row.getSpatialObjectTypeSub().length() > 0) {

                if (!row.isSpatialObjectTypeSubIsAbstract()) {

                    final String featureType = toFeatureTypeString(row.getSpatialObjectTypeSubPrefix(), row.getSpatialObjectTypeSub());
                    resultSet.add(featureType);
                }

                // The search descends even when the sub type is abstract, so concrete types that
                // sit below abstract ones are still found.
                findNonAbstractSpatialObjectTypesInHierarchy(workspace, schemaPrefix, row.getSpatialObjectTypeSubPrefix(), row.getSpatialObjectTypeSub(), resultSet);

            }

        }

    }

    private String toFeatureTypeString(final String spatialObjectTypePrefix, final String spatialObjectType) {
        return MessageUtil.formatMessage("{0}:{1}", new Object[]{spatialObjectTypePrefix, spatialObjectType});
    }

    private Iterable<SubTypesRow> getSubtypeRowsBySpatialObjectTypeColumns(final Workspace workspace, final String schemaPrefix, final String spatialObjectTypeParentPrefix, final String spatialObjectTypeParent) {

        // For prefix p and type O'X the clause becomes SPATIAL_OBJECT_TYPE_PREFIX='p' AND
        // SPATIAL_OBJECT_TYPE='O''X'. A null value is appended by StringBuilder as the text null
        // inside the quotes.
        final String where = new StringBuilder().append(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX)
                .append("='").append(escapeSqlLiteral(spatialObjectTypeParentPrefix)).append("'")
                .append(" AND ")
                .append(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE)
                .append("='").append(escapeSqlLiteral(spatialObjectTypeParent)).append("'")
                .toString();
        return executeQuery(workspace, schemaPrefix, where, m_converter);

    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(final String value) {
        // A null value passes through unchanged, so the caller decides how to write it.
        return value == null ? null : value.replace("'", "''");
    }

    private static class RowToSubTypesRowConverter implements RowToObjectConverter<SubTypesRow> {

        @Override
        public SubTypesRow convert(final Map<String, Object> row) {
            final SubTypesRow info = new SubTypesRow();
            // OBJECTID must be a non-null Integer because it is unboxed into an int; both abstract
            // columns are read as Integer, and toBool handles a null.
            info.setObjectID((Integer) row.get(SUBTYPES_INFO_COL_OBJECTID));
            info.setSpatialObjectTypePrefix((String) row.get(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX));
            info.setSpatialObjectType((String) row.get(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE));
            info.setSpatialObjectTypeIsAbstract(toBool((Integer) row.get(SUBTYPES_INFO_COL_IS_ABSTRACT)));
            info.setSpatialObjectTypeSubPrefix((String) row.get(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX_SUB));
            info.setSpatialObjectTypeSub((String) row.get(SUBTYPES_INFO_COL_SPATIAL_OBJECT_TYPE_SUB));
            info.setSpatialObjectTypeSubIsAbstract(toBool((Integer) row.get(SUBTYPES_INFO_COL_IS_ABSTRACT_SUB)));
            return info;
        }

        /**
         * Only a positive value counts as abstract; null, 0 and negative values all give false.
         */
        private boolean toBool(final Integer lookup){
            return lookup != null && lookup > 0;
        }
        

    }

    /**
     * One parent-to-sub link, holding both types' prefixes and names and a separate abstract flag
     * for each side.
     */
    public static class SubTypesRow {

        private int m_objectID;
        private String m_spatialObjectTypePrefix;
        private String m_spatialObjectType;
        private boolean m_spatialObjectTypeIsAbstract;      
        private String m_spatialObjectTypeSubPrefix;
        private String m_spatialObjectTypeSub;
        private boolean m_spatialObjectTypeSubIsAbstract;

        public int getObjectID() {
            return m_objectID;
        }

        public void setObjectID(final int objectID) {
            m_objectID = objectID;
        }

        public String getSpatialObjectTypePrefix() {
            return m_spatialObjectTypePrefix;
        }

        public void setSpatialObjectTypePrefix(final String spatialObjectTypePrefix) {
            m_spatialObjectTypePrefix = spatialObjectTypePrefix;
        }

        public String getSpatialObjectType() {
            return m_spatialObjectType;
        }

        public void setSpatialObjectType(final String spatialObjectType) {
            m_spatialObjectType = spatialObjectType;
        }

        public boolean isSpatialObjectTypeIsAbstract() {
            return m_spatialObjectTypeIsAbstract;
        }

        public void setSpatialObjectTypeIsAbstract(final boolean spatialObjectTypeIsAbstract) {
            m_spatialObjectTypeIsAbstract = spatialObjectTypeIsAbstract;
        }

        public String getSpatialObjectTypeSubPrefix() {
            return m_spatialObjectTypeSubPrefix;
        }

        public void setSpatialObjectTypeSubPrefix(final String spatialObjectTypeSubPrefix) {
            m_spatialObjectTypeSubPrefix = spatialObjectTypeSubPrefix;
        }
        
        public String getSpatialObjectTypeSub() {
            return m_spatialObjectTypeSub;
        }

        public void setSpatialObjectTypeSub(final String spatialObjectTypeSub) {
            m_spatialObjectTypeSub = spatialObjectTypeSub;
        }

        public boolean isSpatialObjectTypeSubIsAbstract() {
            return m_spatialObjectTypeSubIsAbstract;
        }

        public void setSpatialObjectTypeSubIsAbstract(final boolean spatialObjectTypeSubIsAbstract) {
            m_spatialObjectTypeSubIsAbstract = spatialObjectTypeSubIsAbstract;
        }
        
    }
}
