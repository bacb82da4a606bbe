/*
 * Tests the view extension's capabilities for WMS 1.1.1 and 1.3.0 and for WMTS, the cache files of
 * those documents, the REST schema and the domain information. One shared instance runs with
 * caching off, a tiles cache, English and German titles and a GEMET theme. Tests that need caching
 * start their own instances and shut them down in finally blocks. The static helpers call, xpath,
 * names and resourceNames are also used by ViewOperationsTest. The cache directory is emptied
 * before and after the tests.
 */
package com.esri.a4i.soe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.view.InspireViewService;
import com.esri.a4i.soe.view.handler.GetCapabilitiesCacheExecutor;
import com.esri.arcgis.server.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The capabilities jobs of the view SOE (WMS, WMTS, their cache), its REST schema and domain information. */
public class ViewServiceTest {

    /**
     * GetCapabilities prefix without the closing brace, so tests can append VERSION or LANGUAGE.
     */
    static final String CAPABILITIES = "{\"SERVICE\":\"WMS\",\"REQUEST\":\"GetCapabilities\"";
    /**
     * Directory of the cached capabilities. The tests use names such as
     * GetCapabilities130_ENG.xml, with a "_custom" suffix for files that take priority.
     */
    static final File CACHE = new File("target/arcgisoutput/SampleInspire_MapServer/SampleInspire_MapServer_inspireview");

    private static InspireViewService view;

    @BeforeClass
    public static void start() throws Exception {
        // Key/value pairs: caching off, tiles on, English and German service titles, a German
        // title for AD.Address and the GEMET theme "ad".
        view = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView", "cacheGetCapabilities", "false",
                "usesTilesCache", "true", "service.title.en", "Sample view service", "service.title.de", "Beispieldienst",
                "layer.AD.Address.title.de", "Adressen", "gemet.themes", "ad");
        // Cleared after startup so no file from earlier runs is served.
        clearCache();
    }

    @AfterClass
    public static void stop() throws Exception {
        view.shutdown();
        clearCache();
    }

    static void clearCache() {
        // mkdirs ensures the directory exists, so listFiles normally returns an array; the null
        // check still covers failure. Only files directly inside are deleted.
        CACHE.mkdirs();
        File[] files = CACHE.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /** The answer of a REST request; headers[0] gets the response headers. */
    static byte[] call(InspireViewService soe, String resource, String operation, String input, String[] headers) throws Exception {
        soe.activate();
        try {
            // Uses the "image" output format and empty request properties; headers[0] receives the
            // response headers as JSON.
            return soe.handleRESTRequest("", resource, operation, input, "image", "{}", headers);
        } finally {
            soe.deactivate();
        }
    }

    static Document xml(InspireViewService soe, String resource, String operation, String input) throws Exception {
        // The headers are discarded; the answer must be well-formed XML.
        return XMLUtil.parse(new ByteArrayInputStream(call(soe, resource, operation, input, new String[1])));
    }

    static String xpath(Object node, String expression) throws Exception {
        // A new XPath for each call, with the prefixes used in the assertions. Like any XPath
        // string evaluation, it returns an empty string when nothing matches, which names relies
        // on.
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new SimpleNamespaceContext().add("wms", "http://www.opengis.net/wms")
                .add("ic", "http://inspire.ec.europa.eu/schemas/common/1.0").add("ows", "http://www.opengis.net/ows/1.1")
                .add("wmts", "http://www.opengis.net/wmts/1.0")
                .add("sld", "http://www.opengis.net/sld").add("xlink", "http://www.w3.org/1999/xlink"));
        return xpath.evaluate(expression, node);
    }

    @Test
    public void wmsCapabilitiesNameTheInspireLayersWithBoxesInEachCrs() throws Exception {
        String[] headers = new String[1];
        // The GER resource asks for German capabilities.
        Document caps = XMLUtil.parse(new ByteArrayInputStream(call(view, "GER", "service", CAPABILITIES + ",\"VERSION\":\"1.3.0\"}", headers)));
        assertEquals("text/xml;charset=UTF-8", new JSONObject(headers[0]).getString("Content-Type"));
        // Names come in document order, so each group precedes its children.
        assertEquals("AdministrativeUnits AU.AdministrativeUnit.2ndOrder AU.AdministrativeUnit.1stOrder CadastralParcels "
                + "CP.CadastralParcel AD.Address", names(caps, "//wms:Layer/wms:Name"));
        assertEquals("Beispieldienst", xpath(caps, "//wms:Service/wms:Title"));
        String address = "//wms:Layer[wms:Name='AD.Address']";
        assertEquals("Adressen", xpath(caps, address + "/wms:Title"));
        // Every layer is offered in these five CRS.
        assertEquals("EPSG:3034 EPSG:3035 EPSG:3857 EPSG:4258 EPSG:4326", names(caps, address + "/wms:CRS"));
        // 1.3.0 gives EPSG:4258 latitude first; LAEA Europe (3035) as computed from the data
        assertEquals("50.7349", xpath(caps, address + "/wms:BoundingBox[@CRS='EPSG:4258']/@minx"));
        // Compared as a number within 1 metre.
        assertEquals(4116196, Double.parseDouble(xpath(caps, address + "/wms:BoundingBox[@CRS='EPSG:3035']/@minx")), 1);
        assertEquals("ger", xpath(caps, "//ic:ResponseLanguage/ic:Language"));
        // The "ad" theme appears as a keyword with its German title.
        assertEquals("Adressen", xpath(caps, "//wms:Service/wms:KeywordList/wms:Keyword[@vocabulary='GEMET - INSPIRE themes']"));
        // Operation URLs keep the language resource of the request.
        assertEquals("http://127.0.0.1:6080/arcgis/rest/services/SampleInspire/MapServer/exts/InspireView/GER/service?",
                xpath(caps, "//wms:GetMap//wms:OnlineResource/@xlink:href"));

        // With an empty resource, the LANGUAGE parameter "eng" chooses the language instead.
        byte[] v111 = call(view, "", "service", CAPABILITIES + ",\"VERSION\":\"1.1.1\",\"LANGUAGE\":\"eng\"}", headers);
        assertTrue(new String(v111, StandardCharsets.UTF_8).contains("<!DOCTYPE WMT_MS_Capabilities SYSTEM "
                + "\"http://127.0.0.1:6080/arcgis/server/arcgisoutput/schema/networkservices/inspire_vs/1.0/WMS_MS_INSPIRE_Capabilities.dtd\">"));
        caps = XMLUtil.parse(new ByteArrayInputStream(v111));
        assertEquals("Sample view service", xpath(caps, "/WMT_MS_Capabilities/Service/Title"));
        // 1.1.1 gives every box longitude first
        assertEquals("7.0982", xpath(caps, "//Layer[Name='AD.Address']/BoundingBox[@SRS='EPSG:4326']/@minx"));
        assertEquals("7.0982", xpath(caps, "//Layer[Name='AD.Address']/BoundingBox[@SRS='EPSG:4258']/@minx"));
    }

    @Test
    public void wrongVersionOrServiceAndUnknownLanguageGiveOwsExceptions() throws Exception {
        // 1.2.0 is neither 1.1.1 nor 1.3.0.
        assertEquals("VersionNegotiationFailed", xpath(xml(view, "", "service", CAPABILITIES + ",\"VERSION\":\"1.2.0\"}"), "//ows:Exception/@code"));
        // An unknown language code is rejected, with LANGUAGE as the locator.
        Document unknown = xml(view, "", "service", CAPABILITIES + ",\"LANGUAGE\":\"xyz\"}");
        assertEquals("InvalidParameterValue LANGUAGE", xpath(unknown, "concat(//ows:Exception/@code, ' ', //ows:Exception/@locator)"));
        // Both a WFS service and a missing SERVICE give MissingParameterValue.
        assertEquals("MissingParameterValue", xpath(xml(view, "", "service", "{\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\"}"), "//ows:Exception/@code"));
        assertEquals("MissingParameterValue", xpath(xml(view, "", "service", "{\"REQUEST\":\"GetCapabilities\"}"), "//ows:Exception/@code"));
        // a known language the service does not offer falls back to the default one
        assertEquals("eng", xpath(xml(view, "", "service", CAPABILITIES + ",\"LANGUAGE\":\"fre\"}"), "//ic:ResponseLanguage/ic:Language"));
    }

    @Test
    public void capabilitiesAreCachedInTheOutputDirectoryAndACustomFileWins() throws Exception {
        // Without cacheGetCapabilities the answers are cached, as the file checks below show.
        InspireViewService cached = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView");
        // Cleared after startup so the first request has to write the file itself.
        clearCache();
        try {
            String request = CAPABILITIES + ",\"VERSION\":\"1.3.0\"}";
            assertEquals("Layers", xpath(xml(cached, "", "service", request), "//wms:Capability/wms:Layer/wms:Title"));
            File file = new File(CACHE, "GetCapabilities130_ENG.xml");
            assertEquals("Layers", xpath(XMLUtil.parse(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))), "//wms:Capability/wms:Layer/wms:Title"));
            // Overwriting the cache file proves the next answer is read from it verbatim and not
            // rebuilt.
            Files.write(file.toPath(), "<cached/>".getBytes(StandardCharsets.UTF_8));
            assertEquals("<cached/>", new String(call(cached, "", "service", request, new String[1]), StandardCharsets.UTF_8));
            // A custom file next to the cache file takes its place in the answer.
            Files.write(new File(CACHE, "GetCapabilities130_ENG_custom.xml").toPath(), "<custom/>".getBytes(StandardCharsets.UTF_8));
            assertEquals("<custom/>", new String(call(cached, "", "service", request, new String[1]), StandardCharsets.UTF_8));
        } finally {
            cached.shutdown();
        }
    }

    @Test
    public void backgroundJobWritesTheCacheFilesOfEveryVersionAndLanguage() throws Exception {
        InspireViewService cached = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView", "cacheGetCapabilities", "true");
        clearCache();
        try {
            // Written before the job runs, so the job leaves GetCapabilities111_GER.xml unwritten
            // and writes the other version and language files.
            Files.write(new File(CACHE, "GetCapabilities111_GER_custom.xml").toPath(), "<custom/>".getBytes(StandardCharsets.UTF_8));
            // The job runs on its own thread so the test can keep waking it.
            GetCapabilitiesCacheExecutor job = new GetCapabilitiesCacheExecutor(cached.getSOEProcessContext());
            Thread thread = new Thread(job);
            thread.start();
            // Each round wakes the job and waits at most 50 ms, until the thread ends.
            while (thread.isAlive()) { // the job waits 30 s for the service to settle unless woken
                synchronized (job) {
                    job.notifyAll();
                }
                thread.join(50);
            }
            assertTrue(new File(CACHE, "GetCapabilities111_ENG.xml").exists());
            assertFalse(new File(CACHE, "GetCapabilities111_GER.xml").exists());
            // Each language file holds its own response language.
            assertEquals("eng", xpath(XMLUtil.parse(new ByteArrayInputStream(Files.readAllBytes(new File(CACHE, "GetCapabilities130_ENG.xml").toPath()))),
                    "//ic:ResponseLanguage/ic:Language"));
            assertEquals("ger", xpath(XMLUtil.parse(new ByteArrayInputStream(Files.readAllBytes(new File(CACHE, "GetCapabilities130_GER.xml").toPath()))),
                    "//ic:ResponseLanguage/ic:Language"));
        } finally {
            cached.shutdown();
        }
    }

    @Test
    public void wmtsCapabilitiesThroughItsThreeRoutesWithTheTileMatrixSetsOfTheCache() throws Exception {
        // The KVP route: the WMTS resource with the service operation.
        Document caps = xml(view, "WMTS", "service", "{\"SERVICE\":\"WMTS\",\"REQUEST\":\"GetCapabilities\",\"VERSION\":\"1.0.0\"}");
        assertEquals("default028mm nativeTileMatrixSet INSPIRECRS84QUAD", names(caps, "//wmts:Contents/*[local-name()='TileMatrixSet']/ows:Identifier"));
        String level5 = "//*[ows:Identifier='nativeTileMatrixSet']/*[ows:Identifier='5']";
        // Level 5 of the native matrix set: scale denominator, top left corner, and a matrix width
        // and height of 2 tiles.
        assertEquals("9244667.357955175 90.0 -180.0 2 2", xpath(caps, "concat(" + level5 + "/*[local-name()='ScaleDenominator'], ' ', "
                + level5 + "/*[local-name()='TopLeftCorner'], ' ', " + level5 + "/*[local-name()='MatrixWidth'], ' ', " + level5 + "/*[local-name()='MatrixHeight'])"));
        // An empty string shows that no layer links to GoogleMapsCompatible.
        assertEquals("", xpath(caps, "//wmts:TileMatrixSetLink[wmts:TileMatrixSet='GoogleMapsCompatible']"));
        assertEquals("http://127.0.0.1:6080/arcgis/rest/services/SampleInspire/MapServer/WMTS/tile/1.0.0/SampleInspire/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png",
                xpath(caps, "//wmts:ResourceURL/@template"));
        // The RESTful route, with the default language.
        assertEquals("Sample view service", xpath(xml(view, "WMTS/1.0.0/WMTSCapabilities.xml", "", "{}"), "//ows:ServiceIdentification/ows:Title"));
        // The same route with GER answers the German title and language.
        Document german = xml(view, "WMTS/GER/1.0.0/WMTSCapabilities.xml", "", "{}");
        assertEquals("Beispieldienst ger", xpath(german, "concat(//ows:ServiceIdentification/ows:Title, ' ', //ic:ResponseLanguage/ic:Language)"));

        // The KVP route only answers GetCapabilities, so GetTile is rejected with REQUEST as the
        // locator.
        assertEquals("InvalidParameterValue REQUEST", xpath(xml(view, "WMTS", "service", "{\"SERVICE\":\"WMTS\",\"REQUEST\":\"GetTile\"}"),
                "concat(//ows:Exception/@code, ' ', //ows:Exception/@locator)"));
        assertEquals("VersionNegotiationFailed", xpath(xml(view, "WMTS", "service", "{\"SERVICE\":\"WMTS\",\"REQUEST\":\"GetCapabilities\",\"VERSION\":\"1.1.0\"}"),
                "//ows:Exception/@code"));
        // A custom WMTS file replaces the generated document; it is deleted at the end of the
        // test.
        File custom = new File(CACHE, "WMTSGetCapabilities100_ENG_custom.xml");
        Files.write(custom.toPath(), "<Capabilities version=\"1.0.0\"/>".getBytes(StandardCharsets.UTF_8));
        assertEquals("1.0.0", xpath(xml(view, "WMTS/1.0.0/WMTSCapabilities.xml", "", "{}"), "/Capabilities/@version"));
        custom.delete();
    }

    @Test
    public void schemaOffersTheServicePerLanguageTheDomainInfoAndWmtsWhenTiled() throws Exception {
        JSONObject schema = new JSONObject(view.getSchema());
        // The schema is named after the extension and offers the service operation first.
        assertEquals("InspireView service", schema.getString("name") + " " + schema.getJSONArray("operations").getJSONObject(0).getString("name"));
        // One resource per language plus domainInfo, and WMTS because usesTilesCache is "true".
        assertEquals("[ENG, GER, domainInfo, WMTS]", resourceNames(schema).toString());
        // The WMTS resource (index 3) has a version and per-language sub-resources.
        assertEquals("[1.0.0, ENG, GER]", resourceNames(schema.getJSONArray("resources").getJSONObject(3)).toString());
        // Without usesTilesCache, the schema has no WMTS resource.
        InspireViewService untiled = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView");
        try {
            assertEquals("[ENG, GER, domainInfo]", resourceNames(new JSONObject(untiled.getSchema())).toString());
        } finally {
            untiled.shutdown();
        }
        // The domainInfo/layers resource answers JSON that DomainInformationTest checks.
        String layers = new String(call(view, "domainInfo/layers", "", "{}", new String[1]), StandardCharsets.UTF_8);
        DomainInformationTest.assertSampleLayers(layers);
        // each layer carries its texts in every language of the service
        assertEquals("Adressen", new JSONObject(layers).getJSONArray("layerInfos").getJSONObject(1).getJSONObject("i18n").getJSONObject("de")
                .getJSONObject("AD").getJSONObject("Address").getString("title"));
    }

    /**
     * Names of the direct "resources" of a schema object, in order; it throws if the member is
     * missing.
     */
    static java.util.List<String> resourceNames(JSONObject resource) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < resource.getJSONArray("resources").length(); i++) {
            names.add(resource.getJSONArray("resources").getJSONObject(i).getString("name"));
        }
        return names;
    }

    /**
     * Asks for the i-th match with a 1-based positional predicate until the string is empty, and
     * joins the values with spaces. It stops at the first match whose string value is empty, and
     * evaluates each match twice.
     */
    static String names(Document doc, String expression) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 1; !xpath(doc, "(" + expression + ")[" + i + "]").isEmpty(); i++) {
            names.append(i > 1 ? " " : "").append(xpath(doc, "(" + expression + ")[" + i + "]"));
        }
        return names.toString();
    }
}
