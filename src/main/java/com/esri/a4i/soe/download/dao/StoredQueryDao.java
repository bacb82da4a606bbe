/*
 * Stores and runs predefined dataset jobs (stored WFS queries) kept in one geodatabase table
 * reached through an SDE workspace. The constructor fixes the qualified table name, and every
 * later SQL string and query definition uses it. Writes are SQL strings run through the workspace,
 * with text values quote-escaped. Reads go through executeStoredQuerySQL, which loads every
 * matching row into a list via StoredQueryRowParser before iteration starts. A job moves from
 * state 0 (new) to 1 (processing) in lockJob, via getNextJob, and then to 2 (available) or 3
 * (erroneous) in jobDone after executeJobSaveAsZip writes the WFS response to a zip file; listing
 * and testing queries go over HTTP through StoredQueryRequest instead.
 */
package com.esri.a4i.soe.download.dao;

import com.esri.a4i.soe.api.Disposable;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.a4i.soe.common.xml.DOMUtil;
import com.esri.a4i.soe.download.StoredQueryInformation;
import com.esri.a4i.soe.download.http.StoredQueryRequest;
import com.esri.a4i.soe.xtraserver.IExecuteWFS;
import com.esri.arcgis.datasourcesGDB.Sde4Workspace;
import com.esri.arcgis.geodatabase.ICursor;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.geodatabase.IQueryDef;
import com.esri.arcgis.geodatabase.IQueryDef2;
import com.esri.arcgis.geodatabase.IQueryDef2Proxy;
import com.esri.arcgis.geodatabase.IRow;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Cleaner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Node;

/**
 * Implements Disposable so that owners can free the wrapped workspace through release().
 */
public class StoredQueryDao implements Disposable {

	/** the name of the table all stored queries are stored in */
	private String PREDEFINED_DATASETS_TABLE = "PredefinedDatasets";

	// the columns of the stored queries table
	private static final String COL_OBJECTID = "OBJECTID";
	private static final String COL_IDENTIFIER = "IDENTIFIER";
	private static final String COL_QUERY = "QUERY";
	private static final String COL_STATE = "STATE";
	/**
	 * State codes are appended unquoted into SQL, so STATE is compared as a number; jobDone writes
	 * the same values 2 and 3 as integer literals.
	 */
	private static final String COL_STATE_NEW = "0";
	private static final String COL_STATE_PROCESSING = "1";
	private static final String COL_STATE_AVAILABLE = "2";
	private static final String COL_STATE_ERRONEOUS = "3";
	private static final String COL_DESCRIPTION = "DESCRIPTION";
	private static final String COL_START_DATE = "START_DATE";
	private static final String COL_END_DATE = "END_DATE";
	private static final String COL_UPDATEINTERVAL = "UPDATEINTERVAL";
	private static final String COL_VERSION = "VERSION";
	/**
	 * Column name taken as it stands, trailing underscore included.
	 */
	private static final String COL_TYPE = "TYPE_";
	private static final String COL_ACTIVE = "ACTIVE";
	/**
	 * RESULT is not part of ALL_COLS; it is fetched only when buildCreateStoredQuery is asked for
	 * the blob field.
	 */
	private static final String COL_RESULT = "RESULT";
	private static final String COL_SERVICEID = "SERVICEID";
	/**
	 * Sub-field list for query definitions. OBJECTID comes first, which is what "ORDER BY 1" in
	 * getNewStoredQueries sorts on; the parser looks fields up by name, so the order does not
	 * matter to it.
	 */
	private static final String ALL_COLS = COL_OBJECTID + "," + COL_IDENTIFIER
			+ "," + COL_QUERY + "," + COL_STATE + "," + COL_DESCRIPTION + ","
			+ COL_START_DATE + "," + COL_END_DATE + "," + COL_UPDATEINTERVAL
			+ "," + COL_VERSION + "," + COL_TYPE + "," + COL_SERVICEID + ","
			+ COL_ACTIVE;

	/** the database workspace to access the stored queries table */
	private Sde4Workspace m_sdeAccessWorkspace;

	/** localized messages */
	private MessageResources m_messageResources;

	/**
	 * Used as the listing endpoint in getAllStoredQueries.
	 */
	private String onlineResourceUrl;
	private String serviceName;
	private String soapServiceUrl;

	/**
	 * Supplies the schema name and logger, and is handed to each StoredQueryRequest this class
	 * creates.
	 */
	private SOEProcessContext ctx;

	/**
	 * ctx is dereferenced here before any check, so it must not be null; only workspace gets an
	 * explicit null check.
	 */
	public StoredQueryDao(IWorkspace workspace, MessageResources messageResources,
						  String onlineResourceUrl, String soapServiceUrl,
						  SOEProcessContext ctx) {

		if (workspace == null) {
			throw new IllegalArgumentException("'workspace' must not be null!");
		}

		try {
			// An IOException from wrapping the workspace or from getConnectedUser becomes an
			// IllegalStateException, so construction either yields a usable table name or fails.
			m_sdeAccessWorkspace = new Sde4Workspace(workspace);
			final String sdeSchemaName = ctx.getSdeSchemaName();
			// Example: schema "GIS" gives "GIS.PredefinedDatasets"; a null or empty schema with
			// connected user "SDEUSER" gives "SDEUSER.PredefinedDatasets".
			if (null != sdeSchemaName && sdeSchemaName.length() > 0) {
				PREDEFINED_DATASETS_TABLE = sdeSchemaName + "."
						+ PREDEFINED_DATASETS_TABLE;
			} else {
				PREDEFINED_DATASETS_TABLE = m_sdeAccessWorkspace
						.getConnectedUser() + "." + PREDEFINED_DATASETS_TABLE;
			}

		} catch (IOException e) {
			throw new IllegalStateException("no sde workspace. Msg: " + e, e);
		}

		// Logs the resolved table name through the {0} placeholder.
		ctx.getLogger().info("predefined dataset table will be accessed via '{0}'",
						PREDEFINED_DATASETS_TABLE);

		m_messageResources = messageResources;

		this.onlineResourceUrl = onlineResourceUrl;
		this.soapServiceUrl = soapServiceUrl;
		this.ctx = ctx;
	}

	/**
	 * Does not touch the database: the list comes from StoredQueryRequest, queried against
	 * onlineResourceUrl.
	 */
	public Iterable<StoredQueryRow> getAllStoredQueries() {
		final StoredQueryRequest sqr = new StoredQueryRequest(ctx);
		return sqr.listStoredQueries(onlineResourceUrl);
	}

	public String testStoredQuery(final String query) throws Exception {

		// WFS 2.0 GetFeature template with count="1", so a test asks for at most one feature; its
		// single <wfs:Query/> placeholder is replaced by the caller's query text verbatim.
		String getFeature = "<wfs:GetFeature xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:cgf=\"http://www.opengis.net/cite/geometry\" outputFormat=\"text/xml; subtype=gml/3.2.1\"  version=\"2.0.0\" service=\"WFS\" count=\"1\"><wfs:Query/></wfs:GetFeature>";

		getFeature = getFeature.replace("<wfs:Query/>", query);
		final StoredQueryRequest sqr = new StoredQueryRequest(ctx);
		// The finished request is sent to soapServiceUrl and the response text is returned as is.
		return sqr.testStoredQuery(soapServiceUrl, getFeature);
	}


	/**
	 * returns all stored queries sorted ascending by their object id
	 *
	 * @return an iterable with the queries
	 */
	public Iterable<StoredQueryRow> getNewStoredQueries() {
		// The empty where clause means no WHERE is set, so rows in every state are returned,
		// ordered by OBJECTID.
		return executeStoredQuerySQL("", "ORDER BY 1 ASC", m_sdeAccessWorkspace);
	}

	/**
	 * @param identifier the id of the dataset requested
	 * @param soeContext soe configuration
	 * @return a byte array with the dataset's content
	 * @throws IOException if the file system is inaccessible
	 */
	public byte[] getStoredQueryByIdentifier(String identifier, SOEProcessContext soeContext) throws IOException {
		// The filter admits only active rows in state 2 or 3, so a dataset that is still new or
		// processing is reported as not found.
		StringBuilder queryStatement = createQueryStatementForSingleId(identifier);
		Iterator<StoredQueryRow> datasets = executeStoredQuerySQL(queryStatement.toString(), "", m_sdeAccessWorkspace).iterator();
		// Only the first row the cursor yields is used.
		if (datasets.hasNext()) {
			StoredQueryRow row = datasets.next();

			// The output directory string is concatenated directly, so it must end with a
			// separator: "/out/" and identifier "roads" give "/out/datasets/roads.zip". The name
			// follows the identifier + ".zip" pattern that executeJobSaveAsZip writes.
			File dataset = new File(soeContext.getA4IPhysicalOutputDirectory() + "datasets/" + row.getIdentifier() + ".zip");

			if (dataset.exists()) {
				FileInputStream fis = new FileInputStream(dataset);
				// The buffer is sized from the file length cast to int.
				byte[] result = new byte[(int) dataset.length()];
				fis.read(result);
				fis.close();
				return result;
			}

		}
		// Reached both when no row matches and when the row exists but its zip file does not.
		throw new FileNotFoundException("Could not find predefined dataset with id " + identifier);
	}

	/**
	 * Uses the same active, state 2 or 3 filter as getStoredQueryByIdentifier but returns only row
	 * metadata and reads no file; a miss is still signalled with FileNotFoundException.
	 */
	public StoredQueryInformation getStoredQueryInformationByIdentifier(String identifier, SOEProcessContext soeContext) throws FileNotFoundException {
		StringBuilder queryStatement = createQueryStatementForSingleId(identifier);
		Iterator<StoredQueryRow> datasets = executeStoredQuerySQL(queryStatement.toString(), "", m_sdeAccessWorkspace).iterator();
		if (datasets.hasNext()) {
			StoredQueryRow row = datasets.next();

			final String id = row.getIdentifier();
			final String query = row.getQuery();
			final short state = row.getState();
			final String description = row.getDescription();
			return new StoredQueryInformation(id, query, state, description);
		}
		throw new FileNotFoundException("Could not find predefined dataset with id " + identifier);
	}

	/**
	 * @param identifier the predefined datasets id
	 * @return true, if the specified id is new to the system
	 */
	public boolean isUniqueIdentifier(String identifier, String serviceName) {
		// The match needs both identifier and service id, so the same identifier under another
		// service counts as unique; rows in any state or activity count as taken.
		final Iterable<StoredQueryRow> rows = executeStoredQuerySQL(
				COL_IDENTIFIER + " ='" + escapeSql(identifier) + "' AND " + COL_SERVICEID + " ='" + escapeSql(serviceName) + "' ",
				"",
				m_sdeAccessWorkspace);
		// Calling iterator() evaluates the query, so the answer reflects the table at this moment.
		return !rows.iterator().hasNext();
	}


	/**
	 * @param storedQueryId the stored query id
	 * @return true if the stored query was successfully inserted
	 */
	public boolean addStoredQuery(String query, String serviceName, String storedQueryId) {

		// The object id is computed inside the INSERT as MAX(OBJECTID)+1, with COALESCE giving 1
		// for an empty table (ids 1 to 7 present gives 8). The new row starts with TYPE 'WFS',
		// ACTIVE 1, VERSION 0 and STATE 0, which makes it eligible for getNextJob.
		boolean isSuccessful = false;
		// build the insert statement
		StringBuffer sqlquery = new StringBuffer()
				.append("INSERT INTO ")
				.append(PREDEFINED_DATASETS_TABLE)
				.append(" (")
				.append(COL_OBJECTID)
				.append(",")
				.append(COL_IDENTIFIER)
				.append(",")
				.append(COL_QUERY)
				.append(",")
				.append(COL_TYPE)
				.append(",")
				.append(COL_SERVICEID)
				.append(",")
				.append(COL_ACTIVE)
				.append(",")
				.append(COL_VERSION)
				.append(",")
				.append(COL_STATE)
				.append(") ")
				.append("VALUES(")
				.append("COALESCE((SELECT MAX(").append(COL_OBJECTID).append(")+1 FROM ")
				.append(PREDEFINED_DATASETS_TABLE).append("),1)")
				.append(",")
				.append("'").append(escapeSql(storedQueryId)).append("'")
				.append(",")
				.append("'").append(escapeSql(query)).append("'")
				.append(",")
				.append("'WFS'")
				.append(",")
				.append("'").append(escapeSql(serviceName)).append("'")
				.append(",")
				.append("1")
				.append(",")
				.append("0,")
				.append(COL_STATE_NEW)
				.append(")");


		// execute the insert statement
		try {
			// Any failure is rethrown with the SQL text, so callers get either true or an
			// IllegalStateException.
			m_sdeAccessWorkspace.executeSQL(sqlquery.toString());
			isSuccessful = true;
		} catch (Exception e) {
			isSuccessful = false;
			throw new IllegalStateException(MessageUtil.formatMessage("insert into database failed. SQL[{0}]! Msg:{1}",
					sqlquery.toString(), e), e);
		}

		return isSuccessful;
	}

	/**
	 * Deletes nothing directly: it queues a new state-0 job whose QUERY is the drop request text
	 * from StoredQueryRequest for this id, to be run like any other job. TYPE, ACTIVE and VERSION
	 * are left out of the column list, so they take the table's defaults.
	 */
	public boolean removeStoredQueryFromBackend(String id, String serviceName) {
		boolean isSuccessful = false;

		final StoredQueryRequest sqr = new StoredQueryRequest(ctx);
		String query = sqr.dropStoredQuerySQL(id);

		StringBuffer sqlquery = new StringBuffer()
				.append("INSERT INTO ")
				.append(PREDEFINED_DATASETS_TABLE)
				.append(" (")
				.append(COL_OBJECTID)
				.append(",")
				.append(COL_IDENTIFIER)
				.append(",")
				.append(COL_QUERY)
				.append(",")
				.append(COL_SERVICEID)
				.append(",")
				.append(COL_STATE)
				.append(") ")
				.append("VALUES(")
				.append("COALESCE((SELECT MAX(").append(COL_OBJECTID).append(")+1 FROM ")
				.append(PREDEFINED_DATASETS_TABLE).append("),1)")
				.append(",")
				.append("'").append(escapeSql(id)).append("'")
				.append(", ")
				.append("'").append(escapeSql(query)).append("'")
				.append(", ")
				.append("'").append(escapeSql(serviceName)).append("'")
				.append(", ")
				.append(COL_STATE_NEW)
				.append(")");

		// execute the insert statement
		try {
			// Failure handling matches addStoredQuery: true or an IllegalStateException carrying
			// the SQL.
			m_sdeAccessWorkspace.executeSQL(sqlquery.toString());
			isSuccessful = true;
		} catch (Exception e) {
			isSuccessful = false;
			throw new IllegalStateException(MessageUtil.formatMessage("insert into database failed. SQL[{0}]! Msg:{1}",
					sqlquery.toString(), e), e);
		}

		return isSuccessful;
	}

	/**
	 * resets STATE of the job with ID==objectID to state 'new'; should be
	 * called if an error occured during the download
	 *
	 * @param objectid the job to be reset
	 */
	public void resetStoredQuery(final int objectid) {
		// The int id is appended without quotes; objectid 5 gives "UPDATE <table> SET STATE=0
		// WHERE OBJECTID=5", which makes the row eligible for getNextJob again.
		StringBuffer sqlquery = new StringBuffer().append("UPDATE ")
				.append(PREDEFINED_DATASETS_TABLE);
		sqlquery.append(" SET ");
		sqlquery.append(COL_STATE).append("=");
		sqlquery.append(COL_STATE_NEW).append(" WHERE ");
		sqlquery.append(COL_OBJECTID).append("=");
		sqlquery.append(objectid);

		try {
			m_sdeAccessWorkspace.executeSQL(sqlquery.toString());
		} catch (Exception e) {
			throw new IllegalStateException(MessageUtil.formatMessage("updating database failed. SQL[{0}] ! Msg:{1}",
					sqlquery.toString(), e.getMessage()), e);
		}

	}

	/**
	 * activates the job with ID == objectID
	 *
	 * @param objectid the job to be activated
	 */
	public void activateStoredQuery(final String objectid) {
		// parseObjectId turns the text id into a number while the statement is built, so a
		// non-numeric id fails with IllegalArgumentException before any SQL runs; " 12 " becomes
		// OBJECTID=12.
		StringBuffer sqlquery = new StringBuffer().append("UPDATE ")
				.append(PREDEFINED_DATASETS_TABLE);
		sqlquery.append(" SET ");
		sqlquery.append(COL_ACTIVE).append("=");
		sqlquery.append("1").append(" WHERE ");
		sqlquery.append(COL_OBJECTID).append("=");
		sqlquery.append(parseObjectId(objectid));

		try {
			m_sdeAccessWorkspace.executeSQL(sqlquery.toString());
		} catch (Exception e) {
			throw new IllegalStateException(MessageUtil.formatMessage("updating database failed. SQL[{0}] ! Msg:{1}",
					sqlquery.toString(), e.getMessage()), e);
		}

	}

	/**
	 * deactivates the job with ID == objectID
	 *
	 * @param objectid the job to be deactivated
	 */
	public void deactivateStoredQuery(final String objectid) {
		// Setting ACTIVE to 0 hides the row from the identifier lookups, which require ACTIVE=1.
		StringBuffer sqlquery = new StringBuffer().append("UPDATE ")
				.append(PREDEFINED_DATASETS_TABLE);
		sqlquery.append(" SET ");
		sqlquery.append(COL_ACTIVE).append("=");
		sqlquery.append("0").append(" WHERE ");
		sqlquery.append(COL_OBJECTID).append("=");
		sqlquery.append(parseObjectId(objectid));

		try {
			m_sdeAccessWorkspace.executeSQL(sqlquery.toString());
		} catch (Exception e) {
			throw new IllegalStateException(MessageUtil.formatMessage("updating database failed. SQL[{0}] ! Msg:{1}",
					sqlquery.toString(), e.getMessage()), e);
		}

	}

	/**
	 * deletes the job with ID==objectID from the table
	 *
	 * @param objectid The job to be deleted
	 */
	public void deleteJobOnSucceess(final int objectid) {

		// Deletes by object id; an id with no row matches nothing, and this method raises no error
		// for it.
		StringBuffer sqlquery = new StringBuffer().append("DELETE from ")
				.append(PREDEFINED_DATASETS_TABLE);
		sqlquery.append(" WHERE ");
		sqlquery.append(COL_OBJECTID).append("=");
		sqlquery.append(objectid).append("");

		try {
			m_sdeAccessWorkspace.executeSQL(sqlquery.toString());
		} catch (Exception e) {
			throw new IllegalStateException(
					MessageUtil.formatMessage("delete job on success failed. SQL[{0}] ! Msg:{1}",
							sqlquery.toString(), e.getMessage()), e);
		}
	}

	/**
	 * Selects state-0 rows of the given service and tries to lock them in cursor order, stopping
	 * at the first lock that succeeds. It returns null when no row matches. lockJob returns true
	 * or throws, so in practice the first new row is locked and returned, and a failed update
	 * propagates as IllegalStateException.
	 */
	public StoredQueryRow getNextJob(String serviceName) {
		StoredQueryRow job = null;
		StringBuilder sb = new StringBuilder();
		sb.append(COL_STATE).append("=").append(COL_STATE_NEW)
				.append(" AND ").append(COL_SERVICEID).append("=").append("'").append(escapeSql(serviceName)).append("'");
		final Iterator<StoredQueryRow> jobs = executeStoredQuerySQL(sb.toString(), "", m_sdeAccessWorkspace)
				.iterator();
		while (jobs.hasNext()) {
			job = jobs.next();
			if (lockJob(job)) {
				break;
			}
		}
		return job;
	}

	/**
	 * Writes <outputDirectory>/<identifier>.zip holding a single entry <identifier>.xml with the
	 * WFS response or an error report, then records the outcome through jobDone.
	 */
	public void executeJobSaveAsZip(final StoredQueryRow job,
							 final IExecuteWFS executeWFS, final File outputDirectory) {

		// execute the query
		final File datasetFile = new File(outputDirectory, job.getIdentifier() + ".zip");
		try {

			// A previous result for the same identifier is removed before the new archive is
			// written.
			if (datasetFile.exists()) {
				datasetFile.delete();
			}

			FileOutputStream fileout = new FileOutputStream(datasetFile);
			final ZipOutputStream out = new ZipOutputStream(fileout);

			ZipEntry entry = new ZipEntry(job.getIdentifier() + ".xml");

			// One-element arrays act as out-parameters that processRequest fills with error code,
			// message and locator.
			final String[] errorCode = new String[1], errorMsg = new String[1], errorloc = new String[1];
			boolean isError = false;
			try {
				out.putNextEntry(entry);

				try {
					// An empty error code afterwards means success. A null code makes isEmpty
					// throw NullPointerException, which the catch below records as server.unknown.
					executeWFS.processRequest(job.getQuery(), "POST", "", errorCode,
							errorMsg, errorloc, "InspireFeatureDownload");

					if (errorCode[0].isEmpty()) {
						final int[] nChar = new int[1];
						final String[] chunk = new String[1];
						// Reads the response in chunks of up to 512 characters; nChar[0] holds the
						// count, and 0 ends the loop. A 1300-character response arrives as 512,
						// 512, 276 and then 0.
						executeWFS.getNextChunkFromResponse(512, nChar, chunk);
						// Interruption is checked before each chunk; an interrupted thread leaves
						// partial data in the entry and is then recorded as an error.
						while (!Thread.currentThread().isInterrupted()
								&& nChar[0] > 0) {
							// Each chunk is encoded as UTF-8 before writing, so it may take more
							// bytes than characters.
							final byte[] bchunk = chunk[0]
									.getBytes("UTF-8");
							out.write(bchunk, 0, bchunk.length);
							executeWFS.getNextChunkFromResponse(512, nChar,
									chunk);
						}
						if (Thread.currentThread().isInterrupted()) {
							errorCode[0] = "interrupted";
							errorMsg[0] = "processing job interrupted";
						}
					}
				} catch (Throwable e) {
					// Any Throwable, Errors included, becomes an error code here, so the archive
					// still receives an error report instead of the method aborting.
					errorCode[0] = "server.unknown";
					errorMsg[0] = String.valueOf(e);
				}

				// The report is appended to the same entry after any data already written, e.g. a
				// ServiceException with code="interrupted".
				if (errorCode[0] != null && !errorCode[0].isEmpty()) {
					isError = true;
					final byte[] errorout = getErrorMessageChunk(errorCode[0], errorMsg[0]);
					out.write(errorout, 0, errorout.length);
				}
			} finally {
				// The nested finally closes the file stream even when closing the zip entry or
				// stream throws.
				try {
					out.closeEntry();
					out.close();
				} finally {
					fileout.close();
				}
			}

			// updating state to done
			jobDone(job, isError);

		} catch (Exception e) {
			// Failures outside the WFS call (creating the file, zip writing, jobDone itself) mark
			// the job erroneous before rethrowing.
			jobDone(job, true);
			throw new IllegalStateException("processing predefined dataset request failed ! Msg:" + e, e);
		}
	}

	/**
	 * Runs the job's WFS request and reads through the whole response chunk by chunk. Only a
	 * failure changes the row: jobDone marks it erroneous and an exception carrying the code and
	 * message is thrown; on success the state is left as it was.
	 */
	public void executeJob(final StoredQueryRow job,
							 final IExecuteWFS executeWFS, final File outputDirectory) {

		// execute the query
		try {

			final String[] errorCode = new String[1], errorMsg = new String[1], errorLocator = new String[1];
			boolean isError = false;
			try {
				executeWFS.processRequest(job.getQuery(), "POST", "", errorCode, errorMsg, errorLocator, "InspireFeatureDownload");

				if (errorCode[0].isEmpty()) {
					final int[] nChar = new int[1];
					final String[] chunk = new String[1];
					executeWFS.getNextChunkFromResponse(512, nChar, chunk);
					while (!Thread.currentThread().isInterrupted()
							&& nChar[0] > 0) {
						chunk[0].getBytes("UTF-8");
						executeWFS.getNextChunkFromResponse(512, nChar, chunk);
					}
					if (Thread.currentThread().isInterrupted()) {
						errorCode[0] = "interrupted";
						errorMsg[0] = "processing job interrupted";
					}
				}
			} catch (Throwable e) {
				errorCode[0] = "server.unknown";
				errorMsg[0] = String.valueOf(e);
			}

			// The IllegalStateException thrown here is caught by the outer catch and wrapped
			// again, so callers see it as the cause.
			if (errorCode[0] != null && !errorCode[0].isEmpty()) {
				isError = true;
				jobDone(job, isError);
				throw new IllegalStateException(errorCode[0] + ": " + errorMsg[0]);
			}

		} catch (Exception e) {
			throw new IllegalStateException("processing predefined dataset request failed ! Msg:" + e, e);
		}
	}

	// where clause selecting an active, processed dataset by its identifier
	private StringBuilder createQueryStatementForSingleId(String identifier) {
		// Identifier "roads" gives IDENTIFIER='roads' AND (STATE=2 OR STATE=3) AND ACTIVE=1;
		// "o'neil" is written as 'o''neil'.
		StringBuilder sb = new StringBuilder();
		sb.append(COL_IDENTIFIER).append("=").append("'").append(escapeSql(identifier))
				.append("'").append(" AND (").append(COL_STATE).append("=")
				.append(COL_STATE_AVAILABLE).append(" OR ").append(COL_STATE)
				.append("=").append(COL_STATE_ERRONEOUS).append(") AND ")
				.append(COL_ACTIVE).append("=").append("1");
		return sb;
	}

	// sets the job's state to 'erroneous' or 'available'
	private void jobDone(final StoredQueryRow job, final boolean error) {
		// Goes through the geodatabase row API instead of SQL: it fetches the row by object id and
		// writes 3 (erroneous) or 2 (available), the same numbers as the state constants, into the
		// field at index 3. store() persists the change.
		try {
			final ITable table = m_sdeAccessWorkspace.openTable(PREDEFINED_DATASETS_TABLE);
			final IRow row = table.getRow(job.getObjectID());
			if (error) {
				row.setValue(3, 3);
			} else {
				row.setValue(3, 2);
			}
			row.store();
		} catch (Exception e) {
			// A failure to open the table, fetch the row or store it surfaces as
			// IllegalStateException.
			throw new IllegalStateException("insert into database failed ! Msg:" + e, e);
		}
	}

	// marks the job as processing and increments its version
	private boolean lockJob(final StoredQueryRow job) {

		// Optimistic lock: the WHERE includes the version read earlier and the SET raises it by
		// one. Job 7 at version 4 gives "UPDATE t SET STATE=1,VERSION=5 WHERE OBJECTID=7 AND
		// VERSION=4", so a row whose version has changed since it was read is left untouched.
		StringBuffer sqlquery = new StringBuffer().append("UPDATE ")
				.append(PREDEFINED_DATASETS_TABLE).append(" SET ");
		sqlquery.append(COL_STATE).append("=").append(
				COL_STATE_PROCESSING).append(",");
		sqlquery.append(COL_VERSION).append("=").append(job.getVersion() + 1);
		sqlquery.append(" WHERE ");
		sqlquery.append(COL_OBJECTID).append("=");
		sqlquery.append(job.getObjectID()).append(" AND ");
		sqlquery.append(COL_VERSION).append("=");
		sqlquery.append(job.getVersion());
		boolean success = true;
		try {
			m_sdeAccessWorkspace.executeSQL(sqlquery.toString());
		} catch (Exception e) {
			success = false;
			throw new IllegalStateException("insert into database failed ! Msg:" + e, e);
		}
		// The in-memory row is updated to match what was written, so later updates on the same
		// object start from the new version.
		if (success) {
			job.setState((short) 1);
			job.setVersion((short) (job.getVersion() + 1));
		}

		return success;
	}


	/**
	 * returns a query object that will access the predefined datasets table
	 *
	 * @return the query object
	 */
	protected IQueryDef buildCreateStoredQuery
	(String whereExpression, String postfixExpression,
	 Sde4Workspace sde,
	 boolean getBlobResultField) {

		try {
			// The proxy exposes the query definition as IQueryDef2, the interface that offers
			// setPostfixClause.
			IQueryDef2 def = new IQueryDef2Proxy(sde.createQueryDef());
			def.setTables(PREDEFINED_DATASETS_TABLE);
			// Only callers passing true receive the RESULT blob; the parser sets it only when the
			// field is present.
			if (!getBlobResultField) {
				def.setSubFields(ALL_COLS);
			} else {
				def.setSubFields(ALL_COLS + ",RESULT");
			}

			// Empty strings leave the clause unset; a null throws NullPointerException here, which
			// the catch turns into IllegalStateException.
			if (!whereExpression.isEmpty()) {
				def.setWhereClause(whereExpression);
			}
			if (!postfixExpression.isEmpty()) {
				def.setPostfixClause(postfixExpression);
			}


			return def;
		} catch (Exception ex) {
			throw new IllegalStateException("can't create query! Msg:" + ex, ex);
		}
	}

	/**
	 * executes the given sql-statement at the database backing the predefined
	 * datasets table
	 *
	 * @param whereExpression  where clause
	 * @param postfixExpression ...
	 * @param sde               database access
	 * @return iterable that wraps the response
	 */
	protected Iterable<StoredQueryRow> executeStoredQuerySQL
	(final String whereExpression, final String postfixExpression,
	 final Sde4Workspace sde) {

		// The definition is built once, but each iterator() call evaluates it again, so every
		// iteration sees the current table contents.
		final IQueryDef def = buildCreateStoredQuery(whereExpression, postfixExpression, sde, false);

		return new Iterable<StoredQueryRow>() {

			@Override
			public Iterator<StoredQueryRow> iterator() {
				try {
					final ICursor cursor = def.evaluate();
					final List<StoredQueryRow> rows = new ArrayList<StoredQueryRow>();
					try {
						// The parser returns null for a null row, and that null marks the end of
						// the cursor.
						StoredQueryRow r = StoredQueryRowParser.createPredefinedDatasetFromRow(cursor.nextRow());
						while (r != null) {
							rows.add(r);
							r = StoredQueryRowParser.createPredefinedDatasetFromRow(cursor.nextRow());
						}
					} finally {
						// The cursor is released in finally, even when parsing a row throws, for
						// example a ClassCastException from an unexpected column type.
						Cleaner.release(cursor);
					}
					final Iterator<StoredQueryRow> rowIt = rows.iterator();

					return new Iterator<StoredQueryRow>() {

						// Rows are read one ahead from the rows already fetched. hasNext only
						// checks the prefetched row, and the end of the fetched rows ends iteration.
						private StoredQueryRow m_curRow = rowIt.hasNext() ? rowIt.next() : null;

						@Override
						public boolean hasNext() {
							return m_curRow != null;
						}

						@Override
						public StoredQueryRow next() {
							StoredQueryRow curRow = m_curRow;
							try {
								m_curRow = rowIt.hasNext() ? rowIt.next() : null;
								return curRow;
							} catch (Exception e) {
								throw new IllegalStateException("can't obtain next row! Msg:" + e, e);
							}
						}

						// remove is a no-op; it changes neither the list nor the table.
						@Override
						public void remove() {
						}

					};
				} catch (Exception e) {
					// Failures in evaluating the query or parsing its rows are wrapped here, at
					// the moment iteration starts.
					throw new IllegalStateException("can't evaluate database response ! Msg:"+e, e);
				}
			}
		};
	}

	@Override
	public void release() {
		// Safe to call when construction failed before the workspace was assigned, thanks to the
		// null check.
		if (m_sdeAccessWorkspace != null) {
			m_sdeAccessWorkspace.release();
		}
	}

		/* helper classes*/

	/** creates stored query entities from table rows and XML nodes */
	public static class StoredQueryRowParser {

		/**
		 * creates a predefined dataset entity and fills it with the parameters
		 * of the given row
		 *
		 * @param row a row of the predefined datasets table
		 * @return the new predefined dataset entity
		 * @throws AutomationException retrieving field values failed
		 * @throws IOException         retrieving field values failed
		 */
		private static StoredQueryRow createPredefinedDatasetFromRow(IRow row)
				throws AutomationException, IOException {

			// A null row is how the cursor signals its end, and null is passed back to end the
			// loop.
			if (row == null) {
				return null;
			}

			final IFields fields = row.getFields();
			StoredQueryRow info = new StoredQueryRow();

			// Values are cast to their expected Java types: Integer for OBJECTID, String for text,
			// Date for dates, Short for the small numbers. A column of another type fails with
			// ClassCastException.
			info.setObjectID((Integer) row.getValue(fields
					.findField(COL_OBJECTID)));
			info.setIdentifier((String) row.getValue(fields
					.findField(COL_IDENTIFIER)));
			info.setQuery((String) row.getValue(fields.findField(COL_QUERY)));

			Short state = (Short) row.getValue(fields.findField(COL_STATE));
			// A null state maps to -1, which matches none of the state codes; UPDATEINTERVAL and
			// VERSION follow the same rule below.
			info.setState(state == null ? (short) -1 : state.shortValue());

			info.setDescription((String) row.getValue(fields
					.findField(COL_DESCRIPTION)));

			info.setStartDate((Date) row.getValue(
					fields.findField(COL_START_DATE)));

			info.setEndDate((Date) row.getValue(fields.findField(COL_END_DATE)));

			Short updateInterval = (Short) row.getValue(fields
					.findField(COL_UPDATEINTERVAL));
			info.setUpdateInterval(updateInterval == null ? (short) -1
					: updateInterval.shortValue());

			Short version = (Short) row.getValue(fields
					.findField(COL_VERSION));
			info.setVersion(version == null ? (short) -1 : version.shortValue());

			info.setType((String) row.getValue(fields.findField(COL_TYPE)));

			Short active = (Short) row.getValue(fields.findField(COL_ACTIVE));
			// Only exactly 1 counts as active; null, 0 or any other value gives false.
			info.setActive(active != null && active == 1 ? true : false);
			// findField returns -1 for an absent field; executeStoredQuerySQL always builds its
			// query without RESULT, so its rows never carry a result.
			if (fields.findField(COL_RESULT) != -1) {
				info.setResult(row.getValue(fields.findField(COL_RESULT)));
			}

			return info;
		}

		/**
		 * Builds a partial entity from an XML node: only the identifier (the "id" attribute) and
		 * the description (the wfs:Title value) are set, and every other field keeps its default.
		 */
		public StoredQueryRow createPredefinedDatasetFromNode(Node node) throws Exception {

			if (node == null) {
				return null;
			}

			StoredQueryRow info = new StoredQueryRow();

			info.setIdentifier(ValueUtil.chkStr(DOMUtil.getNodeAttributeValue(node, "id")));
			info.setDescription(ValueUtil.chkStr(DOMUtil.getNodeValue(node, "//wfs:Title")));

			return info;
		}
	}



	/**
	 * Builds an OGC ServiceExceptionReport with the message inside CDATA. The code attribute is
	 * left out when the code is null or empty; code "server.unknown" gives <ServiceException
	 * code="server.unknown" >.
	 */
	private byte[] getErrorMessageChunk(String code, String msg) {
		final StringBuffer exMessage = new StringBuffer(256);
		exMessage.append(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"));
		exMessage
				.append("<ServiceExceptionReport xmlns=\"http://www.opengis.net/ogc\" >");
		exMessage.append("<ServiceException");
		if (code != null && code.length() > 0) {
			exMessage.append(" code=\"");
			exMessage.append(code);
			exMessage.append("\" ");
		}
		exMessage.append(">");
		exMessage.append("<![CDATA[");
		exMessage.append(msg);
		exMessage.append("]]>");
		exMessage.append("</ServiceException>");
		exMessage.append("</ServiceExceptionReport>");
		try {
			// UTF-8 is a charset every Java platform must support, so the empty-array fallback is
			// not expected to be reached.
			return exMessage.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}

	// doubles single quotes so the value can be used inside an SQL string literal
	private static String escapeSql(String value) {
		// "it's" becomes "it''s". Null stays null, which StringBuilder and StringBuffer append as
		// the text "null".
		return value == null ? null : value.replace("'", "''");
	}

	// parses an object id given as text into its numeric value
	private static long parseObjectId(String objectid) {
		try {
			// String.valueOf turns a null id into "null", which fails to parse and becomes
			// IllegalArgumentException like any non-numeric text; " 42 " parses to 42 after trim.
			return Long.parseLong(String.valueOf(objectid).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid object id: " + objectid, e);
		}
	}

}
