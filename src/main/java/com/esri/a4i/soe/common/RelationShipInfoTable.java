package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;

import java.util.Locale;
import java.util.Map;

/**
 * Representation of the RelationshipInfo table in a workspace.
 * This class also provides methods to access the table.
 *
 */
public class RelationShipInfoTable extends AbstractWorkspaceTable {

    /**
     * The unqualified table name. Queries get the schema prefix separately through executeQuery.
     */
    public static final String RELATIONSHIP_INFO_TABLE = "RelationshipInfo";

    private static final String RELATIONSHIP_INFO_COL_OBJECTID = "OBJECTID";
    private static final String RELATIONSHIP_INFO_COL_ORIGIN = "ORIGIN";
    private static final String RELATIONSHIP_INFO_COL_DESTINATION = "DESTINATION";
    private static final String RELATIONSHIP_INFO_COL_ORIGIN_PKEY = "ORIGIN_PRIMARYKEY";
    private static final String RELATIONSHIP_INFO_COL_DESTINATION_FKEY = "DESTINATION_FOREIGNKEY";
    private static final String RELATIONSHIP_INFO_COL_FORWARD_PATH_LABEL = "FORWARD_PATH_LABEL";
    private static final String RELATIONSHIP_INFO_COL_BACKWARD_PATH_LABEL = "BACKWARD_PATH_LABEL";

    /**
     * Joined with commas so the constructor can split it back into the column list. A new column
     * needs its constant added here and a matching setter call in the converter.
     */
    private static final String RELATIONSHIP_INFO_ALL_COLS =
            RELATIONSHIP_INFO_COL_OBJECTID + "," +
            RELATIONSHIP_INFO_COL_ORIGIN + "," +
            RELATIONSHIP_INFO_COL_DESTINATION + "," +
            RELATIONSHIP_INFO_COL_ORIGIN_PKEY + "," +
            RELATIONSHIP_INFO_COL_DESTINATION_FKEY + "," +
            RELATIONSHIP_INFO_COL_FORWARD_PATH_LABEL + "," +
            RELATIONSHIP_INFO_COL_BACKWARD_PATH_LABEL;

    /**
     * Stateless, so one instance serves every query on this table.
     */
    private RowToRelationShipRowConverter m_converter = new RowToRelationShipRowConverter();

    public RelationShipInfoTable(final boolean inMemoryBackUp) {
        super(RELATIONSHIP_INFO_TABLE,
        MessageUtil.parseSeparatedItemsToList(RELATIONSHIP_INFO_ALL_COLS, ',', true),
        inMemoryBackUp);
    }
    
    /**
     * Gets a list of zero, one or more {@link RelationShipRow relationships} for
     * the given origin FC identified by {@link RelationShipRow#getOrigin() origin}.
     * @param workspace GDB to run the query against.
     * @param schemaPrefix The schema name used when fully qualifying the table names.
     * @param fcName The fully qualified name of the origin.
     * @return A list of relationships - See {@link com.esri.a4i.soe.common.RelationShipInfoTable.RelationShipRow}.
     */
    public Iterable<RelationShipRow> getRelationShipRowsForOrigin(final Workspace workspace, final String schemaPrefix, final String fcName) {
        // The name is escaped before it is quoted, so a'b is written as ORIGIN='a''b'.
        String where = RELATIONSHIP_INFO_COL_ORIGIN + "='" + escapeSqlLiteral(fcName) + "'";
        return executeQuery(workspace, schemaPrefix, where, m_converter);
    }
    
    /**
     * Gets a list of zero, one or more {@link RelationShipRow relationships} for
     * the given destination FC identified by {@link RelationShipRow#getDestination() destination}.
     * @param workspace GDB to run the query against.
     * @param schemaPrefix The schema name used when fully qualifying the table names.
     * @param fcName The fully qualified name of the destination.
     * @return A list of relationships - See {@link com.esri.a4i.soe.common.RelationShipInfoTable.RelationShipRow}.
     */
    public Iterable<RelationShipRow> getRelationShipRowsForDestination(final Workspace workspace, final String schemaPrefix, final String fcName) {
        String where = RELATIONSHIP_INFO_COL_DESTINATION + "='" + escapeSqlLiteral(fcName) + "'";
        return executeQuery(workspace, schemaPrefix, where, m_converter);
    }
    
    /**
     * Gets a list of zero, one or more {@link RelationShipRow relationships} for
     * the given origin OR destination FC.
     * FC is identified by {@link RelationShipRow#getOrigin() origin} or {@link  RelationShipRow#getDestination() destination}.
     * @param workspace GDB to run the query against.
     * @param schemaPrefix The schema name used when fully qualifying the table names.
     * @param fcName The fully qualified name of the origin or destination to match.
     * @return A list of relationships - See {@link com.esri.a4i.soe.common.RelationShipInfoTable.RelationShipRow}.
     */
    public Iterable<RelationShipRow> getRelationShipRowsForOriginOrDestination(final Workspace workspace, final String schemaPrefix, final String fcName) {
        // The same escaped name is tested against both columns. A relationship whose origin and
        // destination are both fcName is one row, so it is returned once.
        String where = RELATIONSHIP_INFO_COL_ORIGIN + "='" + escapeSqlLiteral(fcName) + "' OR " + 
                       RELATIONSHIP_INFO_COL_DESTINATION + "='" + escapeSqlLiteral(fcName) + "'";
        return executeQuery(workspace, schemaPrefix, where, m_converter);
    }
    
    /**
     * Gets a list of zero, one or more {@link RelationShipRow relationships} for
     * the given origin OR destination FC.
     * FC is identified by {@link RelationShipRow#getOrigin() origin} or {@link  RelationShipRow#getDestination() destination}.
     * In case of destination a destinationVerifierPrefix additionally is used.
     * @param workspace GDB to run the query against.
     * @param schemaPrefix The schema name used when fully qualifying the table names.
     * @param fcName The fully qualified name of the origin or destination to match.
     * @param destinationVerifierPrefix The prefix for the origin of a relationship listed where the
     * given destination fc is also available as origin.
     * The destination will only match if its prefix equals with this given origin prefix.
     * @return A list of relationships - See {@link com.esri.a4i.soe.common.RelationShipInfoTable.RelationShipRow}.
     */
    public Iterable<RelationShipRow> getRelationShipRowsForOriginAndDestinationWithSamePrefix(
        final Workspace workspace, 
        final String schemaPrefix, 
        final String fcName,
        final String destinationVerifierPrefix) {

        // Origin matches always count. A destination match counts only when the relationship's
        // lowercased origin starts with the lowercased destinationVerifierPrefix. AND binds tighter than OR, so
        // the prefix test limits only the destination branch.
        String where = RELATIONSHIP_INFO_COL_ORIGIN + "='" + escapeSqlLiteral(fcName) + "'";
        // With a null prefix only origin matches are returned, unlike
        // getRelationShipRowsForOriginOrDestination.
        if (destinationVerifierPrefix != null) {
            where += " OR " + 
                    RELATIONSHIP_INFO_COL_DESTINATION + "='" + escapeSqlLiteral(fcName) + "'" + " AND LOWER(" +
                    RELATIONSHIP_INFO_COL_ORIGIN + ") LIKE '" + escapeSqlLiteral(destinationVerifierPrefix.toLowerCase(Locale.ROOT)) + "%'";
        }
        return executeQuery(workspace, schemaPrefix, where, m_converter);
    }
    
    /**
     * Doubles single quotes so the value can be used inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(final String value) {
        // Only single quotes are changed. For example, a'b becomes a''b. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Maps one row, keyed by column name, to a RelationShipRow. A text column missing from the map
     * leaves its field null.
     */
    private static class RowToRelationShipRowConverter implements RowToObjectConverter<RelationShipRow> {

        @Override
        public RelationShipRow convert(final Map<String, Object> row) {
            RelationShipRow info = new RelationShipRow();
            // OBJECTID is unboxed into an int setter, so the map must hold a non-null Integer for
            // it. A missing value throws NullPointerException.
            info.setObjectID((Integer) row.get(RELATIONSHIP_INFO_COL_OBJECTID));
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
     * Data type representing a row from the RelationshipInfo table.
     * Has getter and setter for all attributes of the RelationshipInfo table.
     */
    public static class RelationShipRow {

        private int m_objectID;
        private String m_origin;
        private String m_destination;
        private String m_originPKey;
        private String m_destinationFKey;
        private String m_forwardPathLabel;
        private String m_backwardPathLabel;

        public int getObjectID() { return m_objectID; }
        public void setObjectID(final int objectID) { m_objectID = objectID; }

        public String getOrigin() { return m_origin; }
        public void setOrigin(final String origin) { m_origin = origin; }

        public String getDestination() { return m_destination; }
        public void setDestination(final String destination) { m_destination = destination; }

        public String getOriginPKey() { return m_originPKey; }
        public void setOriginPKey(final String originPKey) { m_originPKey = originPKey; }

        public String getDestinationFKey() { return m_destinationFKey; }
        public void setDestinationFKey(final String destinationFKey) { m_destinationFKey = destinationFKey; }

        public String getForwardPathLabel() { return m_forwardPathLabel; }
        public void setForwardPathLabel(final String forwardPathLabel) { m_forwardPathLabel = forwardPathLabel; }

        public String getBackwardPathLabel() { return m_backwardPathLabel; }
        public void setBackwardPathLabel(final String backwardPathLabel) { m_backwardPathLabel = backwardPathLabel; }

    }
}
