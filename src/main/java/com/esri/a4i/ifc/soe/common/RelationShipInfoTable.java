/*
 * Reads the RelationshipInfo table, where each row links an origin and a destination name with key
 * fields and path labels. Each lookup builds a where clause on ORIGIN and/or DESTINATION and
 * quotes names through LayerInfoTable.escapeQuotes. It hands the clause to the inherited
 * executeQuery with the converter, which maps each fetched row into a RelationShipRow. Unlike
 * LayerInfoTable, the column list here is fixed at seven columns.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;

import java.util.Map;

public class RelationShipInfoTable extends AbstractWorkspaceTable {

    public static final String RELATIONSHIP_INFO_TABLE = "RelationshipInfo";

    // Column names of RelationshipInfo table
    private static final String RELATIONSHIP_INFO_COL_OBJECTID = "OBJECTID";
    private static final String RELATIONSHIP_INFO_COL_ORIGIN = "ORIGIN";
    private static final String RELATIONSHIP_INFO_COL_DESTINATION = "DESTINATION";
    private static final String RELATIONSHIP_INFO_COL_ORIGIN_PKEY = "ORIGIN_PRIMARYKEY";
    private static final String RELATIONSHIP_INFO_COL_DESTINATION_FKEY = "DESTINATION_FOREIGNKEY";
    private static final String RELATIONSHIP_INFO_COL_FORWARD_PATH_LABEL = "FORWARD_PATH_LABEL";
    private static final String RELATIONSHIP_INFO_COL_BACKWARD_PATH_LABEL = "BACKWARD_PATH_LABEL";

    /**
     * The constructor splits this back into a list, and the converter reads every name in it, so
     * adding a column means changing both.
     */
    private static final String RELATIONSHIP_INFO_ALL_COLS =
        RELATIONSHIP_INFO_COL_OBJECTID + ',' +
        RELATIONSHIP_INFO_COL_ORIGIN + ',' +
        RELATIONSHIP_INFO_COL_DESTINATION + ',' +
        RELATIONSHIP_INFO_COL_ORIGIN_PKEY + ',' +
        RELATIONSHIP_INFO_COL_DESTINATION_FKEY + ',' +
        RELATIONSHIP_INFO_COL_FORWARD_PATH_LABEL + ',' +
        RELATIONSHIP_INFO_COL_BACKWARD_PATH_LABEL;

    private RowToRelationShipRowConverter m_converter;

    public RelationShipInfoTable(boolean inMemoryBackUp) {
        super(RELATIONSHIP_INFO_TABLE,
              MessageUtil.parseSeparatedItemsToList(RELATIONSHIP_INFO_ALL_COLS, ',', true), inMemoryBackUp);
        m_converter = new RowToRelationShipRowConverter();
    }

    public Iterable<RelationShipRow> getRelationShipRowsForOrigin(
        Workspace workspace, String schemaPrefix, String fcName) {
        // Exact match on ORIGIN, e.g. fcName Roads gives ORIGIN='Roads'.
        String where = RELATIONSHIP_INFO_COL_ORIGIN + "='" + LayerInfoTable.escapeQuotes(fcName) + "'";
        return this.executeQuery(workspace, schemaPrefix, where, m_converter);
    }

    public Iterable<RelationShipRow> getRelationShipRowsForDestination(
        Workspace workspace, String schemaPrefix, String fcName) {
        String where = RELATIONSHIP_INFO_COL_DESTINATION + "='" + LayerInfoTable.escapeQuotes(fcName) + "'";
        return this.executeQuery(workspace, schemaPrefix, where, m_converter);
    }

    public Iterable<RelationShipRow> getRelationShipRowsForOriginOrDestination(
        Workspace workspace, String schemaPrefix, String fcName) {
        String safeName = LayerInfoTable.escapeQuotes(fcName);
        // Returns rows with the name at either end. A row whose origin and destination are both
        // the name is still one row and comes back once.
        String where = RELATIONSHIP_INFO_COL_ORIGIN + "='" + safeName + "' OR " +
                       RELATIONSHIP_INFO_COL_DESTINATION + "='" + safeName + "'";
        return this.executeQuery(workspace, schemaPrefix, where, m_converter);
    }

    public Iterable<RelationShipRow> getRelationShipRowsForOriginAndDestinationWithSamePrefix(
        Workspace workspace, String schemaPrefix, String fcName, String destinationVerifierPrefix) {
        String safeName = LayerInfoTable.escapeQuotes(fcName);
        String where = RELATIONSHIP_INFO_COL_ORIGIN + "='" + safeName + "'";
        // Without a prefix, only origin matches are returned. With one, AND binds tighter than OR,
        // so the clause reads ORIGIN='x' OR (DESTINATION='x' AND LOWER(ORIGIN) LIKE 'p%'). e.g.
        // fcName Roads with prefix tn also returns rows ending at Roads whose lowercased origin
        // starts with tn. The prefix itself is not lowercased, and % or _ inside it act as LIKE
        // wildcards.
        if (destinationVerifierPrefix != null) {
            where = where + " OR " +
                    RELATIONSHIP_INFO_COL_DESTINATION + "='" + safeName + "' AND LOWER(" +
                    RELATIONSHIP_INFO_COL_ORIGIN + ") LIKE '" + LayerInfoTable.escapeQuotes(destinationVerifierPrefix) + "%'";
        }
        return this.executeQuery(workspace, schemaPrefix, where, m_converter);
    }

    /**
     * Casts each column value by name into the bean. A value of another type throws
     * ClassCastException, and a NULL OBJECTID throws on unboxing into the int setter.
     */
    private static class RowToRelationShipRowConverter implements RowToObjectConverter<RelationShipRow> {
        @Override
        public RelationShipRow convert(Map<String, Object> row) {
            RelationShipRow info = new RelationShipRow();
            info.setObjectID((Integer)row.get(RELATIONSHIP_INFO_COL_OBJECTID));
            info.setOrigin((String)row.get(RELATIONSHIP_INFO_COL_ORIGIN));
            info.setDestination((String)row.get(RELATIONSHIP_INFO_COL_DESTINATION));
            info.setOriginPKey((String)row.get(RELATIONSHIP_INFO_COL_ORIGIN_PKEY));
            info.setDestinationFKey((String)row.get(RELATIONSHIP_INFO_COL_DESTINATION_FKEY));
            info.setForwardPathLabel((String)row.get(RELATIONSHIP_INFO_COL_FORWARD_PATH_LABEL));
            info.setBackwardPathLabel((String)row.get(RELATIONSHIP_INFO_COL_BACKWARD_PATH_LABEL));

            return info;
        }
    }

    /**
     * Plain holder for one relationship row; the converter fills it, and the setters perform no
     * checks.
     */
    public static class RelationShipRow {

        /**
         * Held as int, so it defaults to 0 until setObjectID runs and can never be null.
         */
        private int m_objectID;
        private String m_origin;
        private String m_destination;
        private String m_originPKey;
        private String m_destinationFKey;
        private String m_forwardPathLabel;
        private String m_backwardPathLabel;

        public RelationShipRow() {
            super();
        }

        public int getObjectID() {
            return m_objectID;
        }

        public void setObjectID(int objectID) {
            m_objectID = objectID;
        }

        public String getOrigin() {
            return m_origin;
        }

        public void setOrigin(String origin) {
            m_origin = origin;
        }

        public String getDestination() {
            return m_destination;
        }

        public void setDestination(String destination) {
            m_destination = destination;
        }

        public String getOriginPKey() {
            return m_originPKey;
        }

        public void setOriginPKey(String originPKey) {
            m_originPKey = originPKey;
        }

        public String getDestinationFKey() {
            return m_destinationFKey;
        }

        public void setDestinationFKey(String destinationFKey) {
            m_destinationFKey = destinationFKey;
        }

        public String getForwardPathLabel() {
            return m_forwardPathLabel;
        }

        public void setForwardPathLabel(String forwardPathLabel) {
            m_forwardPathLabel = forwardPathLabel;
        }

        public String getBackwardPathLabel() {
            return m_backwardPathLabel;
        }

        public void setBackwardPathLabel(String backwardPathLabel) {
            m_backwardPathLabel = backwardPathLabel;
        }
    }
}
