/*
 * Reads named property values from the A4I_INFO table of a workspace, using the inherited query
 * support and turning each raw row map into an A4IInfoRow through the nested converter.
 * queryPropertyValue first checks that the prefixed table exists and only then filters by property
 * name. getGDBVersion builds on it to read the GDB_VERSION property from the first matching row.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class A4IInfosTable extends AbstractWorkspaceTable {
	
	public static final String A4I_INFOS_TABLE = "A4I_INFO";
	private static final String A4I_INFOS_COL_OBJECTID = "OBJECTID";
	private static final String A4I_INFOS_COL_PROPERTY_NAME = "PROPERTY_NAME";
	private static final String A4I_INFOS_COL_PROPERTY_VALUE = "PROPERTY_VALUE";
	/**
	 * Split on commas again in the constructor, this gives the superclass the column list
	 * OBJECTID, PROPERTY_NAME, PROPERTY_VALUE.
	 */
	private static final String A4I_INFOS_ALL_COLS = A4I_INFOS_COL_OBJECTID + ',' + A4I_INFOS_COL_PROPERTY_NAME + ',' + A4I_INFOS_COL_PROPERTY_VALUE;
	
	private RowToA4IInfosRowConverter m_converter = new RowToA4IInfosRowConverter();
	
	public static enum A4IPropertyName {
		GDB_VERSION
	}

	public A4IInfosTable(boolean inMemoryBackUp) {
		super(A4I_INFOS_TABLE, MessageUtil.parseSeparatedItemsToList(A4I_INFOS_ALL_COLS, ',', true), inMemoryBackUp);
	}

	public Iterable<A4IInfoRow> queryPropertyValue(Workspace workspace, String schemaPrefix, String propertyName) {
		try {
			// When the table is missing, no query runs and an empty list is returned, so callers
			// see the same result as for an unknown property.
			if (isTableExistsInWorkspace(workspace, schemaPrefix))
			{
				// escape single quotes so the name cannot break out of the SQL literal
				String escapedName = propertyName == null ? null : propertyName.replace("'", "''");
				String where = A4I_INFOS_COL_PROPERTY_NAME + "='" + escapedName + "'";
				Iterable<A4IInfoRow> rows = this.<A4IInfoRow>executeQuery(workspace, schemaPrefix, where, m_converter);
				
				return rows;
			}
			else {
				return Collections.emptyList(); // empty result
			}
		} catch (AutomationException e) {
			throw new RuntimeException("Could not get name info from workspace.", e);
		} catch (IOException e) {
			throw new RuntimeException("Could not get name info from workspace.", e);
		}
	}

	private boolean isTableExistsInWorkspace(Workspace workspace, String schemaPrefix)
			throws IOException, AutomationException {
		// The schema prefix is prepended exactly as given, so it must carry its own separator; for
		// example, "GDB." + "A4I_INFO" checks for "GDB.A4I_INFO".
		return workspace.isNameExists(
				com.esri.arcgis.geodatabase.esriDatasetType.esriDTTable, 
				schemaPrefix + getTableName());
	}

	public String getGDBVersion(Workspace workspace, String tablePrefix) {
		String propertyName = A4IPropertyName.GDB_VERSION.name();
		Iterable<A4IInfoRow> iterable = queryPropertyValue(workspace, tablePrefix, propertyName);
		String firstOrUniqueValue = getFirstOrUniqueValue(iterable);
		// A missing table, no matching row, or a null value in the first row all produce the
		// fallback text "<10.1".
		return (null == firstOrUniqueValue ? "<10.1" : firstOrUniqueValue);
	}
	
	/**
	 * Only the first row is read, in whatever order the query returns them; any further rows with
	 * the same name are ignored.
	 */
	private String getFirstOrUniqueValue(Iterable<A4IInfoRow> iterable) {
		Iterator<A4IInfoRow> rowInterator = iterable.iterator();
		if (!rowInterator.hasNext()) {
			return null;
		}
		A4IInfoRow row = rowInterator.next();
		return row.getPropertyValue();
	}
	
	private static class RowToA4IInfosRowConverter implements RowToObjectConverter<A4IInfoRow>
	{
		@Override
		public A4IInfoRow convert(Map<String, Object> row) {
			A4IInfoRow info = new A4IInfoRow();
			// Because of the cast and the unboxing into an int setter, a null or non-Integer
			// OBJECTID throws an exception here.
			info.setObjectID((Integer)row.get(A4I_INFOS_COL_OBJECTID));
			info.setPropertyName((String)row.get(A4I_INFOS_COL_PROPERTY_NAME));
			info.setPropertyValue((String)row.get(A4I_INFOS_COL_PROPERTY_VALUE));
			
			return info;
		}
	}
	
	/**
	 * Plain mutable holder for one table row, with no validation of its own.
	 */
	public static class A4IInfoRow
	{
		private int m_objectID;
		private String m_propertyName;
		private String m_propertyValue;

		public int getObjectID() {
			return m_objectID;
		}
		
		public void setObjectID(int objectID) {
			m_objectID = objectID;
		}
		
		public String getPropertyName() {
			return m_propertyName;
		}
		
		public void setPropertyName(String propertyName) {
			m_propertyName = propertyName;
		}
		
		public String getPropertyValue() {
			return m_propertyValue;
		}
		
		public void setPropertyValue(String propertyValue) {
			m_propertyValue = propertyValue;
		}
	}
}
