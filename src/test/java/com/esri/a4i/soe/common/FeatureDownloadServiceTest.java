/*
 * Tests the INSPIRE feature download service end to end with its WFS engine, plus one
 * GetFeatureInfo request to the view service. soe builds a service behind the licence check,
 * always adding the supported feature types to the given property pairs, and each test shuts its
 * services down in finally. Requests go through get, which activates the service, sends any
 * streamed output into a buffer and returns the body or the streamed text, or through post for XML
 * bodies. Capabilities cache files, stored query rows in the sample database and stored queries in
 * the engine outlive a service, so the tests delete or restore them.
 */
package com.esri.a4i.soe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.api.SoutLogger;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.download.InspireFeatureDownloadService;
import com.esri.a4i.soe.download.dao.StoredQueryDao;
import com.esri.a4i.soe.download.handler.realtime.GetCapabiltiesCacheExecutor;
import com.esri.a4i.soe.download.handler.storedQuery.BackgroundJobProducer;
import com.esri.a4i.soe.view.InspireViewService;
import com.esri.a4i.soe.xtraserver.IExecuteWFS;
import com.esri.arcgis.server.ResponseStreamer;
import com.esri.arcgis.server.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.junit.Test;

/** The feature download service (WFS) through the WFS engine, behind the licence check. */
public class FeatureDownloadServiceTest {

    /**
     * Attributes of a WFS 2.0.0 request element, spliced into the XML bodies of the post tests.
     */
    private static final String WFS20 = "xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" service=\"WFS\" version=\"2.0.0\"";
    /**
     * Query pairs for the built-in GetFeatureById stored query, asking for Address.2.
     */
    private static final String BY_ID = "\"STOREDQUERY_ID\":\"urn:ogc:def:query:OGC-WFS::GetFeatureById\",\"ID\":\"Address.2\"";
    /**
     * A CreateStoredQuery template whose %s String.format fills with the query id. The query
     * returns the cadastral parcels whose label equals the ${label} parameter.
     */
    private static final String CREATE = "<wfs:CreateStoredQuery " + WFS20 + " xmlns:fes=\"http://www.opengis.net/fes/2.0\">"
            + "<wfs:StoredQueryDefinition id=\"%s\"><wfs:Title>Parcel by label</wfs:Title>"
            + "<wfs:Parameter name=\"label\" type=\"xs:string\"/><wfs:QueryExpressionText returnFeatureTypes=\"cp:CadastralParcel\""
            + " language=\"urn:ogc:def:queryLanguage:OGC-WFS::WFS_QueryExpression\" isPrivate=\"false\">"
            + "<wfs:Query xmlns:cp=\"http://inspire.ec.europa.eu/schemas/cp/4.0\" typeNames=\"cp:CadastralParcel\"><fes:Filter>"
            + "<fes:PropertyIsEqualTo><fes:ValueReference>cp:LABEL</fes:ValueReference><fes:Literal>${label}</fes:Literal>"
            + "</fes:PropertyIsEqualTo></fes:Filter></wfs:Query></wfs:QueryExpressionText></wfs:StoredQueryDefinition>"
            + "</wfs:CreateStoredQuery>";

    /**
     * Properties come as name/value pairs. The supported feature types pair always comes first and
     * the caller's pairs follow in call order.
     */
    private static InspireFeatureDownloadService soe(String... properties) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList("supportedFeaturetypes", "ad:Address,cp:CadastralParcel,au:AdministrativeUnit"));
        all.addAll(Arrays.asList(properties));
        return SOETestSupport.behindLicenceCheck(new InspireFeatureDownloadService(), "InspireFeatureDownload", all.toArray(new String[0]));
    }

    /** The answer to a REST request: the body, or what was streamed; headers[0] gets the response properties. */
    private static String get(AbstractInspireService soe, String resource, String query, String[] headers) throws Exception {
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        soe.activate();
        // Streamed output goes into the buffer whatever its content type and encoding. The target
        // is reset to null in finally, so no later request writes into this buffer.
        ResponseStreamer.setTarget((contentType, encoding) -> streamed);
        try {
            // An empty resource addresses the service endpoint through the operation name
            // "service". The query pairs are wrapped into a JSON object and xml is the requested
            // output format.
            byte[] body = soe.handleRESTRequest("", resource, resource.isEmpty() ? "service" : "", "{" + query + "}", "xml", "{}", headers);
            // A null body means the answer was streamed, and then the buffer holds it.
            return body != null ? new String(body, StandardCharsets.UTF_8) : streamed.toString("UTF-8");
        } finally {
            ResponseStreamer.setTarget(null);
            soe.deactivate();
        }
    }

    private static String get(AbstractInspireService soe, String query) throws Exception {
        return get(soe, "", query, new String[1]);
    }

    /**
     * handleStringRequest takes the XML request as its body and returns the answer as a string.
     */
    private static String post(AbstractInspireService soe, String xml) throws Exception {
        soe.activate();
        try {
            return soe.handleStringRequest("", xml);
        } finally {
            soe.deactivate();
        }
    }

    @Test
    public void capabilitiesFollowDirectAccessAndStoredQueryManagement() throws Exception {
        // Caching and streaming are off, so every capabilities answer comes straight from the
        // engine.
        InspireFeatureDownloadService soe = soe("cacheGetCapabilities", "false", "streamingEnabled", "false");
        try {
            String caps = get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\",\"VERSION\":\"2.0.0\"");
            assertTrue(caps, caps.contains("<wfs:WFS_Capabilities") && caps.contains("version=\"2.0.0\"")
                    && caps.contains("<wfs:Name>ad:Address</wfs:Name>") && caps.contains("http://inspire.ec.europa.eu/schemas/inspire_dls/1.0"));
            // With direct access and stored query management both off, neither CreateStoredQuery
            // nor WFS 1.1.0 is advertised.
            assertFalse(caps, caps.contains("CreateStoredQuery") || caps.contains("<ows:ServiceTypeVersion>1.1.0"));
            assertTrue(caps, caps.contains("<ows:Constraint name=\"ManageStoredQueries\"><ows:NoValues/><ows:DefaultValue>FALSE"));
            // Without direct access, version 1.1.0 is refused with VersionNegotiationFailed.
            String refused = get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\",\"VERSION\":\"1.1.0\"");
            assertTrue(refused, refused.contains("exceptionCode=\"VersionNegotiationFailed\"") && refused.contains("version=\"1.1.0\""));
        } finally {
            soe.shutdown();
        }
        // With both flags on, 1.1.0 is answered and the 2.0.0 capabilities advertise
        // CreateStoredQuery and version 1.1.0.
        soe = soe("cacheGetCapabilities", "false", "streamingEnabled", "false", "enableDirectAccess", "true",
                "storedQueryManagementExternalRequests", "true");
        try {
            String caps = get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\",\"VERSION\":\"1.1.0\"");
            assertTrue(caps, caps.contains("<wfs:WFS_Capabilities") && caps.contains("version=\"1.1.0\"")
                    && caps.contains("http://inspire.ec.europa.eu/schemas/inspire_dls/1.0"));
            caps = get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\",\"VERSION\":\"2.0.0\"");
            assertTrue(caps, caps.contains("<ows:Operation name=\"CreateStoredQuery\">") && caps.contains("<ows:ServiceTypeVersion>1.1.0"));
        } finally {
            soe.shutdown();
        }
    }

    @Test
    public void cachedCapabilitiesAreBuiltOnceAndTheCustomFileWins() throws Exception {
        InspireFeatureDownloadService soe = soe("streamingEnabled", "false");
        List<String> log = new ArrayList<String>();
        // Captures every INFO message, formatted with its replacements, so the test can check
        // whether a build found the cache file already present.
        soe.getSOEProcessContext().setLogger(new SoutLogger(Logger.LOG_LEVEL.INFO, Logger.LOG_COMPONENT.INSPIREFEATUREDOWNLOAD) {
            @Override
            public void info(String msg, Object... replacements) {
                log.add(MessageUtil.formatMessage(msg, replacements));
            }
        });
        // The cache folder for this service inside the output directory. It is emptied before and
        // after the test, so the first request is always a miss.
        File cache = new File(soe.getSOEProcessContext().getPhysicalOutputDirectory(), "SampleInspire_MapServer_inspiredownload");
        try {
            deleteFiles(cache);
            String caps = get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\"");
            File file = new File(cache, "GetCapabilities200_ENG.xml");
            // The cache file must hold exactly the answer that was returned.
            assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), caps);
            assertTrue(caps, caps.contains("<wfs:WFS_Capabilities"));
            // a miss builds the file once: no build finds it already there
            assertFalse(log.toString(), log.toString().contains("file exists: true"));
            // A _custom file beside the generated one wins on the next request, even though the
            // generated file exists.
            Files.write(new File(cache, "GetCapabilities200_ENG_custom.xml").toPath(), "<custom/>".getBytes(StandardCharsets.UTF_8));
            assertEquals("<custom/>", get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\""));
        } finally {
            deleteFiles(cache);
            soe.shutdown();
        }
    }

    @Test
    public void cachedCapabilitiesAnswerAsUncachedOnes() throws Exception {
        String post110 = "<wfs:GetCapabilities xmlns:wfs=\"http://www.opengis.net/wfs\" service=\"WFS\" version=\"1.1.0\"/>";
        InspireFeatureDownloadService soe = soe("streamingEnabled", "false");
        File cache = new File(soe.getSOEProcessContext().getPhysicalOutputDirectory(), "SampleInspire_MapServer_inspiredownload");
        try {
            deleteFiles(cache);
            // A GET and a POST 1.1.0 request are both refused, and neither leaves a 1.1.0 cache
            // file behind.
            for (String refused : new String[] {get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\",\"VERSION\":\"1.1.0\""),
                post(soe, post110)}) {
                assertTrue(refused, refused.contains("exceptionCode=\"VersionNegotiationFailed\""));
            }
            assertFalse(new File(cache, "GetCapabilities110_ENG.xml").exists());
        } finally {
            soe.shutdown();
        }
        // With direct access on, a request without a version gets 2.0.0, and a posted 1.1.0
        // request is answered.
        soe = soe("streamingEnabled", "false", "enableDirectAccess", "true");
        try {
            assertTrue(get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\"").contains("version=\"2.0.0\""));
            String caps = post(soe, post110);
            assertTrue(caps, caps.contains("<wfs:WFS_Capabilities") && caps.contains("version=\"1.1.0\""));
        } finally {
            deleteFiles(cache);
            soe.shutdown();
        }
    }

    @Test
    public void getFeatureNeedsAStoredQueryUnlessDirectAccessIsOn() throws Exception {
        InspireFeatureDownloadService soe = soe();
        try {
            // Default properties have direct access off, so a plain GetFeature by type names is
            // refused.
            String refused = get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetFeature\",\"TYPENAMES\":\"ad:Address\"");
            assertTrue(refused, refused.contains("code=\"OperationNotSupported\""));
            // streamed from the engine, and nothing after it
            String feature = get(soe, "\"SERVICE\":\"WFS\",\"REQUEST\":\"GetFeature\"," + BY_ID);
            assertTrue(feature, feature.contains("gml:id=\"Address.2\"><ad:LOCALID>AD.0002</ad:LOCALID>") && feature.endsWith("</ad:Address>"));
        } finally {
            soe.shutdown();
        }
    }

    @Test
    public void wfsRequestsArePassedToTheEngine() throws Exception {
        InspireFeatureDownloadService soe = soe("streamingEnabled", "false", "enableDirectAccess", "true");
        try {
            // Each row pairs the request's own pairs with a fragment that its answer must contain.
            // Every answer must also carry the XML content type in the response properties.
            String[][] answers = {
                {"\"REQUEST\":\"GetFeature\",\"TYPENAMES\":\"ad:Address\"", "numberMatched=\"3\" numberReturned=\"3\""},
                {"\"REQUEST\":\"DescribeFeatureType\",\"TYPENAMES\":\"cp:CadastralParcel\"", "<xsd:element name=\"LABEL\" type=\"xsd:string\""},
                {"\"REQUEST\":\"GetPropertyValue\",\"TYPENAMES\":\"au:AdministrativeUnit\",\"VALUEREFERENCE\":\"au:NAME\"",
                    "<wfs:member>Nordrhein-Westfalen</wfs:member>"},
                {"\"REQUEST\":\"ListStoredQueries\"", "<wfs:StoredQuery id=\"urn:ogc:def:query:OGC-WFS::GetFeatureById\">"},
                {"\"REQUEST\":\"DescribeStoredQueries\"", "<wfs:Parameter name=\"ID\" type=\"xs:string\""},
            };
            for (String[] answer : answers) {
                String[] headers = new String[1];
                String body = get(soe, "", "\"SERVICE\":\"WFS\",\"VERSION\":\"2.0.0\"," + answer[0], headers);
                assertTrue(body, body.contains(answer[1]));
                assertEquals("text/xml;charset=UTF-8", new JSONObject(headers[0]).getString("Content-Type"));
            }
            // An unknown type name in a 1.1.0 request gives an OWS 1.1 exception report with the
            // typeName locator.
            String error = get(soe, "\"SERVICE\":\"WFS\",\"VERSION\":\"1.1.0\",\"REQUEST\":\"GetFeature\",\"TYPENAME\":\"ad:Nothing\"");
            assertTrue(error, error.contains("<ExceptionReport xmlns=\"http://www.opengis.net/ows/1.1\" version=\"1.1.0\"")
                    && error.contains("exceptionCode=\"InvalidParameterValue\"  locator=\"typeName\""));
        } finally {
            soe.shutdown();
        }
    }

    @Test
    public void storedQueriesAreManagedOverWfsOnlyWhenAllowed() throws Exception {
        InspireFeatureDownloadService soe = soe("streamingEnabled", "false", "storedQueryManagementExternalRequests", "true");
        try {
            assertTrue(post(soe, String.format(CREATE, "ParcelByLabel")).contains("<wfs:CreateStoredQueryResponse"));
            // Creating the same id a second time is refused with DuplicateStoredQueryIdValue.
            String duplicate = post(soe, String.format(CREATE, "ParcelByLabel"));
            assertTrue(duplicate, duplicate.contains("exceptionCode=\"DuplicateStoredQueryIdValue\"") && duplicate.contains("[A stored query with this id exists already.]"));
        } finally {
            soe.shutdown();
        }
        // the engine keeps it after a restart, until it is dropped
        String[] restarted = afterRestart("\"REQUEST\":\"ListStoredQueries\"", "\"REQUEST\":\"GetFeature\",\"STOREDQUERY_ID\":\"ParcelByLabel\",\"label\":\"123\"",
                "\"REQUEST\":\"DropStoredQuery\",\"STOREDQUERY_ID\":\"ParcelByLabel\"");
        // The answers come in query order: the list, the parcel with label 123, then the drop.
        assertTrue(restarted[0], restarted[0].contains("<wfs:StoredQuery id=\"ParcelByLabel\">"));
        assertTrue(restarted[1], restarted[1].contains("numberReturned=\"1\"") && restarted[1].contains("<cp:LOCALID>CP.0002</cp:LOCALID>"));
        assertTrue(restarted[2], restarted[2].contains("status=\"OK\""));
        // After the drop, a service without stored query management no longer lists ParcelByLabel,
        // and it refuses create and drop over GET and POST alike.
        soe = soe("streamingEnabled", "false");
        try {
            assertFalse(get(soe, "\"REQUEST\":\"ListStoredQueries\"").contains("ParcelByLabel"));
            String refused = get(soe, "\"REQUEST\":\"CreateStoredQuery\"");
            assertTrue(refused, refused.contains("code=\"OperationNotSupported\""));
            refused = post(soe, "<wfs:DropStoredQuery " + WFS20 + " id=\"urn:ogc:def:query:OGC-WFS::GetFeatureById\"/>");
            assertTrue(refused, refused.contains("code=\"OperationNotSupported\""));
        } finally {
            soe.shutdown();
        }
    }

    /** The answers of the service in a new copy of the program's classes, as after a restart of the host. */
    @SuppressWarnings("unchecked")
    private static String[] afterRestart(String... queries) throws Exception {
        // Builds a class path from java.class.path, so the new loader finds every test and program
        // class on its own.
        List<URL> classPath = new ArrayList<URL>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(path).toURI().toURL());
        }
        // The parent is the platform loader, not the application loader, so program classes and
        // their static state are loaded afresh. The loader is closed after the queries have run.
        try (URLClassLoader restarted = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // Restarted is loaded by the new loader, so its soe and get calls run in that copy of
            // the classes. The cast to Function works because that interface comes from the
            // platform, which both loaders share.
            return ((Function<String[], String[]>) restarted.loadClass(Restarted.class.getName()).getDeclaredConstructor().newInstance()).apply(queries);
        }
    }

    /**
     * Public and with a public no-argument constructor, so the other loader can create it by
     * reflection.
     */
    public static class Restarted implements Function<String[], String[]> {
        @Override
        public String[] apply(String[] queries) {
            try {
                InspireFeatureDownloadService soe = soe("streamingEnabled", "false", "storedQueryManagementExternalRequests", "true");
                try {
                    String[] answers = new String[queries.length];
                    for (int i = 0; i < queries.length; i++) {
                        answers[i] = get(soe, queries[i]);
                    }
                    return answers;
                } finally {
                    soe.shutdown();
                }
            } catch (Exception e) {
                // Wraps checked exceptions because Function.apply cannot throw them.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void xmlPostRequestsAreAnsweredAsStrings() throws Exception {
        InspireFeatureDownloadService soe = soe("streamingEnabled", "false");
        File cache = new File(soe.getSOEProcessContext().getPhysicalOutputDirectory(), "SampleInspire_MapServer_inspiredownload");
        try {
            deleteFiles(cache);
            assertTrue(post(soe, "<wfs:GetCapabilities " + WFS20 + "/>").contains("<wfs:WFS_Capabilities"));
            String feature = post(soe, "<wfs:GetFeature " + WFS20 + "><wfs:StoredQuery id=\"urn:ogc:def:query:OGC-WFS::GetFeatureById\">"
                    + "<wfs:Parameter name=\"ID\">CadastralParcel.3</wfs:Parameter></wfs:StoredQuery></wfs:GetFeature>");
            assertTrue(feature, feature.contains("<cp:LOCALID>CP.0003</cp:LOCALID>"));
            String refused = post(soe, "<wfs:GetFeature " + WFS20 + "><wfs:Query typeNames=\"ad:Address\"/></wfs:GetFeature>");
            assertTrue(refused, refused.contains("code=\"OperationNotSupported\""));
            String error = post(soe, "<wfs:GetFeature " + WFS20 + "><wfs:StoredQuery id=\"NoSuchQuery\"/></wfs:GetFeature>");
            assertTrue(error, error.contains("version=\"2.0.0\"") && error.contains("exceptionCode=\"InvalidParameterValue\"  locator=\"STOREDQUERY_ID\""));
        } finally {
            deleteFiles(cache);
            soe.shutdown();
        }
    }

    @Test
    public void datasetsListsTheStoredQueryIds() throws Exception {
        InspireFeatureDownloadService soe = soe();
        try {
            String[] headers = new String[1];
            JSONObject ids = new JSONObject(get(soe, "datasets", "", headers));
            assertEquals("urn:ogc:def:query:OGC-WFS::GetFeatureById", ids.getJSONArray("storedQueryIds").getString(0));
            assertEquals("", new JSONObject(headers[0]).getString("Content-Type"));
        } finally {
            soe.shutdown();
        }
    }

    @Test
    public void storedQueryJobsRunAgainstTheEngine() throws Exception {
        InspireFeatureDownloadService soe = soe("streamingEnabled", "false");
        SOEProcessContext ctx = soe.getSOEProcessContext();
        // The service name ties the inserted jobs to this service through their SERVICEID column.
        String service = (String) ctx.getAttribute("serviceName");
        try (Connection db = SOETestSupport.sampleDatabase(); Statement sql = db.createStatement()) {
            // the sample's own new job, to be put back: the sample geodatabase keeps its rows from run to run
            String columns = "OBJECTID, IDENTIFIER, QUERY, STATE, DESCRIPTION, UPDATEINTERVAL, VERSION, TYPE_, SERVICEID, ACTIVE";
            // A session temporary table copies row 2 with ON COMMIT PRESERVE ROWS, so the copy
            // lasts until the finally block puts it back.
            sql.execute("DECLARE LOCAL TEMPORARY TABLE SAMPLE_JOB AS (SELECT " + columns + " FROM INSPIRE.PredefinedDatasets WHERE OBJECTID = 2) WITH DATA ON COMMIT PRESERVE ROWS");
            try {
                insertJob(db, 101, "JobParcelByLabel", String.format(CREATE, "JobParcelByLabel"), service);
                // A job whose request drops a query that does not exist, so it fails and its row
                // remains.
                insertJob(db, 102, "NoSuchQuery", "<wfs:DropStoredQuery " + WFS20 + " id=\"NoSuchQuery\"/>", service);
                // as checkForJobs builds it, run once (without its 30 s wait)
                StoredQueryDao dao = new StoredQueryDao(((InspireDomainInformation) ctx.getAttribute("inspireDomainInformation"))
                        .getDefaultInspireWorkspace(), ctx.getMessageResources(), "serviceUrl", "soapPostUrl", ctx);
                // The producer runs the jobs' requests on the engine kept in the process context
                // and writes dataset files under the datasets folder of the output directory.
                BackgroundJobProducer producer = new BackgroundJobProducer(dao, (IExecuteWFS) ctx.getAttribute("xtraServer"),
                        new File(ctx.getA4IPhysicalOutputDirectory(), "datasets"), ctx.getLogger(), service);
                runNotified(producer);
                // done jobs are deleted, the sample's own (row 2) among them; the failed one stays erroneous
                ResultSet rows = sql.executeQuery("SELECT OBJECTID, STATE FROM INSPIRE.PredefinedDatasets WHERE OBJECTID = 2 OR OBJECTID > 100");
                // Only row 102 remains, in state 3; rows 2 and 101 were deleted.
                assertTrue(rows.next());
                assertEquals(102, rows.getInt(1));
                assertEquals(3, rows.getInt(2));
                assertFalse(rows.next());
                // Both stored queries must now be known to the engine.
                String queries = get(soe, "\"REQUEST\":\"ListStoredQueries\"");
                assertTrue(queries, queries.contains("<wfs:StoredQuery id=\"JobParcelByLabel\">")
                        && queries.contains("<wfs:StoredQuery id=\"CP_CadastralParcels\">"));
            } finally {
                // Drops both stored queries straight on the engine, then removes the test rows and
                // restores row 2 from the temporary table, so the sample data ends up as it was
                // before.
                for (String id : new String[] {"JobParcelByLabel", "CP_CadastralParcels"}) {
                    ((IExecuteWFS) ctx.getAttribute("xtraServer")).processRequest("SERVICE=WFS&VERSION=2.0.0&REQUEST=DropStoredQuery&STOREDQUERY_ID=" + id,
                            "GET", "", new String[1], new String[1], new String[1], "");
                }
                sql.execute("DELETE FROM INSPIRE.PredefinedDatasets WHERE OBJECTID = 2 OR OBJECTID > 100");
                sql.execute("INSERT INTO INSPIRE.PredefinedDatasets (" + columns + ") SELECT * FROM SAMPLE_JOB");
                soe.shutdown();
            }
        }
    }

    @Test
    public void threadsSharingTheEngineGetTheirOwnAnswers() throws Exception {
        InspireFeatureDownloadService soe = soe();
        IExecuteWFS engine = (IExecuteWFS) soe.getSOEProcessContext().getAttribute("xtraServer");
        // as the capabilities cache producer and a request thread: both ask before either reads
        ExecutorService producer = Executors.newSingleThreadExecutor();
        ExecutorService request = Executors.newSingleThreadExecutor();
        try {
            // Sends one request and returns its error text, which is empty on success. The answer
            // stays in the engine until it is read.
            Function<String, Callable<String>> ask = kvp -> () -> {
                String[] error = new String[1];
                engine.processRequest(kvp, "GET", "", error, new String[1], new String[1], "");
                return error[0];
            };
            // Both requests are sent, each on its own thread, before either answer is read.
            assertEquals("", producer.submit(ask.apply("SERVICE=WFS&REQUEST=GetCapabilities")).get());
            assertEquals("", request.submit(ask.apply("SERVICE=WFS&REQUEST=GetFeature&TYPENAMES=ad:Address")).get());
            // Calls getNextChunkFromResponse with 100 until n[0] is no longer positive, appending
            // each chunk to the answer.
            Callable<String> read = () -> {
                StringBuilder answer = new StringBuilder();
                int[] n = new int[1];
                String[] chunk = new String[1];
                for (engine.getNextChunkFromResponse(100, n, chunk); n[0] > 0; engine.getNextChunkFromResponse(100, n, chunk)) {
                    answer.append(chunk[0]);
                }
                return answer.toString();
            };
            // Each read runs on the thread that sent the request and must get its own complete
            // document: the capabilities on one thread, the feature collection on the other.
            String caps = producer.submit(read).get();
            String features = request.submit(read).get();
            assertTrue(caps, caps.contains("<wfs:WFS_Capabilities") && caps.endsWith("</wfs:WFS_Capabilities>"));
            assertTrue(features, features.contains("<wfs:FeatureCollection") && features.endsWith("</wfs:FeatureCollection>"));
        } finally {
            producer.shutdown();
            request.shutdown();
            soe.shutdown();
        }
    }

    @Test
    public void capabilitiesPreProductionWritesTheCacheFiles() throws Exception {
        // With caching and direct access on, pre-production writes the 1.1.0 file as well as the
        // 2.0.0 files for ENG and GER.
        InspireFeatureDownloadService soe = soe("cacheGetCapabilities", "true", "enableDirectAccess", "true");
        File cache = new File(soe.getSOEProcessContext().getPhysicalOutputDirectory(), "SampleInspire_MapServer_inspiredownload");
        try {
            deleteFiles(cache);
            // as internalInit starts it, run once (without its 30 s wait)
            runNotified(new GetCapabiltiesCacheExecutor(soe.getSOEProcessContext()));
            for (String name : new String[] {"GetCapabilities110_ENG.xml", "GetCapabilities200_ENG.xml", "GetCapabilities200_GER.xml"}) {
                String caps = new String(Files.readAllBytes(new File(cache, name).toPath()), StandardCharsets.UTF_8);
                assertTrue(name + caps, caps.contains("<wfs:WFS_Capabilities") && caps.contains("<wfs:Name>au:AdministrativeUnit</wfs:Name>"));
            }
        } finally {
            deleteFiles(cache);
            soe.shutdown();
        }
    }

    @Test
    public void viewServiceGetFeatureInfoGoesThroughTheEngine() throws Exception {
        // Only addresses and parcels are supported feature types for this view service, and
        // caching and streaming are off.
        InspireViewService view = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView", "cacheGetCapabilities", "false",
                "streamingEnabled", "false", "supportedFeaturetypes", "ad:Address,cp:CadastralParcel");
        try {
            String[] headers = new String[1];
            // A 100 by 100 pixel map in EPSG:4258 with the query point at I=41, J=26.
            // FEATURE_COUNT 5 allows several hits per layer.
            String html = get(view, "", "\"SERVICE\":\"WMS\",\"REQUEST\":\"GetFeatureInfo\",\"VERSION\":\"1.3.0\",\"CRS\":\"EPSG:4258\","
                    + "\"LAYERS\":\"AD.Address,CP.CadastralParcel\",\"QUERY_LAYERS\":\"AD.Address,CP.CadastralParcel\",\"STYLES\":\"\","
                    + "\"BBOX\":\"50.73,7.09,50.74,7.11\",\"WIDTH\":\"100\",\"HEIGHT\":\"100\",\"I\":\"41\",\"J\":\"26\","
                    + "\"FEATURE_COUNT\":\"5\",\"INFO_FORMAT\":\"text/html\"", headers);
            // the address at the point and the parcel around it
            assertTrue(html, html.contains("<td>Address.1</td>") && html.contains("<td>CadastralParcel.1</td>") && !html.contains("Address.2"));
            assertEquals("text/html;charset=UTF-8", new JSONObject(headers[0]).getString("Content-Type"));
        } finally {
            view.shutdown();
        }
    }

    /**
     * A new job row with STATE 0 and VERSION 0; the other columns are left unset.
     */
    private static void insertJob(Connection db, int id, String identifier, String query, String service) throws Exception {
        try (PreparedStatement insert = db.prepareStatement(
                "INSERT INTO INSPIRE.PredefinedDatasets (OBJECTID, IDENTIFIER, QUERY, STATE, SERVICEID, VERSION) VALUES (?, ?, ?, 0, ?, 0)")) {
            insert.setInt(1, id);
            insert.setString(2, identifier);
            insert.setString(3, query);
            insert.setString(4, service);
            insert.executeUpdate();
        }
    }

    /** Runs a background producer on its own thread, waking it from its first wait. */
    private static void runNotified(Runnable producer) throws InterruptedException {
        // Wakes the producer every 50 ms until its thread ends, so a notify sent before the
        // producer reaches its wait is repeated instead of lost.
        Thread thread = new Thread(producer);
        thread.start();
        while (thread.isAlive()) {
            // notifyAll may only be called while holding the producer's monitor.
            synchronized (producer) {
                producer.notifyAll();
            }
            thread.join(50);
        }
    }

    private static void deleteFiles(File directory) {
        // listFiles returns null when the directory does not exist, so a missing cache folder is
        // simply skipped. Subdirectories that still hold files are not removed.
        File[] files = directory.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}
