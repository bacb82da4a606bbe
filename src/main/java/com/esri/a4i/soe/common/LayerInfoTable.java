/*
 * Reads the LayerInfo table of a geodatabase workspace and turns its rows into LayerInfoRow
 * objects through the base class's executeQuery. The constructor's flag selects one of two table
 * layouts: a base set of columns, or that set plus visibility, scale and ID columns. The same flag
 * decides which column identifies a row and how parent links are matched. Each lookup builds a
 * where clause string, quoting text values by doubling single quotes. It then returns either all
 * matches or only the first one through getFirstResult.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

public class LayerInfoTable extends AbstractWorkspaceTable {

  public static final String LAYER_INFO_TABLE = "LayerInfo";
  private static final String LAYER_INFO_COL_OBJECTID;
  private static final String LAYER_INFO_COL_THEME;
  private static final String LAYER_INFO_COL_FC_NAME;
  private static final String LAYER_INFO_COL_APP_SCHEMA;
  private static final String LAYER_INFO_COL_IR_VERSION;
  private static final String LAYER_INFO_COL_LAYER_NAME;
  private static final String LAYER_INFO_COL_LAYER_TITLE;
  private static final String LAYER_INFO_COL_DEF_QUERY;
  private static final String LAYER_INFO_COL_PARENT_ID;
  private static final String LAYER_INFO_COL_SPATIAL_OBJECT_TYPE;
  private static final String LAYER_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX;
  private static final String LAYER_INFO_COL_KEYWORDS;
  private static final String LAYER_INFO_COL_IS_HIDDEN;
  private static final String LAYER_INFO_COL_IS_DEFAULT_VISIBLE_IN_MAP;
  private static final String LAYER_INFO_COL_MIN_SCALE;
  private static final String LAYER_INFO_COL_MAX_SCALE;
  private static final String LAYER_INFO_COL_ID;
  private static final String LAYER_INFO_COL_GDBTEMPLATE_NAME;

  /**
   * Fourteen columns make up the base layout; the ID layout appends four more, giving eighteen.
   */
  private static String LAYER_INFO_ALL_COLS;
  private static String LAYER_INFO_ALL_COLS_WITH_ID;

  /**
   * Chooses between ID and OBJECTID as the row key and decides whether the converter reads the
   * extra columns; fixed at construction.
   */
  private boolean layerInfoHasNewIdField = false;

  private RowToLayerInfoConverter m_converter;

  static {
	LAYER_INFO_COL_OBJECTID = "OBJECTID";
	LAYER_INFO_COL_THEME = "THEME";
	LAYER_INFO_COL_FC_NAME = "FC_NAME";
	LAYER_INFO_COL_APP_SCHEMA = "APP_SCHEMA";
	LAYER_INFO_COL_IR_VERSION = "IR_VERSION";
	LAYER_INFO_COL_LAYER_NAME = "LAYER_NAME";
	LAYER_INFO_COL_LAYER_TITLE = "LAYER_TITLE";
	LAYER_INFO_COL_DEF_QUERY = "DEF_QUERY";
	LAYER_INFO_COL_PARENT_ID = "PARENT_ID";
	LAYER_INFO_COL_SPATIAL_OBJECT_TYPE = "SPATIAL_OBJECT_TYPE";
	LAYER_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX = "SPATIAL_OBJECT_TYPE_PREFIX";
	LAYER_INFO_COL_KEYWORDS = "LAYER_KEYWORDS";
	LAYER_INFO_COL_IS_HIDDEN = "IS_HIDDEN";
	LAYER_INFO_COL_IS_DEFAULT_VISIBLE_IN_MAP = "IS_VISIBLE";
	LAYER_INFO_COL_MIN_SCALE = "MIN_SCALE";
	LAYER_INFO_COL_MAX_SCALE = "MAX_SCALE";
	LAYER_INFO_COL_ID = "ID";
    LAYER_INFO_COL_GDBTEMPLATE_NAME = "GDBTEMPLATE_NAME";

	LAYER_INFO_ALL_COLS = LAYER_INFO_COL_OBJECTID + ","
			+ LAYER_INFO_COL_THEME + ","
			+ LAYER_INFO_COL_FC_NAME + ","
			+ LAYER_INFO_COL_APP_SCHEMA + ","
			+ LAYER_INFO_COL_IR_VERSION + ","
			+ LAYER_INFO_COL_LAYER_NAME + ","
            + LAYER_INFO_COL_LAYER_TITLE + ","
			+ LAYER_INFO_COL_SPATIAL_OBJECT_TYPE + ","
			+ LAYER_INFO_COL_DEF_QUERY + ","
			+ LAYER_INFO_COL_PARENT_ID + ","
			+ LAYER_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX + ","
			+ LAYER_INFO_COL_KEYWORDS + ","
            + LAYER_INFO_COL_IS_HIDDEN + ","
            + LAYER_INFO_COL_GDBTEMPLATE_NAME;

	LAYER_INFO_ALL_COLS_WITH_ID = LAYER_INFO_ALL_COLS + ","
			+ LAYER_INFO_COL_IS_DEFAULT_VISIBLE_IN_MAP + ","
			+ LAYER_INFO_COL_MIN_SCALE + ","
			+ LAYER_INFO_COL_MAX_SCALE + ","
			+ LAYER_INFO_COL_ID;
  }

  public LayerInfoTable(boolean layerInfoHasNewIdField, boolean inMemoryBackup) {
	// The column list passed to the base class follows the same flag, so the requested columns
	// match what the converter reads.
	super(LAYER_INFO_TABLE, MessageUtil.parseSeparatedItemsToList(layerInfoHasNewIdField ? LAYER_INFO_ALL_COLS_WITH_ID : LAYER_INFO_ALL_COLS, ',', true),
			inMemoryBackup);
	this.layerInfoHasNewIdField = layerInfoHasNewIdField;
	m_converter = new RowToLayerInfoConverter(layerInfoHasNewIdField);

  }

  public Iterable<LayerInfoRow> getLayerInfoRowsByFCName(
          Workspace workspace,
          String schemaPrefix,
          String featureClassName) {
	// Quotes are doubled, so the name O'Brien is matched as FC_NAME='O''Brien'.
	return executeQuery(
			workspace,
			schemaPrefix,
			LAYER_INFO_COL_FC_NAME + "=" + "'" + escapeSqlLiteral(featureClassName) + "'",
			m_converter);
  }

  /**
   * Returns all layer info rows that contain a value for field [LAYER_INFO_COL_FC_NAME].
   *
   * @param workspace
   * @param tablePrefix
   */
  public Iterable<LayerInfoRow> getLayerInfoRowsByFCName(Workspace workspace, String tablePrefix) {
	// A dash is treated like an empty value, so rows whose FC_NAME is - are left out along with
	// nulls.
	String where = "NOT (" + LAYER_INFO_COL_FC_NAME + " IS NULL OR " + LAYER_INFO_COL_FC_NAME + " = '-')";
	return executeQuery(
			workspace,
			tablePrefix,
			where,
			m_converter);
  }

  public LayerInfoRow getLayerInfoRowByFCAndDefExp(
          Workspace workspace,
          String schemaPrefix,
          String featureClassName,
          String definitionExpression) {
	StringBuilder where = new StringBuilder()
			.append(LAYER_INFO_COL_FC_NAME)
			.append("=")
			.append("'")
			.append(escapeSqlLiteral(featureClassName))
			.append("'");

	// With a non-blank expression, WorkspaceAnalyzer strips the schema prefix from it and it must
	// match exactly. With a null or blank one, only rows whose DEF_QUERY is - or null match.
	if ((definitionExpression != null) && (definitionExpression.trim().length() > 0)) {
	  where
	  .append(" AND ")
	  .append(LAYER_INFO_COL_DEF_QUERY)
	  .append("=")
	  .append("'")
	  .append(makeSqlsafe(WorkspaceAnalyzer.dequalifyDefinitionQuery(definitionExpression, schemaPrefix)))
	  .append("'");
	} else {
	  where
	  .append(" AND (")
	  .append(LAYER_INFO_COL_DEF_QUERY).append(" = '-'")
	  .append(" OR ")
	  .append(LAYER_INFO_COL_DEF_QUERY).append(" is NULL")
	  .append(")");
	}

	Iterator<LayerInfoRow> result = executeQuery(
			workspace,
			schemaPrefix,
			where.toString(),
			m_converter).iterator();
	// Only the first match is returned, and null when there is none.
	return getFirstResult(result);
  }

  static String makeSqlsafe(String sql) {
	// Both double and single quotes become two single quotes, so NAME = "x" turns into NAME =
	// ''x''. The input must not be null.
	return sql.replaceAll("\"|'", "''");
  }

  // doubles single quotes so the value stays inside its SQL string literal
  private static String escapeSqlLiteral(String value) {
	// Null passes through unchanged.
	return value == null ? null : value.replace("'", "''");
  }

  public LayerInfoRow getLayerInfoRowBySpatialObjectType(
          Workspace workspace,
          String schemaPrefix,
          String spatialObjectTypePrefix,
          String spatialObjectTypeName) {
	
      // MessageFormat prints each doubled apostrophe as one, so a prefix au yields
      // SPATIAL_OBJECT_TYPE_PREFIX='au'. The filter is built from the prefix column.
      String where = MessageFormat.format("{0}=''{1}''",
		  LAYER_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX,
		  escapeSqlLiteral(spatialObjectTypePrefix));

	Iterator<LayerInfoRow> result = executeQuery(
			workspace,
			schemaPrefix,
			where,
			m_converter).iterator();
	return getFirstResult(result);
  }

  public LayerInfoRow getLayerInfoRowById(
		  Workspace workspace,
		  String schemaPrefix,
		  int id) {

	// The number is appended unquoted; the ID layout looks it up in ID and the older layout in
	// OBJECTID.
	String where = (layerInfoHasNewIdField ? LAYER_INFO_COL_ID : LAYER_INFO_COL_OBJECTID) + "=" + String.valueOf(id);

	Iterator<LayerInfoRow> result = executeQuery(
			workspace,
			schemaPrefix,
			where,
			m_converter).iterator();
	return getFirstResult(result);
  }

  public Iterable<LayerInfoRow> getLayerInfoRowsByParentId(
          Workspace workspace,
          String schemaPrefix,
          LayerInfoRow layerInfoRow) {

	// The parent is matched through the same key column as getLayerInfoRowById. A child's
	// PARENT_ID must hold its parent's ID in the new layout and its OBJECTID in the old one.
	String where = LAYER_INFO_COL_PARENT_ID + " = " + (layerInfoHasNewIdField ? layerInfoRow.getId() : layerInfoRow.getObjectID());
	// Sorting by ID is appended to the filter text only when that column exists; older-layout
	// children come in whatever order the query returns.
	if (layerInfoHasNewIdField) {
	  where = where + " ORDER BY " + LAYER_INFO_COL_ID;
	}
	return executeQuery(
			workspace,
			schemaPrefix,
			where,
			m_converter);
  }

  public int getCount(Workspace workspace, String tablePrefix, String optionalFieldName) {
	return executeRowCount(workspace, tablePrefix, optionalFieldName);
  }

  private LayerInfoRow getFirstResult(Iterator<LayerInfoRow> result) {
	// Reads every remaining row before returning, so the query's iteration always runs to its end;
	// only the first row is kept.
	if (result.hasNext()) {
	  LayerInfoRow row = result.next();
	  // consume iterator
	  while (result.hasNext()) {
		result.next();
	  }
	  return row;
	} else {
	  return null;
	}
  }

  /**
   * Maps a column-name-to-value map into a LayerInfoRow, using the same layout flag as the table.
   */
  private static class RowToLayerInfoConverter implements AbstractWorkspaceTable.RowToObjectConverter<LayerInfoRow> {

	private boolean layerInfoHasNewIdField;

	private RowToLayerInfoConverter(boolean layerInfoHasNewIdField) {
	  this.layerInfoHasNewIdField = layerInfoHasNewIdField;
	}

	@Override
	public LayerInfoRow convert(Map<String, Object> row) {
	  LayerInfoRow info = new LayerInfoRow();
	  // OBJECTID, PARENT_ID and IS_HIDDEN are unboxed, so a null in any of them throws
	  // NullPointerException. The same holds for IS_VISIBLE and ID in the new layout.
	  info.setObjectID((Integer) row.get(LAYER_INFO_COL_OBJECTID));
	  info.setTheme((String) row.get(LAYER_INFO_COL_THEME));
	  info.setFcName((String) row.get(LAYER_INFO_COL_FC_NAME));
	  info.setAppSchema((String) row.get(LAYER_INFO_COL_APP_SCHEMA));
	  info.setIrVersion((String) row.get(LAYER_INFO_COL_IR_VERSION));
	  info.setLayerName((String) row.get(LAYER_INFO_COL_LAYER_NAME));
      // Goes through setLayerTitle, so the stored title is already cleaned.
      info.setLayerTitle((String) row.get(LAYER_INFO_COL_LAYER_TITLE));
	  info.setDefQuery((String) row.get(LAYER_INFO_COL_DEF_QUERY));
	  info.setParentId((Integer) row.get(LAYER_INFO_COL_PARENT_ID));
	  info.setSpatialObjectType((String) row.get(LAYER_INFO_COL_SPATIAL_OBJECT_TYPE));
	  info.setSpatialObjectTypePrefix((String) row.get(LAYER_INFO_COL_SPATIAL_OBJECT_TYPE_PREFIX));
      info.setGdbTemplateName((String) row.get(LAYER_INFO_COL_GDBTEMPLATE_NAME));
	  info.setKeywords((String) row.get(LAYER_INFO_COL_KEYWORDS));
	  // Any positive value counts as hidden; zero or a negative value means shown.
	  info.setHidden(((Integer) row.get(LAYER_INFO_COL_IS_HIDDEN)) > 0);

	  if (layerInfoHasNewIdField) {
		info.setDefaultVisibleInMap(((Integer) row.get(LAYER_INFO_COL_IS_DEFAULT_VISIBLE_IN_MAP)) > 0);
		// The scales may be null because the setters take Double.
		info.setMinScale((Double) row.get(LAYER_INFO_COL_MIN_SCALE));
		info.setMaxScale((Double) row.get(LAYER_INFO_COL_MAX_SCALE));
		info.setId((Integer) row.get(LAYER_INFO_COL_ID));
	  }
	  return info;
	}
  }

}
