/*
 * Reads the SpatialObjectTypeInfo table of a workspace and turns each result row into a
 * SpatialObjectTypeRow. The constructor hands the table name, the column list and the in-memory
 * backup flag to AbstractWorkspaceTable, whose executeQuery runs a where clause and passes each
 * row map to the shared converter. getAllRows is the only query here, and a row's getFeatureType
 * joins its prefix and type into one "prefix:type" name.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;

import java.util.Map;

/**
 * Representation of the SpatialObjectTypeInfo table in a workspace.
 * This class also provides methods to access the table.
 *
 */
public class SpatialObjectTypeInfoTable extends AbstractWorkspaceTable {

    public static final String SPATIALOBJECTTYPE_INFO_TABLE = "SpatialObjectTypeInfo";

    private static final String SPATIALOBJECTTYPE_INFO_COL_OBJECTID = "OBJECTID";
    private static final String SPATIALOBJECTTYPE_INFO_COL_DATA_ELEMENT = "DATA_ELEMENT";
    private static final String SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX = "SPATIAL_OBJECT_TYPE_PREFIX";
    private static final String SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE = "SPATIAL_OBJECT_TYPE";
    private static final String SPATIALOBJECTTYPE_INFO_COL_GDBTEMPLATE_NAME = "GDBTEMPLATE_NAME";

    /**
     * The constructor splits this comma-joined string back into the column list, and convert reads
     * values by the same constants, so a column added here also needs a setter call in convert.
     */
    private static final String SPATIALOBJECTTYPE_INFO_ALL_COLS =
            SPATIALOBJECTTYPE_INFO_COL_OBJECTID + "," +
            SPATIALOBJECTTYPE_INFO_COL_DATA_ELEMENT + "," +
            SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX + "," +
            SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE + "," +
            SPATIALOBJECTTYPE_INFO_COL_GDBTEMPLATE_NAME;

    /**
     * The converter keeps no state, so this one instance is reused for every query of the table.
     */
    private RowToSpatialObjectTypeRowConverter m_converter = new RowToSpatialObjectTypeRowConverter();

    public SpatialObjectTypeInfoTable(final boolean inMemoryBackup) {
        super(SPATIALOBJECTTYPE_INFO_TABLE,
          MessageUtil.parseSeparatedItemsToList(SPATIALOBJECTTYPE_INFO_ALL_COLS, ',', true), 
          inMemoryBackup);
    }
    
    /**
     * Gets all rows of the table.
     * @param workspace GDB to run the query against.
     * @param schemaPrefix The schema prefix used to fully qualify the names.
     * @return All spatial object type rows.
     */
    public Iterable<SpatialObjectTypeRow> getAllRows(final Workspace workspace, final String schemaPrefix) {
        // OBJECTID values in a geodatabase are positive, so this filter matches every row and lets
        // getAllRows reuse the where-based executeQuery path.
        String where = SPATIALOBJECTTYPE_INFO_COL_OBJECTID + " > -1";
        return executeQuery(workspace, schemaPrefix, where, m_converter);
    }
    
    private static class RowToSpatialObjectTypeRowConverter implements RowToObjectConverter<SpatialObjectTypeRow> {

        @Override
        public SpatialObjectTypeRow convert(final Map<String, Object> row) {
            SpatialObjectTypeRow info = new SpatialObjectTypeRow();
            // The Integer is unboxed into setObjectID's int parameter, so a null OBJECTID would
            // throw NullPointerException here.
            info.setObjectID((Integer) row.get(SPATIALOBJECTTYPE_INFO_COL_OBJECTID));
            info.setDataElement((String) row.get(SPATIALOBJECTTYPE_INFO_COL_DATA_ELEMENT));
            // Each value is cast straight to String, so the prefix and type columns must hold
            // text, or the cast throws ClassCastException.
            info.setSpatialObjectTypePrefix((String) row.get(SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX));
            info.setSpatialObjectType((String) row.get(SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE));
            info.setGdbTemplateName((String) row.get(SPATIALOBJECTTYPE_INFO_COL_GDBTEMPLATE_NAME));
            return info;
        }
    }
    
    /**
     * Data type representing a row from the SpatialObjectTypeInfo table.
     * Has getter and setter for all attributes of the SpatialObjectTypeInfo table.
     */
    public static class SpatialObjectTypeRow {

        private int m_objectID;
        private String m_dataElement;
        private String m_spatialObjectType;
        private String m_spatialObjectTypePrefix;
        private String m_gdbTemplateName;

        public int getObjectID() { return m_objectID; }
        public void setObjectID(final int objectID) { m_objectID = objectID; }

        public String getGdbTemplateName() { return m_gdbTemplateName; }
        public void setGdbTemplateName(final String gdbTemplateName) { m_gdbTemplateName = gdbTemplateName; }

        public String getDataElement() { return m_dataElement; }
        public void setDataElement(final String dataElement) { m_dataElement = dataElement; }

        public String getSpatialObjectType() { return m_spatialObjectType; }
        public void setSpatialObjectType(final String spatialObjectType) { m_spatialObjectType = spatialObjectType; }

        public String getSpatialObjectTypePrefix() { return m_spatialObjectTypePrefix; }
        public void setSpatialObjectTypePrefix(final String spatialObjectTypePrefix) { m_spatialObjectTypePrefix = spatialObjectTypePrefix; }
        
        /**
         * Builds the qualified name from the pattern "{0}:{1}"; for example, prefix "au" and type
         * "AdministrativeUnit" give "au:AdministrativeUnit", the same form SubtypesInfoTable
         * builds for its hierarchy results.
         */
        public String getFeatureType() {
            return MessageUtil.formatMessage("{0}:{1}", 
                getSpatialObjectTypePrefix(), 
                getSpatialObjectType());
        }
    }
}
