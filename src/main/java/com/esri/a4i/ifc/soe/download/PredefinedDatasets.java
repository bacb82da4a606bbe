package com.esri.a4i.ifc.soe.download;

import com.esri.a4i.ifc.soe.api.Disposable;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.xtraserver.IExecuteWFS;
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
import com.esri.arcgis.system.MemoryBlobStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Manages the PredefinedDatasets table as a job queue. Rows move from state 0 (new) to 1
 * (processing) when locked, then to 2 (available) or 3 (erroneous) once a zip has been written.
 */
public class PredefinedDatasets implements Disposable {

    /**
     * name of the table with predefined dataset infos.
     */
    private static final String PREDEFINED_DATASETS_TABLE = "PredefinedDatasets";

    /**
     * predefined datasets table object id number column.
     */
    public static final String COL_OBJECTID = "OBJECTID";

    /**
     * predefined datasets table identifier column.
     */
    public static final String COL_IDENTIFIER = "IDENTIFIER";

    /**
     * predefined datasets table query column.
     */
    public static final String COL_QUERY = "QUERY";

    /**
     * predefined datasets table state column.
     */
    public static final String COL_STATE = "STATE";

    /**
     * state when created without result (waiting for processing).
     */
    public static final String COL_STATE_NEW = "0";

    /**
     * state when get from queue for processing.
     */
    public static final String COL_STATE_PROCESSING = "1";


    /**
     * state when processed successfull.
     */
    public static final String COL_STATE_AVAILABLE = "2";

    /**
     * state when processed failed.
     */
    public static final String COL_STATE_ERRORNEOUS = "3";

    /**
     * predefined datasets table description column.
     */
    public static final String COL_DESCRIPTION = "DESCRIPTION";

    /**
     * predefined datasets table start date column.
     */
    public static final String COL_START_DATE = "START_DATE";

    /**
     * predefined datasets table end date column.
     */
    public static final String COL_END_DATE = "END_DATE";

    /**
     * predefined datasets table update interval column.
     */
    public static final String COL_UPDATEINTERVAL = "UPDATEINTERVAL";

    /**
     * predefined datasets table version column.
     */
    public static final String COL_VERSION = "VERSION";

    /**
     * predefined datasets table type column.
     */
    public static final String COL_TYPE = "TYPE_";

    /**
     * predefined datasets table active column.
     */
    public static final String COL_ACTIVE = "ACTIVE";

    /**
     * predefined datasets table blob column with result.
     */
    public static final String COL_RESULT = "RESULT";

    /**
     * Filled with the service URL by addPredefinedDataset and used by clearLockedJobs to limit the
     * reset to one service.
     */
    public static final String COL_SERVICEID = "SERVICEID";

    /**
     * list of predefined datasets table fields.
     */
    private static final String ALL_COLS = COL_OBJECTID + ","
                                           + COL_IDENTIFIER + ","
                                           + COL_QUERY + ","
                                           + COL_STATE + ","
                                           + COL_DESCRIPTION + ","
                                           + COL_START_DATE + ","
                                           + COL_END_DATE + ","
                                           + COL_UPDATEINTERVAL + ","
                                           + COL_VERSION + ","
                                           + COL_TYPE + ","
                                           + COL_ACTIVE;

    /**
     * object for accessing the database with access to the blob column.
     */
    private Sde4Workspace m_sdeAccessWorkspace;

    /**
     * object for accessing the application messages (text).
     */
    private MessageResources m_messageResources;

    /**
     * list of OBJECTIDs of already retrieved predefined datasets and
     * preselected ones..
     */
    private ArrayList<Integer> retrievedPredefinedDatasets = new ArrayList<Integer>();


    /**
     * Holds predefined dataset table row data.
     */
    public static class PredefinedDatasetRow {
        /**
         * field objectid.
         */
        private       int m_objectID;
        /**
         * field identifier.
         */
        private       String m_identifier;
        /**
         * field query.
         */
        private       String m_query;
        /**
         * field state.
         */
        private       short m_state;
        /**
         * field description.
         */
        private       String m_description;
        /**
         * field result (blob).
         */
        private       MemoryBlobStream m_result;
        /**
         * field start date.
         */
        private       Date m_startDate;
        /**
         * field end date.
         */
        private       Date m_endDate;
        /**
         * field update interval.
         */
        private       short m_updateInterval;
        /**
         * field version.
         */
        private       short m_version;
        /**
         * field type.
         */
        private       String m_type;
        /**
         * field active.
         */
        private       boolean m_active;

        /**
         * creates a new predefined dataset table row
         * with data from passed row object.
         *
         * @param row datastore row
         *
         * @return predefined dataset table row object
         *
         * @throws AutomationException
         * @throws IOException
         */
        private static PredefinedDatasetRow fromRow( IRow row ) throws AutomationException, IOException
        {

            // A null row is the end-of-cursor marker and is passed through as null.
            if ( row == null )
            {
                return null;
            }

            IFields fields = row.getFields();

            PredefinedDatasetRow info = new PredefinedDatasetRow();
            // The casts assume OBJECTID comes back as Integer, the numeric state columns as Short,
            // and the dates as Date.
            info.setObjectID( ( Integer ) row.getValue( fields.findField( COL_OBJECTID ) ) );
            info.setIdentifier( ( String ) row.getValue( fields.findField( COL_IDENTIFIER ) ) );
            info.setQuery( ( String ) row.getValue( fields.findField( COL_QUERY ) ) );
            Short  state = ( Short )   row.getValue( fields.findField( COL_STATE ) );
            // Missing STATE, UPDATEINTERVAL and VERSION values are stored as -1. ACTIVE is true
            // only for the value 1.
            info.setState( state == null ? -1 : state.shortValue() );
            info.setDescription( ( String ) row.getValue( fields.findField( COL_DESCRIPTION ) ) );
            info.setStartDate( ( Date ) row.getValue( fields.findField( COL_START_DATE ) ) );
            info.setEndDate( ( Date ) row.getValue( fields.findField( COL_END_DATE ) ) );
            Short   updateInterval = ( Short )  row.getValue( fields.findField( COL_UPDATEINTERVAL ) );
            info.setUpdateInterval( updateInterval == null ? -1 : updateInterval.shortValue() );
            Short  version =  ( Short ) row.getValue( fields.findField( COL_VERSION ) );
            info.setVersion( version == null ? -1 : version.shortValue() );
            info.setType( ( String ) row.getValue( fields.findField( COL_TYPE ) ) );
            Short   active =  ( Short ) row.getValue( fields.findField( COL_ACTIVE ) );
            info.setActive( active != null && active.shortValue() == 1 );

            if ( fields.findField( COL_RESULT ) != -1 )
            {
                info.setResult( row.getValue( fields.findField( COL_RESULT ) ) );
            }

            return info;
        }

        /**
         * get the objectID.
         *
         * @return value from objectid column.
         */
        public int getObjectID()
        {
            return m_objectID;
        }

        /**
         * set the objectID.
         *
         * @param value to set
         */
        public void setObjectID( int value )
        {
            m_objectID = value;
        }

        /**
         * get the identifier.
         *
         * @return value from identifier column.
         */
        public String getIdentifier()
        {
            return m_identifier;
        }

        /**
         * set the identifier.
         *
         * @param value to set
         */
        public void setIdentifier( String value )
        {
            m_identifier = value;
        }

        /**
         * get the query.
         *
         * @return value from query column.
         */
        public String getQuery()
        {
            return m_query;
        }

        /**
         * set the query.
         *
         * @param value to set
         */
        public void setQuery( String value )
        {
            m_query = value;
        }

        /**
         * get the state.
         *
         * @return value from state column.
         */
        public short getState()
        {
            return m_state;
        }

        /**
         * set the state.
         *
         * @param value to set
         */
        public void setState( short value )
        {
            m_state = value;
        }

        /**
         * get the description.
         *
         * @return value from description column.
         */
        public String getDescription()
        {
            return m_description;
        }

        /**
         * set the description.
         *
         * @param value to set
         */
        public void setDescription( String value )
        {
            m_description = value;
        }

        /**
         * get the result.
         *
         * @return value from result column.
         */
        public MemoryBlobStream getResult()
        {
            return m_result;
        }


        /**
         * set the result.
         *
         * @param value to set
         */
        public void setResult( Object value )
        {
            // Values that are not a MemoryBlobStream, including null, leave the current result
            // unchanged.
            if ( value instanceof MemoryBlobStream )
            {
                m_result =  ( MemoryBlobStream ) value;
            }
        }

        /**
         * get the start date.
         *
         * @return value from start date column.
         */
        public Date getStartDate()
        {
            return m_startDate;
        }

        /**
         * set the start date.
         *
         * @param value to set
         */
        public void setStartDate( Date value )
        {
            m_startDate = value;
        }

        /**
         * get the end date.
         *
         * @return value from end date column.
         */
        public Date getEndDate()
        {
            return m_endDate;
        }

        /**
         * set the end date.
         *
         * @param value to set
         */
        public void setEndDate( Date value )
        {
            m_endDate = value;
        }

        /**
         * get the update interval.
         *
         * @return value from update interval column.
         */
        public short getUpdateInterval()
        {
            return m_updateInterval;
        }


        /**
         * set the update interval.
         *
         * @param value to set
         */
        public void setUpdateInterval( short value )
        {
            m_updateInterval = value;
        }

        /**
         * get the version.
         *
         * @return value from version column.
         */
        public short getVersion()
        {
            return m_version;
        }

        /**
         * set the version.
         *
         * @param value to set
         */
        public void setVersion( short value )
        {
            m_version = value;
        }

        /**
         * get the type.
         *
         * @return value from type column.
         */
        public String getType()
        {
            return m_type;
        }

        /**
         * set the type.
         *
         * @param value to set
         */
        public void setType( String value )
        {
            m_type = value;
        }

        /**
         * get the active.
         *
         * @return value from active column.
         */
        public boolean isActive()
        {
            return m_active;
        };

        /**
         * set active.
         *
         * @param value to set
         */
        public void setActive( boolean value )
        {
            m_active = value;
        }
    }

    /**
     * creates a new predefined dataset manager.
     *
     * @param workspace database workspace for accessing blob column
     * @param messageResources application resources (text)
     */
    public PredefinedDatasets( IWorkspace workspace, MessageResources messageResources )
    {
        // Queries, updates and executeSQL all go through the Sde4Workspace wrapper created here. A
        // workspace it cannot wrap is reported as IllegalStateException.
        if ( workspace == null )
        {
            throw new IllegalArgumentException( "<workspace> must not be null!" );
        }

        try
        {
            m_sdeAccessWorkspace = new Sde4Workspace( workspace );
        }
        catch ( IOException ioe )
        {
            throw new IllegalStateException( "no sde workspace. Msg: " + ioe, ioe );
        }

        m_messageResources = messageResources;
    }

    /**
     * get list of all predefined datasets.
     *
     * @return list of all predefined datasets
     */
    public Iterable<PredefinedDatasetRow> getAllPredefinedDatasets()
    {
        // "ORDER BY 1" sorts by the first selected column, OBJECTID, so the highest ids come
        // first. Iterating the result marks every row as retrieved.
        return executePredefinedDatasetQuery( "" ,  "ORDER BY 1 DESC", m_sdeAccessWorkspace );
    }

    /**
     * get the predefined datasets with the passed OBJECTID.
     *
     * @param id OBJECTID of requested row.
     * @return list of predefined datasets
     */
    public Iterable<PredefinedDatasetRow> getPredefinedDatasetById( int id )
    {
        return executePredefinedDatasetQuery( COL_OBJECTID + "=" + id, "", m_sdeAccessWorkspace );
    }

    /**
     * get list of new predefined datasets (not already retrieved previous).
     *
     * @return list of new predefined datasets
     */
    public Iterable<PredefinedDatasetRow> getNewPredefinedDatasets()
    {
        // The excluded ids become a chain of conditions. For retrieved ids 3 and 7 this gives
        // "OBJECTID<>3 AND OBJECTID<>7". With nothing retrieved the where clause is empty and
        // every row is returned.
        StringBuilder sb = new StringBuilder();
        Iterator<Integer> i = retrievedPredefinedDatasets.iterator();

        while ( i.hasNext() )
        {
            sb.append( COL_OBJECTID ).append( "<>" ).append( i.next().intValue() );

            if ( i.hasNext() )
            {
                sb.append( " AND " );
            }
        }

        // Ascending OBJECTID order, since column 1 of ALL_COLS is OBJECTID.
        return executePredefinedDatasetQuery( sb.toString(), "ORDER BY 1 ASC", m_sdeAccessWorkspace );
    }

    /**
     * check given identifier.
     * @param identifier
     * @return true, if identifier valid
     */
    public boolean checkUniqueIdentifier( String identifier )
    {
        // Check if identifier is already in use

        Iterable<PredefinedDatasetRow> rows = executePredefinedDatasetQuery( COL_IDENTIFIER + " ='" + escapeSqlLiteral( identifier ) + "'",
                                              "", m_sdeAccessWorkspace );
        // Only hasNext() is called, so the check never records the matching row as retrieved.
        return !rows.iterator().hasNext();
    }

    /**
     * insert a new  predefined dataset.
     *
     * @param identifier identifier
     * @param query query
     * @param serviceURL URL of the service with the ID
     */
    public void addPredefinedDataset( String identifier, String query, String serviceURL )
    {

        // Identifier, query and service URL are embedded as quoted literals, so each one passes
        // through escapeSqlLiteral.
        StringBuffer sqlquery = new StringBuffer()
        .append( "INSERT INTO " ).append( PREDEFINED_DATASETS_TABLE ).append( " (" )
        .append( COL_OBJECTID ).append( "," )
        .append( COL_IDENTIFIER ).append( "," )
        .append( COL_QUERY ).append( "," )
        .append( COL_TYPE ).append( "," )
        .append( COL_ACTIVE ).append( "," )
        .append( COL_VERSION ).append( "," )
        .append( COL_SERVICEID ).append( "," )
        .append( COL_STATE ).append( ") " )
        .append( "VALUES(" )
        .append( "COALESCE((SELECT MAX(" ).append( COL_OBJECTID ).append( ")+1 FROM " )
        .append( PREDEFINED_DATASETS_TABLE ).append( "),1),'" )
        .append( escapeSqlLiteral( identifier ) ).append( "','" )
        .append( escapeSqlLiteral( query ) ).append( "'," )
        .append( "'WFS'," ) // type
        .append( "1," ) // active
        .append( "0," ).append( "'" ).append( escapeSqlLiteral( serviceURL ) ).append( "'," ) // version, service id
        .append( "0" ).append( ")" ); // state
        try
        {
            m_sdeAccessWorkspace.executeSQL( sqlquery.toString() );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( MessageUtil.formatMessage(
                                                 "insert into database failed. SQL[{0}]! Msg:{1}",
                                                 new Object[] { sqlquery.toString(), e }
                                             ), e );
        }
    }

    /**
     * removes the passed predefined dataset from database storage.
     *
     * @param objectid id of predefined dataset to delete
     */
    public void removePredefinedDataset( int objectid )
    {

        StringBuffer sqlquery = new StringBuffer()
        .append( "DELETE FROM " ).append( PREDEFINED_DATASETS_TABLE )
        .append( " WHERE " );

        sqlquery.append( COL_OBJECTID ).append( "=" );
        sqlquery.append( objectid );

        try
        {
            m_sdeAccessWorkspace.executeSQL( sqlquery.toString() );
            // remove(Object) is used on purpose, because remove(int) would treat objectid as a
            // list index. Only one recorded occurrence of the id is dropped.
            retrievedPredefinedDatasets.remove( new Integer( objectid ) );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( MessageUtil.formatMessage(
                                                 "delete from database failed. SQL[{0}] ! Msg:{1}",
                                                 new Object[] { sqlquery.toString(), e.getMessage() }
                                             ), e );
        }
    }


    public void resetPredefinedDataset( int objectid )
    {
        StringBuffer sqlquery = new StringBuffer()
        .append( "UPDATE " ).append( PREDEFINED_DATASETS_TABLE );

        sqlquery.append( " SET " );

        // Putting the row back to state 0 makes getNextJob offer it again. VERSION is left as it
        // is.
        sqlquery.append( COL_STATE ).append( "=" ).append( COL_STATE_NEW );

        sqlquery.append( " WHERE " );

        sqlquery.append( COL_OBJECTID ).append( "=" );
        sqlquery.append( objectid );

        try
        {
            m_sdeAccessWorkspace.executeSQL( sqlquery.toString() );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( MessageUtil.formatMessage(
                                                 "updating database failed. SQL[{0}] ! Msg:{1}",
                                                 new Object[] { sqlquery.toString(), e.getMessage() }
                                             ), e );
        }
    }

    public void activatePredefinedDataset( int objectid )
    {
        StringBuffer sqlquery = new StringBuffer()
        .append( "UPDATE " ).append( PREDEFINED_DATASETS_TABLE );

        sqlquery.append( " SET " );

        // getResultByIdentifier only returns rows with ACTIVE=1, and fromRow reads only the value
        // 1 as active.
        sqlquery.append( COL_ACTIVE ).append( "=" ).append( 1 );

        sqlquery.append( " WHERE " );

        sqlquery.append( COL_OBJECTID ).append( "=" );
        sqlquery.append( objectid );

        try
        {
            m_sdeAccessWorkspace.executeSQL( sqlquery.toString() );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( MessageUtil.formatMessage(
                                                 "updating database failed. SQL[{0}] ! Msg:{1}",
                                                 new Object[] { sqlquery.toString(), e.getMessage() }
                                             ), e );
        }
    }

    public void deactivatePredefinedDataset( int objectid )
    {
        StringBuffer sqlquery = new StringBuffer()
        .append( "UPDATE " ).append( PREDEFINED_DATASETS_TABLE );

        sqlquery.append( " SET " );

        sqlquery.append( COL_ACTIVE ).append( "=" ).append( 0 );

        sqlquery.append( " WHERE " );

        sqlquery.append( COL_OBJECTID ).append( "=" );
        sqlquery.append( objectid );

        try
        {
            m_sdeAccessWorkspace.executeSQL( sqlquery.toString() );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( MessageUtil.formatMessage(
                                                 "updating database failed. SQL[{0}] ! Msg:{1}",
                                                 new Object[] { sqlquery.toString(), e.getMessage() }
                                             ), e );
        }
    }

    /**
     * unlock predefined datasets that are locked by other instances since a restart
     * of the application.
     * @param serviceId optional serviceId to limit unlock to jobs with this serviceId.
     */
    public void clearLockedJobs( String serviceId )
    {
        StringBuffer sqlquery = new StringBuffer()
        .append( "UPDATE " ).append( PREDEFINED_DATASETS_TABLE );

        sqlquery.append( " SET " );

        // Only rows left in state 1 (COL_STATE_PROCESSING) go back to state 0.
        sqlquery.append( COL_STATE ).append( "=" ).append( COL_STATE_NEW );

        sqlquery.append( " WHERE " );

        sqlquery.append( PredefinedDatasets.COL_STATE ).append( "=" )
        .append( PredefinedDatasets.COL_STATE_PROCESSING );

        // A null or blank serviceId resets processing rows of every service. Otherwise only rows
        // whose SERVICEID equals it are reset, and that column holds the serviceURL given to
        // addPredefinedDataset.
        if ( serviceId != null && serviceId.trim().length() > 0 )
        {
            sqlquery.append( " AND " ).append( PredefinedDatasets.COL_SERVICEID )
            .append( "='" )
            .append( escapeSqlLiteral( serviceId ) )
            .append( "'" );
        }

        try
        {
            m_sdeAccessWorkspace.executeSQL( sqlquery.toString() );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( MessageUtil.formatMessage(
                                                 "updating database failed. SQL[{0}] ! Msg:{1}",
                                                 new Object[] { sqlquery.toString(), e.getMessage() }
                                             ), e );
        }
    }

    /**
     * locks and returns the next new predefined dataset job to process.
     * @return predefined dataset job, or null if there is no new job.
     * @throws IllegalStateException if locking the job failed.
     */
    public PredefinedDatasetRow getNextJob()
    {
        PredefinedDatasetRow job =  null;

        //get all unhandled jobs
        StringBuilder sb = new StringBuilder();
        sb.append( PredefinedDatasets.COL_STATE ).append( "=" )
        .append( PredefinedDatasets.COL_STATE_NEW );

        // Candidates are rows still in state 0 (COL_STATE_NEW). The first one whose lock succeeds
        // is returned, and null only when the query yields no rows. Iterating also records each
        // visited OBJECTID in retrievedPredefinedDatasets.
        Iterator<PredefinedDatasetRow> jobs = executePredefinedDatasetQuery( sb.toString(), "", m_sdeAccessWorkspace )
                                              .iterator();

        while ( jobs.hasNext() )
        {
            job = jobs.next();

            if ( lockJob( job ) )
            {
                break;
            }
        }

        return job;
    }

    /**
     * processes the passed predefined datatset job (request passed predefined dataset from the service
     * and store it at the destination of this dataset).
     *
     * @throws IllegalStateException if processing failed or was interrupted.
     */
    public void executeJob( PredefinedDatasetRow job, IExecuteWFS executeWFS, File outputDirectory )
    {
        // For identifier "roads" this writes outputDirectory/roads.zip holding a single entry
        // roads.xml.
        File datasetFile = new File( outputDirectory, job.getIdentifier() + ".zip" );

        try
        {
            // The identifier from the table becomes part of a file name. Values such as "../x"
            // would resolve outside outputDirectory, so they are rejected before any file is
            // touched.
            if ( !isInsideDirectory( outputDirectory, datasetFile ) )
            {
                throw new IOException( "invalid dataset identifier: " + job.getIdentifier() );
            }

            // Any earlier result for the same identifier is replaced by the new one.
            if ( datasetFile.exists() )
            {
                datasetFile.delete();
            }

            FileOutputStream fileout = new FileOutputStream( datasetFile );
            ZipOutputStream out = new ZipOutputStream( fileout );
            ZipEntry entry = new ZipEntry( job.getIdentifier() + ".xml" );
            String[] errorCode = new String[1];
            String[] errorMsg = new String[1];
            boolean isError = false;

            try
            {
                out.putNextEntry( entry );

                try
                {

                    executeWFS.processRequest( job.getQuery(), "POST", "", errorCode, errorMsg, "InspirePredefinedDatasetDownloadService" );

                    // An empty error code means the request succeeded and the response can be
                    // streamed. A null code throws here and ends up in the catch below as
                    // server.unknown.
                    if ( errorCode[0].isEmpty() )
                    {
                        // pipe result to result file
                        int[] nChar = new int[1];
                        String[] chunk = new String[1];

                        // The response is read in pieces of 512 and copied until nChar[0] is no
                        // longer positive or the thread is interrupted.
                        executeWFS.getNextChunkFromResponse( 512, nChar, chunk );

                        while ( !Thread.currentThread().isInterrupted() && nChar[0] > 0 )
                        {
                            // Each chunk is written as UTF-8 bytes, the same encoding the error
                            // report declares.
                            byte[] bchunk = chunk[0].getBytes( "UTF-8" );
                            out.write( bchunk, 0, bchunk.length );
                            executeWFS.getNextChunkFromResponse( 512, nChar, chunk );
                        }

                        // isInterrupted does not clear the flag, so the interrupt stays visible to
                        // the caller after it is turned into an error code here.
                        if ( Thread.currentThread().isInterrupted() )
                        {
                            errorCode[0] = "interrupted";
                            errorMsg[0] = "processing job interrupted";
                        }
                    }
                }
                catch ( Throwable e )
                {
                    errorCode[0] = "server.unknown";
                    errorMsg[0] = String.valueOf( e );
                }

                // On error the exception report is appended to the same entry, after whatever
                // response data was already written.
                if ( errorCode[0] != null && ! errorCode[0].isEmpty() )
                {
                    isError = true;
                    // write error report to zip
                    byte[] errorout = getErrorMessageChunk( errorCode[0], errorMsg[0] );
                    out.write( errorout, 0, errorout.length );
                }
            }
            finally
            {
                // The entry and the zip are closed even if writing fails. A failure here reaches
                // the outer catch and the job is marked erroneous.
                try
                {
                    out.closeEntry();
                    out.close();
                }
                finally
                {
                    fileout.close();
                }
            }

            // The final state is written only after the zip is closed: 2 when no error code was
            // set, otherwise 3.
            jobDone( job, isError );
        }
        catch ( Exception e )
        {
            // Any failure before or during writing marks the job as state 3 and is rethrown.
            jobDone( job, true );
            throw new IllegalStateException( "processing predefined dataset request failed ! Msg:" + e, e );
        }
    }

    /**
     * get URL of an already downloaded and existing dataset identified an get the URL.
     * @param identifier
     * @return
     */
    public String getResultByIdentifier( String identifier, SOEProcessContext soeContext )
    {
        PredefinedDatasetRow job =  null;
        String url = "";

        //get active processed jobs with this identifier
        StringBuilder sb = new StringBuilder();
        // Rows qualify when their state is 2 or 3 and they are active. In state 3 the zip, if
        // written, holds the exception report from executeJob.
        sb.append( PredefinedDatasets.COL_IDENTIFIER ).append( "='" ).append( escapeSqlLiteral( identifier ) )
        .append( "' AND (" )
        .append( PredefinedDatasets.COL_STATE ).append( "=" )
        .append( PredefinedDatasets.COL_STATE_AVAILABLE )
        .append( " OR " )
        .append( PredefinedDatasets.COL_STATE ).append( "=" )
        .append( PredefinedDatasets.COL_STATE_ERRORNEOUS )
        .append( ") AND " )
        .append( PredefinedDatasets.COL_ACTIVE ).append( "=1" );

        Iterator<PredefinedDatasetRow> jobs = executePredefinedDatasetQuery( sb.toString(), "", m_sdeAccessWorkspace, false ).iterator();

        // Only the first matching row is considered. The result is an empty string when no row
        // matches or its zip does not exist.
        if ( jobs.hasNext() )
        {
            job = jobs.next();

            // check if dataset is available
            File datasetsDirectory = new File( soeContext.getIFCPhysicalOutputDirectory() + "datasets/" );
            File f = new File( soeContext.getIFCPhysicalOutputDirectory() + "datasets/" + job.getIdentifier() + ".zip" );

            if ( isInsideDirectory( datasetsDirectory, f ) && f.exists() )
            {
                url = soeContext.getIFCVirtualOutputDirectory() + "datasets/" + job.getIdentifier() + ".zip";
            }
        }

        return url;
    }

    /**
     * stores state of passed handled job (error or done) in database.
     *
     * @param job job which is processed (done)
     * @param error whether error occured or not (error or done)
     */
    private void jobDone( PredefinedDatasetRow job, boolean error )
    {
        //set state in db
        try
        {
            // The row is fetched by OBJECTID and written back with row.store(), rather than
            // through executeSQL like the other updates.
            ITable table = m_sdeAccessWorkspace.openTable( PREDEFINED_DATASETS_TABLE );

            IRow row = table.getRow( job.getObjectID() );

            if ( error )
            {
                // Field index 3 receives 3 (COL_STATE_ERRORNEOUS) or 2 (COL_STATE_AVAILABLE). The
                // index refers to the field order of the table as opened here, so it must stay
                // aligned with the position of the STATE column.
                row.setValue( 3,  3 );
            }
            else
            {
                row.setValue( 3,  2 );
            }

            row.store();
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( "insert into database failed ! Msg:" + e, e );
        }
    }

    /**
     * tries to lock the passed predefined dataset for current predefined dataset executer.
     *
     * @param job row with predefined dataset to lock
     * @return true if database was updated successfully (so that only current predefined dataset
     *         with OBJECTID and VERSION of this predefined dataset has triggered database sql update)
     *
     * @throws IllegalStateException if update failed.
     */
    private boolean lockJob( PredefinedDatasetRow job )
    {
        // Moves a row from state 0 to 1 (COL_STATE_PROCESSING) and increments VERSION in one
        // statement. Database errors surface as IllegalStateException, not as a false return.
        StringBuffer sqlquery = new StringBuffer()
        .append( "UPDATE " ).append( PREDEFINED_DATASETS_TABLE )
        .append( " SET " );

        sqlquery
        .append( COL_STATE ).append( "=" ).append( COL_STATE_PROCESSING ).append( "," )
        .append( COL_VERSION ).append( "=" ).append( job.getVersion() + 1 );

        sqlquery.append( " WHERE " );

        // Matching both OBJECTID and the VERSION read earlier means the update only applies while
        // no other writer has bumped VERSION since the row was read. The SET clause raises VERSION
        // by one, e.g. 4 becomes 5, so a second writer holding version 4 no longer matches.
        sqlquery
        .append( COL_OBJECTID ).append( "=" ).append( job.getObjectID() )
        .append( " AND " )
        .append( COL_VERSION ).append( "=" ).append( job.getVersion() );

        boolean success = true;

        try
        {
            m_sdeAccessWorkspace.executeSQL( sqlquery.toString() );
        }
        catch ( Exception e )
        {
            success = false;
            throw new IllegalStateException( "insert into database failed ! Msg:" + e, e );
        }

        // The in-memory row is updated to mirror the SQL: state 1 (COL_STATE_PROCESSING) and the
        // incremented version, so a later lock attempt on the same object uses the new VERSION.
        if ( success )
        {
            // if succefully locke we can set values of passed job object
            job.setState( ( short ) 1 );
            job.setVersion( ( short )( job.getVersion() + 1 ) );
        }

        return success;
    }

    /**
     * creates a new query object for predefined datasets.
     *
     * @param whereExpression where expression
     * @param postfixExpression postfix expression e.g. order by
     * @param sde database workspace/instance
     * @param getBlobResultField whether get or not blob field
     * @return new query object
     */
    protected IQueryDef createPredefinedDatasetQuery( String whereExpression, String postfixExpression, Sde4Workspace sde, boolean getBlobResultField )
    {
        try
        {
            IQueryDef2 def  = ( IQueryDef2 ) new IQueryDef2Proxy( sde.createQueryDef() );
            def.setTables( PREDEFINED_DATASETS_TABLE );

            // The RESULT blob is only selected when asked for. fromRow checks whether the column
            // is present before reading it.
            if ( getBlobResultField == false )
            {
                def.setSubFields( ALL_COLS );
            }
            else
            {
                def.setSubFields( ALL_COLS + "," + COL_RESULT );
            }

            // An empty where or postfix expression leaves that clause unset. A null one fails and
            // is rethrown as IllegalStateException.
            if ( !whereExpression.isEmpty() )
            {
                def.setWhereClause( whereExpression );
            }

            if ( !postfixExpression.isEmpty() )
            {
                def.setPostfixClause( postfixExpression );
            }

            return def;
        }
        catch ( Exception ex )
        {
            throw new IllegalStateException( "can't create query! Msg:" + ex, ex );
        }
    }

    /**
     * create and evaluate a new query object for predefined datasets.
     *
     * @param whereExpression where expression
     * @param postfixExpression postfix expression e.g. order by
     * @param sde sde database workspace to get column values
     * @return iterator over table row objects of query result.
     */
    protected Iterable<PredefinedDatasetRow> executePredefinedDatasetQuery( String whereExpression, String postfixExpression, Sde4Workspace sde )
    {
        return executePredefinedDatasetQuery( whereExpression, postfixExpression, sde, false );
    }

    /**
     * create and evaluate a new query object for predefined datasets.
     *
     * @param whereExpression where expression
     * @param postfixExpression postfix expression e.g. order by
     * @param sde sde database workspace to get column values
     * @param getBlobResultField whether get or not blob field
     * @return iterator over table row objects of query result.
     */
    protected Iterable<PredefinedDatasetRow> executePredefinedDatasetQuery( String whereExpression, String postfixExpression, Sde4Workspace sde, boolean getBlobResultField )
    {
        final IQueryDef def = createPredefinedDatasetQuery( whereExpression, postfixExpression, sde, getBlobResultField );

        // The query is evaluated lazily. Every call to iterator() runs def.evaluate() again, reads
        // all rows and releases the cursor.
        return new Iterable<PredefinedDatasetRow>() {
            @Override
            public Iterator<PredefinedDatasetRow> iterator() {
                try {
                    final ICursor cursor = def.evaluate();
                    final ArrayList<PredefinedDatasetRow> rows = new ArrayList<PredefinedDatasetRow>();
                    try {
                        PredefinedDatasetRow r = PredefinedDatasetRow.fromRow( cursor.nextRow() );
                        while ( r != null ) {
                            rows.add( r );
                            r = PredefinedDatasetRow.fromRow( cursor.nextRow() );
                        }
                    }
                    finally {
                        Cleaner.release( cursor );
                    }
                    final Iterator<PredefinedDatasetRow> rowIt = rows.iterator();
                    return new Iterator<PredefinedDatasetRow>() {

                        // One row is read ahead when the iterator is created, so hasNext() only
                        // tests the buffered row. A null marks the end of the rows.
                        private PredefinedDatasetRow m_curRow = rowIt.hasNext() ? rowIt.next() : null;

                        @Override
                        public boolean hasNext() {
                            return m_curRow !=  null;
                        }

                        @Override
                        public PredefinedDatasetRow next() {

                            // next() must only follow a true hasNext(). After the last row the
                            // buffered value is null and curRow.getObjectID() fails.
                            PredefinedDatasetRow curRow = m_curRow;
                            try {
                                m_curRow = rowIt.hasNext() ? rowIt.next() : null;
                            }
                            catch ( Exception e ) {
                                throw new IllegalStateException( "can't obtain next row! Msg:" + e, e );
                            }

                            // mark as already retrieved
                            retrievedPredefinedDatasets.add( new Integer( curRow.getObjectID() ) );

                            return curRow;
                        }

                        // remove() has no effect on the table or on the result.
                        @Override
                        public void remove() {
                        }
                    };
                }
                catch ( Exception e ) {
                    throw new IllegalStateException( "can't evaluate database response ! Msg:" + e, e );
                }
            }
        };
    }


    @Override
    public void release()
    {
        // Releases the wrapped workspace. The object must not be used afterwards.
        if ( m_sdeAccessWorkspace !=  null )
        {
            m_sdeAccessWorkspace.release();
        }
    }

    private byte[] getErrorMessageChunk( String s_MessageCode, String s_MessageText )
    {
        if ( s_MessageCode == null || s_MessageCode.length() == 0 )
        {
            s_MessageCode = "Server.Unkown";
        }
        StringBuffer exMessage = new StringBuffer( 256 );
        exMessage.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
        exMessage.append( "<ServiceExceptionReport xmlns=\"" + "http://www.opengis.net/ogc" + "\" >" );
        exMessage.append( "<ServiceException" );

        if ( ( s_MessageCode != null ) && ( s_MessageCode.length() > 0 ) )
        {
            exMessage.append( " code=\"" );
            exMessage.append( s_MessageCode );
            exMessage.append( "\" " );
        }

        exMessage.append( ">" );
        // The message text is wrapped in CDATA and inserted without XML escaping.
        exMessage.append( "<![CDATA[" );
        exMessage.append( s_MessageText );
        exMessage.append( "]]>" );
        exMessage.append( "</ServiceException>" );
        exMessage.append( "</ServiceExceptionReport>" );
        byte[] aErrorContent;

        try
        {
            // Every Java platform must support UTF-8, so the empty fallback only satisfies the
            // checked exception.
            aErrorContent = exMessage.toString().getBytes( "UTF-8" );
        }
        catch ( UnsupportedEncodingException u )
        {
            aErrorContent = new byte[0];
        }

        return aErrorContent;
    }

    /**
     * escapes single quotes of a value used inside a quoted sql string literal.
     * @param value value to escape, may be null
     * @return escaped value or null
     */
    private static String escapeSqlLiteral( String value )
    {
        // Single quotes are doubled, e.g. it's becomes it''s. A null value is returned as null,
        // and string concatenation turns it into the text "null".
        return value == null ? null : value.replace( "'", "''" );
    }

    /**
     * checks whether the passed file is located below the passed directory.
     * @param directory base directory, may be null for the working directory
     * @param file file to check
     * @return true, if file resolves to a location inside directory
     */
    private static boolean isInsideDirectory( File directory, File file )
    {
        try
        {
            // Canonical paths resolve ".." and symbolic links before the prefix test. A null
            // directory means the current working directory.
            String base = ( directory != null ? directory : new File( "" ) ).getCanonicalPath();
            String path = file.getCanonicalPath();

            // The trailing separator keeps "/out/data" from accepting "/out/database/x". The
            // directory itself, "/out/data", does not count as inside.
            if ( !base.endsWith( File.separator ) )
            {
                base = base + File.separator;
            }

            return path.startsWith( base );
        }
        catch ( IOException e )
        {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * if existing replace all separators (/,\) standard java file separator.
     * @param path to check
     * @return checked path
     */
    private String checkSeparator( String path )
    {
        // Runs of "/" or "\" collapse into one platform separator, e.g. "a//b\c" becomes "a/b/c"
        // on Unix. The replacement is escaped because replaceAll treats backslash and dollar in it
        // specially.
        return path.replaceAll( "[/\\\\]+" , MessageUtil.escapeReplacement( File.separator ) );
    }
}
