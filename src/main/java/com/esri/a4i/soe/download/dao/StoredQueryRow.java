/*
 * Holds the fields of one stored query as plain mutable properties with no validation, so any
 * value, null included, is stored as given. StoredQueryResponseParser sets only the identifier and
 * description on the rows it builds, so on those rows the other fields keep Java defaults: null
 * for objects, 0 for numbers and false for active.
 */
package com.esri.a4i.soe.download.dao;

import com.esri.arcgis.system.MemoryBlobStream;

import java.util.Date;

/**
 * A simple POJO class representing a stored query object with the
 * following properties
 * - ID
 * - Title
 * - Query
 * - Result
 * - .... etc
 * 
 *
 */
public class StoredQueryRow {
	private int         m_objectID;
	private String      m_identifier;
	private String      m_query;
	private short       m_state;
	private String      m_description;
	private MemoryBlobStream m_result;
	/**
	 * Getters return the same Date object that was set, so changing it later changes what this row
	 * reports.
	 */
	private Date        m_startDate;
	private Date        m_endDate;
	private short       m_updateInterval;
	private short       m_version;
	private String      m_type;
	private boolean     m_active;
	
	public int getObjectID() {
		return m_objectID;
	}
	
	public void setObjectID(int objectID) {
		this.m_objectID = objectID;
	}
	
	public String getIdentifier() {
		return m_identifier;
	}
	
	public void setIdentifier(String identifier) {
		this.m_identifier = identifier;
	}
	
	public String getQuery() {
		return m_query;
	}
	
	public void setQuery(String query) {
		this.m_query = query;
	}
	
	public short getState() {
		return m_state;
	}
	
	public void setState(short state) {
		this.m_state = state;
	}
	
	public String getDescription() {
		return m_description;
	}
	
	public void setDescription(String description) {
		this.m_description = description;
	}
	public MemoryBlobStream getResult() {
		return m_result;
	}
	
	/**
	 * Accepts any Object but stores it only if it is a MemoryBlobStream; any other value, null
	 * included, is ignored and the earlier result stays, so this setter cannot clear m_result.
	 */
	public void setResult(Object result) {
		if (result instanceof MemoryBlobStream) {
			this.m_result = (MemoryBlobStream)result;
		}
	}

	
	public Date getStartDate() {
		return m_startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.m_startDate = startDate;
	}
	
	public Date getEndDate() {
		return m_endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.m_endDate = endDate;
	}
	
	public short getUpdateInterval() {
		return m_updateInterval;
	}
	
	public void setUpdateInterval(short updateInterval) {
		this.m_updateInterval = updateInterval;
	}
	
	public void setVersion(short version) {
		this.m_version = version;
	}
	
	public String getType() {
		return m_type;
	}

	public short getVersion() {
		return m_version;
	}
	
	public void setType(String type) {
		this.m_type = type;
	}
	
	public boolean isActive() {
		return m_active;
	}
	
	public void setActive(boolean active) {
		this.m_active = active;
	}
}
