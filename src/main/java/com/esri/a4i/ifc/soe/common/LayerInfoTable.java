/*
 * Reads rows of the LayerInfo table through the inherited query helpers: each lookup builds a SQL
 * where clause from its arguments and passes it, with a schema or table prefix, to executeQuery.
 * executeQuery hands each fetched row map to the shared converter. The constructor's flag picks
 * the column list given to the base class, either 13 columns or 17 with the visibility, scale and
 * ID columns. The same flag steers the converter, the ID lookup and the parent ordering.
 * Single-row lookups go through getFirstResult, which keeps only the first match.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

/**
 * Access to the LayerInfo table inside an Inspire schema
 *
 * This table describes the layers and feature classes inside one schema.
 */
public class LayerInfoTable extends AbstractWorkspaceTable {

    public static final String LAYER_INFO_TABLE = "LayerInfo";

    // Column names of LayerInfo table
    private static final String LAYER_INFO_COL_OBJECTID = "OBJECTID";
    private static final String LAYER_INFO_COL_THEME = "THEME";
    private static final String LAYER_INFO_COL_FC_NAME = "FC_NAME";
    private static final String LAYER_INFO_COL_APP_SCHEMA = "APP_SCHEMA";
    private static final String LAYER_INFO_COL_IR_VERSION = "IR_VERSION";
    private static final String LAYER_INFO_COL_LAYER_NAME = "LAYER_NAME";
    private static final String LAYER_INFO_COL_LAYER_TITLE = "LAYER_TITLE";
    private static final String LAYER_INFO_COL_DEF_QUERY = "DEF_QUERY";
    private static final String LAYER_INFO_COL_PARENT_ID = "PARENT_ID";

    private static final String LAYER_INFO_COL_SPATIAL_OBJECT_TYPE = "SPATIAL_OBJECT_TYPE";
    private static final String LAYER_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX = "SPATIAL_OBJECT_TYPE_PREFIX";
    private static final String LAYER_INFO_COL_KEYWORDS = "LAYER_KEYWORDS";
    private static final String LAYER_INFO_COL_IS_HIDDEN = "IS_HIDDEN";
    private static final String LAYER_INFO_COL_IS_DEFAULT_VISIBLE_IN_MAP = "IS_VISIBLE";
    private static final String LAYER_INFO_COL_MIN_SCALE = "MIN_SCALE";
    private static final String LAYER_INFO_COL_MAX_SCALE = "MAX_SCALE";

    private static final String LAYER_INFO_COL_ID = "ID";

    /**
     * Comma-joined list of the 13 columns read in both layouts. The constructor splits it back
     * into a list for the base class, and the converter reads each of these names.
     */
    private static String LAYER_INFO_ALL_COLS =
        LAYER_INFO_COL_OBJECTID + ',' +
        LAYER_INFO_COL_THEME + ',' +
        LAYER_INFO_COL_FC_NAME + ',' +
        LAYER_INFO_COL_APP_SCHEMA + ',' +
        LAYER_INFO_COL_IR_VERSION + ',' +
        LAYER_INFO_COL_LAYER_NAME + ',' +
        LAYER_INFO_COL_LAYER_TITLE + ',' +
        LAYER_INFO_COL_SPATIAL_OBJECT_TYPE + ',' +

        LAYER_INFO_COL_DEF_QUERY + ',' +
        LAYER_INFO_COL_PARENT_ID + ',' +
        LAYER_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX + ',' +
        LAYER_INFO_COL_KEYWORDS + ',' +
        LAYER_INFO_COL_IS_HIDDEN;

    /**
     * Adds the 4 columns only the newer layout has, giving 17. The converter reads these 4 only
     * when layerInfoHasNewIdField is set, so this list and that flag must stay in step.
     */
    private static String LAYER_INFO_ALL_COLS_WITH_ID = LAYER_INFO_ALL_COLS + ',' +
        LAYER_INFO_COL_IS_DEFAULT_VISIBLE_IN_MAP + ',' +
        LAYER_INFO_COL_MIN_SCALE + ',' +
        LAYER_INFO_COL_MAX_SCALE + ',' +
        LAYER_INFO_COL_ID;

    /**
     * Set once in the constructor and shared with the converter. It selects the column list, the
     * key column for getLayerInfoRowById and whether child rows come back ordered by ID.
     */
    private boolean layerInfoHasNewIdField = false;
    private RowToLayerInfoConverter m_converter;

    public LayerInfoTable(boolean layerInfoHasNewIdField, boolean inMemoryBackup) {
        super(LAYER_INFO_TABLE,
              MessageUtil.parseSeparatedItemsToList(
                      layerInfoHasNewIdField ?
                              LAYER_INFO_ALL_COLS_WITH_ID : LAYER_INFO_ALL_COLS,
                  ',',
                  true),
            inMemoryBackup);
        this.layerInfoHasNewIdField = layerInfoHasNewIdField;
        m_converter = new RowToLayerInfoConverter(layerInfoHasNewIdField);
    }

    public Iterable<LayerInfoRow> getLayerInfoRowsByFCName(
        Workspace workspace,
        String schemaPrefix,
        String featureClassName) {
        // Exact match on FC_NAME with quotes doubled, e.g. O'Hare gives FC_NAME='O''Hare'.
        return executeQuery(workspace, schemaPrefix, LAYER_INFO_COL_FC_NAME + "='"
                                                     + escapeQuotes(featureClassName) + "'", m_converter);
    }

    public Iterable<LayerInfoRow> getLayerInfoRowsByFCName(
        Workspace workspace, String tablePrefix) {

        // Keeps only rows that name a feature class; both NULL and the '-' value count as having
        // none.
        String where = "NOT (" + LAYER_INFO_COL_FC_NAME + " IS NULL OR " +
                       LAYER_INFO_COL_FC_NAME + " = '-')";
        return executeQuery(workspace, tablePrefix, where, m_converter);
    }

    public LayerInfoRow getLayerInfoRowByFCAndDefExp(
        Workspace workspace,
        String schemaPrefix,
        String featureClassName,
        String definitionExpression) {
        StringBuilder where = new StringBuilder();
        where.append(LAYER_INFO_COL_FC_NAME)
            .append("='")
            .append(escapeQuotes(featureClassName))
            .append("'");

        // A null, empty or blank expression counts as no definition query. It then matches rows
        // whose DEF_QUERY is '-' or NULL.
        if (null != definitionExpression && definitionExpression.trim().length() > 0) {
            where.append(" AND ");
            where.append(LAYER_INFO_COL_DEF_QUERY);
            where.append("='");
            where.append(makeSqlsafe(WorkspaceAnalyzer.dequalifyDefinitionQuery(definitionExpression, schemaPrefix)));
            where.append("'");
        } else {
            where.append(" AND (");
            where.append(LAYER_INFO_COL_DEF_QUERY)
                .append(" = '-'");
            where.append(" OR ");
            where.append(LAYER_INFO_COL_DEF_QUERY)
                .append(" is NULL");
            where.append(")");
        }

        Iterator<LayerInfoRow> result = executeQuery(workspace, schemaPrefix, where.toString(), m_converter).iterator();

        return getFirstResult(result);
    }

    /**
     * Unlike escapeQuotes, this also turns each double quote into two single quotes, and it calls
     * replaceAll on the argument directly.
     */
    static String makeSqlsafe(String sql) {
        return sql.replaceAll("\"|'", "''"); // replace " or ' by ''
    }

    /**
     * Doubles single quotes so the value can be placed inside a SQL string literal.
     */
    static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public LayerInfoRow getLayerInfoRowBySpatialObjectType(
        Workspace workspace,
        String schemaPrefix,
        String spatialObjectTypePrefix,
        String spatialObjectTypeName) {
        // MessageFormat reads the doubled quotes in the pattern as single literal quotes, giving
        // SPATIAL_OBJECT_TYPE_PREFIX='value'. The argument is inserted verbatim, so quotes doubled
        // by escapeQuotes survive.
        String where = MessageFormat.format("{0}=''{1}''",
                                            new Object[]{LAYER_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX,
                                                         escapeQuotes(spatialObjectTypePrefix)
                                            });

        Iterator<LayerInfoRow> result = executeQuery(workspace, schemaPrefix, where, m_converter).iterator();
        return getFirstResult(result);

    }

    public LayerInfoRow getLayerInfoRowById(
        Workspace workspace,
        String schemaPrefix,
        int id) {

        // The newer layout is keyed on ID, the older on OBJECTID, e.g. id 7 gives ID=7 or
        // OBJECTID=7.
        String where = (layerInfoHasNewIdField ? LAYER_INFO_COL_ID : LAYER_INFO_COL_OBJECTID) + "=" + String.valueOf(id);

        Iterator<LayerInfoRow> result = executeQuery(workspace, schemaPrefix, where, m_converter).iterator();
        return getFirstResult(result);
    }

    public Iterable<LayerInfoRow> getLayerInfoRowsByParentId(
        Workspace workspace, String schemaPrefix, int parentId) {

        String where = LAYER_INFO_COL_PARENT_ID + " = " + parentId;
        // The ORDER BY is appended to the where text itself, so children are sorted only in the
        // newer layout. Otherwise row order is whatever the query yields.
        if (layerInfoHasNewIdField) {
            where += " ORDER BY " + LAYER_INFO_COL_ID;
        }
        return executeQuery(workspace, schemaPrefix, where, m_converter);
    }

    public int getCount(Workspace workspace, String tablePrefix,
                        String optionalFieldName) {

        return executeRowCount(workspace, tablePrefix, optionalFieldName);
    }

    /**
     * Takes the first row, then reads the iterator to its end and discards the rest, so further
     * matches are dropped silently. An empty iterator gives null.
     */
    private LayerInfoRow getFirstResult(Iterator<LayerInfoRow> result) {
        if (result.hasNext()) {
            LayerInfoRow row = result.next();
            while (result.hasNext()) {
                result.next();

            }

            return row;
        } else {
            return null;
        }
    }

    /**
     * Builds a LayerInfoRow from a row map keyed by column name by casting each value to its
     * expected Java type. A value of another type throws ClassCastException.
     */
    private static class RowToLayerInfoConverter implements RowToObjectConverter<LayerInfoRow> {

        private boolean layerInfoHasNewIdField;

        private RowToLayerInfoConverter(boolean layerInfoHasNewIdField) {
            this.layerInfoHasNewIdField = layerInfoHasNewIdField;
        }

        @Override
        public LayerInfoRow convert(Map<String, Object> row) {
            LayerInfoRow info = new LayerInfoRow();
            info.setObjectID((Integer)row.get(LAYER_INFO_COL_OBJECTID));
            info.setTheme((String)row.get(LAYER_INFO_COL_THEME));
            info.setFcName((String)row.get(LAYER_INFO_COL_FC_NAME));
            info.setAppSchema((String)row.get(LAYER_INFO_COL_APP_SCHEMA));
            info.setIrVersion((String)row.get(LAYER_INFO_COL_IR_VERSION));
            info.setLayerName((String)row.get(LAYER_INFO_COL_LAYER_NAME));
            info.setLayerTitle((String)row.get(LAYER_INFO_COL_LAYER_TITLE));

            info.setDefQuery((String)row.get(LAYER_INFO_COL_DEF_QUERY));
            info.setParentId((Integer)row.get(LAYER_INFO_COL_PARENT_ID));
            info.setSpatialObjectType(
                (String)row.get(LAYER_INFO_COL_SPATIAL_OBJECT_TYPE));
            info.setSpatialObjectTypePrefix(
                (String)row.get(LAYER_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX));
            info.setKeywords((String)row.get(LAYER_INFO_COL_KEYWORDS));
            // The database stores the hidden flag as an int; values greater than 0 are treated as true,
            // everything else as false.
            info.setHidden(((Integer)row.get(LAYER_INFO_COL_IS_HIDDEN)).intValue() > 0);
            // The 4 extra columns are read only under the same flag that chose the column list.
            // Otherwise those fields keep their LayerInfoRow defaults.
            if (layerInfoHasNewIdField) {
                info.setDefaultVisibleInMap(((Integer)row.get(LAYER_INFO_COL_IS_DEFAULT_VISIBLE_IN_MAP)).intValue() > 0);
                info.setMinScale((Double)row.get(LAYER_INFO_COL_MIN_SCALE));
                info.setMaxScale((Double)row.get(LAYER_INFO_COL_MAX_SCALE));
                info.setId((Integer)row.get(LAYER_INFO_COL_ID));
            }
            return info;
        }
    }
}
