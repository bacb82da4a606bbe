/*
 * Reads the SpatialObjectTypeInfo table of a geodatabase workspace into plain row objects. The
 * constructor hands the table name and its four column names to the shared workspace-table base
 * class. getAllRows runs one unfiltered query through that base class and passes the private
 * converter along with it. The converter turns each column-name-to-value map into a
 * SpatialObjectTypeRow, whose getFeatureType joins the prefix and type with a colon.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;

import java.util.Map;

public class SpatialObjectTypeInfoTable extends AbstractWorkspaceTable {

    //table name
    public static final String SPATIALOBJECTTYPE_INFO_TABLE = "SpatialObjectTypeInfo";
    //columns
    private static final String SPATIALOBJECTTYPE_INFO_COL_OBJECTID = "OBJECTID";
    private static final String SPATIALOBJECTTYPE_INFO_COL_DATA_ELEMENT = "DATA_ELEMENT";
    private static final String SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX = "SPATIAL_OBJECT_TYPE_PREFIX";
    private static final String SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE = "SPATIAL_OBJECT_TYPE";

    //table column clause
    private static final String SPATIALOBJECTTYPE_INFO_ALL_COLS = SPATIALOBJECTTYPE_INFO_COL_OBJECTID + ","
            + SPATIALOBJECTTYPE_INFO_COL_DATA_ELEMENT + "," + SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX + ","
            + SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE;

    //converter
    private RowToSpatialObjectTypeRowConverter m_converter = new RowToSpatialObjectTypeRowConverter();

    public SpatialObjectTypeInfoTable(final boolean inMemoryBackup) {
        super(SPATIALOBJECTTYPE_INFO_TABLE, MessageUtil.parseSeparatedItemsToList(SPATIALOBJECTTYPE_INFO_ALL_COLS, ',', true), inMemoryBackup);
    }

    public Iterable<SpatialObjectTypeRow> getAllRows(final Workspace workspace, final String schemaPrefix) {
        // The condition holds no caller input, so it needs no quoting; it matches every row whose
        // OBJECTID is 0 or more.
        final String where = SPATIALOBJECTTYPE_INFO_COL_OBJECTID + " > -1";
        return executeQuery(workspace, schemaPrefix, where, m_converter);
    }

    private static class RowToSpatialObjectTypeRowConverter implements RowToObjectConverter<SpatialObjectTypeRow> {

        @Override
        public SpatialObjectTypeRow convert(final Map<String, Object> row) {
            final SpatialObjectTypeRow info = new SpatialObjectTypeRow();
            // OBJECTID must arrive as a non-null Integer: it is unboxed into an int setter, so a
            // null value throws NullPointerException and any other type throws ClassCastException.
            info.setObjectID((Integer) row.get(SPATIALOBJECTTYPE_INFO_COL_OBJECTID));
            info.setDataElement((String) row.get(SPATIALOBJECTTYPE_INFO_COL_DATA_ELEMENT));
            info.setSpatialObjectTypePrefix((String) row.get(SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX));
            info.setSpatialObjectType((String) row.get(SPATIALOBJECTTYPE_INFO_COL_SPATIAL_OBJECT_TYPE));
            return info;
        }
    }

    public static class SpatialObjectTypeRow {

        private int m_objectID;
        private String m_dataElement;
        private String m_spatialObjectType;
        private String m_spatialObjectTypePrefix;

        public int getObjectID() {
            return m_objectID;
        }

        public void setObjectID(final int objectID) {
            m_objectID = objectID;
        }

        public String getDataElement() {
            return m_dataElement;
        }

        public void setDataElement(final String dataElement) {
            m_dataElement = dataElement;
        }

        public String getSpatialObjectType() {
            return m_spatialObjectType;
        }

        public void setSpatialObjectType(final String spatialObjectType) {
            m_spatialObjectType = spatialObjectType;
        }

        public String getSpatialObjectTypePrefix() {
            return m_spatialObjectTypePrefix;
        }

        public void setSpatialObjectTypePrefix(final String spatialObjectTypePrefix) {
            m_spatialObjectTypePrefix = spatialObjectTypePrefix;
        }

        /**
         * Fills the {0}:{1} pattern with prefix then type, so prefix p and type T give p:T;
         * SubtypesInfoTable builds its result strings with the same pattern.
         */
        public String getFeatureType() {
            return MessageUtil.formatMessage("{0}:{1}",
                    new Object[]{getSpatialObjectTypePrefix(),
                    getSpatialObjectType()});
        }
    }
}
