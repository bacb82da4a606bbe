package com.esri.a4i.soe.atom.handler;

import com.esri.arcgis.carto.IMapServerDataAccess;
import com.esri.arcgis.carto.IMapServerInit2;
import com.esri.arcgis.geodatabase.FeatureClass;
import com.esri.arcgis.geodatabase.IFeature;
import com.esri.arcgis.geodatabase.IFeatureCursor;
import com.esri.arcgis.geodatabase.QueryFilter;
import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Cleaner;
import com.esri.arcgis.interop.extn.ArcGISExtension;
import com.esri.arcgis.interop.extn.ServerObjectExtProperties;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectHelper;
import com.esri.arcgis.server.ResponseStreamer;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONException;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.ILog;
import com.esri.arcgis.system.IRESTRequestHandler;
import com.esri.arcgis.system.ServerUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Map service extension that answers REST resources and operations on the feature class from
 * init(). The streaming operations write their body through ResponseStreamer and return null, so
 * the REST handler has no byte array to send.
 */
@ArcGISExtension
@ServerObjectExtProperties(displayName = "Streamer REST SOE",
    description = "Streamer REST SOE")
public class StreamerRESTSOE implements IServerObjectExtension, IRESTRequestHandler {

    private static final long serialVersionUID = 1L;

    private ILog serverLog;
    private IMapServerDataAccess mapServerDataAccess;
    private FeatureClass fc;

    private IServerObjectHelper soHelper;

    public StreamerRESTSOE() throws Exception {
    }

    @Override
    public void init(IServerObjectHelper soh)
        throws IOException, AutomationException {
        serverLog = ServerUtilities.getServerLogger();
        // cast the server object to a map server data access interface.
        mapServerDataAccess = (IMapServerDataAccess) soh.getServerObject();
        soHelper = soh;

        // Built once here and reused by every request; getFeatures and getJSONStreamOp both depend
        // on it, and shutdown clears it.
        fc = new FeatureClass(mapServerDataAccess.getDataSource("", 0));

        serverLog.addMessage(3, 200, "Initialized " + getClass().getName() + " SOE.");
    }

    @Override
    public void shutdown() throws IOException, AutomationException {
        serverLog.addMessage(3, 200, "Shutting down " + getClass().getName() + " SOE.");
        serverLog = null;
        mapServerDataAccess = null;
        
        fc = null;
    }

    /*********************** REST API *******************************
     * Provide REST API for this SOE.
     */
    /**
     * Handle the root resource request, i.e. the SOE response.
     *
     * @param outputFormat holds the request's output format (json/xml)
     * @param requestPropertiesJSON
     * @param responsePropertiesMap holds the response headers.
     * @return byte array holding the root resource's name and description
     * @throws Exception
     */
    private byte[] getRootResource(String outputFormat,
        JSONObject requestPropertiesJSON,
        Map<String, String> responsePropertiesMap) throws Exception {
        JSONObject json = new JSONObject();

        json.put("name", "root resource");
        json.put("description", "StreamingSOE1 description");

        return json.toString().getBytes("utf-8");
    }

    /**
     * Handle the everything resource request
     * @param capabilitiesList holds a list of capabalities for this SOE.
     * @param outputFormat holds the request's output format (json/xml)
     * @param requestPropertiesJSON
     * @param responsePropertiesMap holds the response headers.
     * @return a byte array holding geometry info of the input feature class.
     * @throws Exception
     */
    private byte[] getSubresourceEverything(String capabilitiesList,
        String outputFormat,
        JSONObject requestPropertiesJSON,
        Map<String, String> responsePropertiesMap) throws Exception {        
        // endAt -1 means no upper objectid bound, so this returns every feature from objectid 1 as
        // indented JSON.
        return getFeatures(1, -1).toString(4).getBytes("utf-8");
    } // getSubresourceEverything
    
    /*
     * getEverything Op
     */
    private byte[] getEverythingOp(JSONObject operationInput,
        Map<String, String> responsePropertiesMap) throws Exception {

        // This is the only path that sets a response header; handleRESTRequest serializes the map
        // into responseProperties[0].
        responsePropertiesMap.put("Content-Type", "application/json");

        int startFeatureId = 1;
        if (operationInput.has("startFeatureId")) {
            startFeatureId = operationInput.getInt("startFeatureId");
            
            // if user requests OID < 1 use 1
            if (startFeatureId < 1) {
                startFeatureId = 1;
            }
        }
        // Any value <= 0, including this default, leaves the query without an upper bound. A
        // positive end is exclusive: start 5, end 10 returns objectids 5 to 9.
        int endFeatureId = -1;
        if (operationInput.has("endFeatureId")) {
            endFeatureId = operationInput.getInt("endFeatureId");            
        }

        return getFeatures(startFeatureId, endFeatureId).toString(4).getBytes("utf-8");
    } // getEverythingOp
  
    /**
     * Stream JSON data back to user in chunks, e.g. 30 or 500 or 1000 features
     * at a time; as user waits..
     * @param operationInput
     * @return null since we used the response streamer for output.
     * @throws Exception
     */
    private byte[] getJSONStreamOp(JSONObject operationInput)
            throws Exception {
        try {
            // Default is 100 features per chunk. A requested size below 1 becomes 1, so startAt
            // always advances and the loop ends.
            int numFeaturesPerChunk = 100;
            if (operationInput.has("numFeaturesPerChunk")) {
                numFeaturesPerChunk = operationInput.getInt("numFeaturesPerChunk");

                // if user requests a chunk size < 1 use 1
                if (numFeaturesPerChunk < 1) {
                    numFeaturesPerChunk = 1;
                }
            }
            ResponseStreamer out = new ResponseStreamer();
            out.init("application/json", "utf-8");
            try {
                // Chunks continue while rows remain at or above the chunk start objectid, so gaps
                // in the objectids are stepped over.
                // Chunks are half-open objectid ranges. With 250 rows and 100 per chunk: [1,101),
                // [101,201), [201,301). Each chunk is written as its own JSON object, with no array
                // around them.
                for (int startAt = 1; hasFeaturesFrom(startAt); startAt += numFeaturesPerChunk) {
                    JSONObject json = getFeatures(startAt, startAt + numFeaturesPerChunk);
                    byte[] jsonBytes = json.toString().getBytes("utf-8");
                    out.write(jsonBytes);
                    // Pauses 100 ms between chunks, so 250 rows at 100 per chunk take at least 300 ms.
                    Thread.sleep(100);
                }
            } finally {
                out.close();
            }
        } catch (Exception ex) {
            serverLog.addMessage(3, 200, "Exception occurred in handlStringWebRequest " + ex);
            throw ex;
        }

        return null;
    } // getJSONStreamOp
    
    /**
     * Stream XML data!
     * @param operationInput
     * @return null since we used the response streamer for output.
     * @throws Exception
     */
    private byte[] getXMLStreamOp(JSONObject operationInput)
            throws Exception {
        
        ResponseStreamer out = new ResponseStreamer();
        out.init("application/xml", "utf-8");
        try {
            // example of streaming back to the user some XML data.
            String xmlFilePath = getFilePath("JavaSimpleSOAPSOE.xml");
            stream(out, xmlFilePath);
        } finally {
            out.close();
        }

        return null;
    } // getXMLStreamOp
    
    /**
     * Stream image data.
     * @param operationInput
     * @return null since we used the response streamer for output.
     * @throws Exception
     */
    private byte[] getImageStreamOp(JSONObject operationInput)
            throws Exception {
        
        ResponseStreamer out = new ResponseStreamer();
        out.init("image/png", "utf-8");
        try {
            // example of streaming back to the user an image.
            String pngFilePath = getFilePath("pic.png");
            stream(out, pngFilePath);
        } finally {
            out.close();
        }

        return null;
    } // getImageStreamOp
    
    /**
     * Stream Audio data.
     * @param operationInput
     * @return null since we used the response streamer for output.
     * @throws Exception
     */
    private byte[] getAudioStreamOp(JSONObject operationInput)
            throws Exception {
        
        ResponseStreamer out = new ResponseStreamer();
        out.init("audio/mpeg", "utf-8");
        try {
            // example of streaming back to the user audio.
            String mp3FilePath = getFilePath("ola.mp3");
            stream(out, mp3FilePath);
        } finally {
            out.close();
        }

        return null;
    } // getAudioStreamOp
    
    private String getFilePath(String fileName) throws Exception {
        IServerObject so = soHelper.getServerObject();
        IMapServerInit2 mapServerInit = (IMapServerInit2) so;
        String outputDirAbsolutePath = mapServerInit.getPhysicalOutputDirectory();
        // The directory and file name are joined with no separator, so the path only resolves if
        // the output directory string ends with one.
        return outputDirAbsolutePath + fileName;
    } // getFilePath
    
    /**
     * Copies the file to the streamer in reads of up to 32 KB. Each pass sleeps 100 ms, including
     * the final pass that returns -1.
     */
    private void stream(ResponseStreamer out, String filePath) throws Exception {
        File file = new File(filePath);

	FileInputStream fis = new FileInputStream(file);
        if (fis != null) {
            try {
                int bufferSize = 32 * 1024;
                byte[] b = new byte[bufferSize];
                int available = 0;
                while (available != -1) {
                    available = fis.read(b);
                    if (available > 0) {
                        // send only the bytes actually read
                        out.write(Arrays.copyOf(b, available));
                    }
                    Thread.sleep(100);
                }
            } finally {
                fis.close();
            }
        } // endif
    } // stream
    
    // helper method, that queries the intputFeatureClass.
    private JSONObject getFeatures(int startAt, int endAt) throws Exception {
        // Both bounds are ints, so the where clause only ever holds numbers. endAt <= 0 drops the
        // upper bound.
        String query = "";
        if (endAt <= 0) {
            query = "objectid >= " + startAt;
        } else {
           query = "objectid >= " + startAt + " AND objectid < " + endAt;
        }
        
        long before = Calendar.getInstance().getTimeInMillis();

        QueryFilter filter = new QueryFilter();
        filter.setWhereClause(query);

        // A non-recycling cursor returns a separate feature object for each row. The loop reads
        // shapes and objectids only.
        IFeatureCursor featureCursor = fc.search(filter, false);

        IFeature feature = featureCursor.nextFeature();
        JSONArray geometries = new JSONArray();
        while (feature != null) {
            IGeometry shape = feature.getShape();
            JSONObject infoJSON = new JSONObject();
            infoJSON.put("id", feature.getOID());
            infoJSON.put("geometry", ServerUtilities.getJSONFromGeometry(shape));
            geometries.put(infoJSON);

            feature = featureCursor.nextFeature();
        } // end while

        // The cursor is released right after the last feature is read, before the count query
        // runs.
        Cleaner.release(featureCursor);
        long after = Calendar.getInstance().getTimeInMillis();

        JSONObject response = new JSONObject();
        // count is a second query over the same filter, not the length of geometries. The
        // retrieval time above covers only the cursor loop.
        response.put("count", fc.rowCount(filter));
        response.put("geometries", geometries);
        response.put("retrieval time", (after - before) + " ms.");
        return response;
    }

    private boolean hasFeaturesFrom(int startAt) throws Exception {
        QueryFilter filter = new QueryFilter();
        filter.setWhereClause("objectid >= " + startAt);
        return fc.rowCount(filter) > 0;
    }

    private byte[] getResource(String capabilitiesList, String resourceName,
        String outputFormat, JSONObject requestPropertiesJSON,
        Map<String, String> responsePropertiesMap) {
        byte[] response = null;        
        try {
            // An empty resource name selects the root. "everything" is matched case-sensitively.
            // Any other name leaves response null.
            if (resourceName.equalsIgnoreCase("")
                    || resourceName.length() == 0) {
                response = getRootResource(outputFormat, requestPropertiesJSON,
                    responsePropertiesMap);
            }
            else if (resourceName.equals("everything")) {
                response = getSubresourceEverything(capabilitiesList, outputFormat,
                    requestPropertiesJSON, responsePropertiesMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return response;
    } // getResource
    
    /**
     * Entry point for every REST call. An empty operation name is a resource request. Operation
     * names match case-insensitively.
     */
    public byte[] handleRESTRequest(String capabilities,
            String resourceName, String operationName, String operationInput,
            String outputFormat, String requestProperties,
            String[] responseProperties) throws IOException, AutomationException {
        // requestProperties is parsed before the try block, so malformed JSON here throws to the
        // caller instead of becoming an error response.
        JSONObject requestPropertiesJSON = new JSONObject(requestProperties);
        Map<String, String> responsePropertiesMap = new HashMap<String, String>();

        try {            
            byte[] response = null;
            if (operationName.length() == 0) {
                response = getResource(capabilities, resourceName, outputFormat,
                    requestPropertiesJSON, responsePropertiesMap);
            }
            else
            // json
            if (operationName.equalsIgnoreCase("getEverything")) {
                JSONObject operationInputAsJSON = new JSONObject(operationInput);
                response = getEverythingOp(operationInputAsJSON, responsePropertiesMap);
            }
            else
            // JSON stream op
            if (operationName.equalsIgnoreCase("getJSONStream")) {
                JSONObject operationInputAsJSON = new JSONObject(operationInput);
                response = getJSONStreamOp(operationInputAsJSON);
            }
            else
            // XML stream op
            if (operationName.equalsIgnoreCase("getXMLStream")) {
                JSONObject operationInputAsJSON = new JSONObject(operationInput);
                response = getXMLStreamOp(operationInputAsJSON);
            }
            // Image stream op            
            if (operationName.equalsIgnoreCase("getImageStream")) {
                JSONObject operationInputAsJSON = new JSONObject(operationInput);
                response = getImageStreamOp(operationInputAsJSON);
            }
            // Audio stream op
            if (operationName.equalsIgnoreCase("getAudioStream")) {
                JSONObject operationInputAsJSON = new JSONObject(operationInput);
                response = getAudioStreamOp(operationInputAsJSON);
            }
            
            // Stream operations leave the map empty, so an empty JSON object is stored in
            // responseProperties[0].
            JSONObject responsePropertiesJSON = new JSONObject(responsePropertiesMap);
            responseProperties[0] = responsePropertiesJSON.toString();
            return response;
        } catch (Exception e) {
            String message = "Exception occurred while handling REST request for SOE "
                    + getClass().getName() + ":" + e.getMessage();
            // Logged at level 1 with code 500, then returned to the client as a JSON error body
            // instead of thrown.
            serverLog.addMessage(1, 500, message);
            return ServerUtilities.sendError(0,
                    message, null).getBytes("utf-8");
        }
    }
    
    @Override
    public String getSchema() throws IOException, AutomationException {
        try {
            // Declares the resources and operations the REST service lists for this extension.
            JSONObject _StreamingSOE1 = ServerUtilities.createResource("StreamingSOE1", "StreamingSOE1 description", false, false);

            // add sub resources
            JSONArray _StreamingSOE1_SubResourceArray = new JSONArray();            
            JSONObject _chunks = ServerUtilities.createResource("chunks", "stream description", false, false);
            _StreamingSOE1_SubResourceArray.put(_chunks);
            JSONObject _everything = ServerUtilities.createResource("everything", "everything description", false, false);
            _StreamingSOE1_SubResourceArray.put(_everything);
            
            _StreamingSOE1.put("resources", _StreamingSOE1_SubResourceArray);
            
            JSONArray opsArray = new JSONArray();
            opsArray.put(ServerUtilities.createOperation("getEverything", "startFeatureId, endFeatureId", "json", false));            
            opsArray.put(ServerUtilities.createOperation("getJSONStream", "numFeaturesPerChunk", "json", false));
            opsArray.put(ServerUtilities.createOperation("getXMLStream", "someParam", "xml", false));
            opsArray.put(ServerUtilities.createOperation("getImageStream", "someParam", "jpg", false));
            opsArray.put(ServerUtilities.createOperation("getAudioStream", "someParam", "mp3", false));
            
            _StreamingSOE1.put("operations", opsArray);

            return _StreamingSOE1.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only reached when building the schema JSON fails.
        return null;
    }
}
