/*
 * Tests the predefined dataset download extension end to end through its REST entry point. One
 * shared instance is built before all tests from the "atomJson" property of the
 * InspirePredefinedDatasetDownload entry in the host settings file. Each request runs between
 * activate and deactivate. Response headers come back as a JSON string in the first slot of a
 * one-element array, and the tests read redirects (HttpStatusCode, Location) and Content-Type from
 * it. The tests cover dataset and download redirects, multipart feeds, NoMatch and
 * MissingParameterValue exceptions, the HTML search, the two Atom resources and the REST schema.
 */
package com.esri.a4i.soe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.a4i.soe.download.InspirePredefinedDatasetDownloadService;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.HostSettings;

import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The predefined dataset download service (OpenSearch and the Atom resources) of the sample map
 * service, configured with the atomJson of the host's settings file.
 */
public class PredefinedDatasetDownloadServiceTest {

    /**
     * Common prefix of every feed and download file in the sample atomJson; assertions append a
     * file name such as dataset_addresses_de.xml to it.
     */
    private static final String FEEDS = "http://127.0.0.1:6080/arcgis/server/arcgisoutput/SampleInspire_MapServer/";
    /**
     * The identifier members of the sample addresses dataset, kept as a JSON fragment without
     * braces so tests can append more members after a comma. One test changes its prefix to get an
     * unknown code.
     */
    private static final String ADDRESSES = "\"spatial_dataset_identifier_code\":\"AD_Addresses\","
            + "\"spatial_dataset_identifier_namespace\":\"http://www.sample.org/inspire/\"";
    /**
     * The crs parameter is this prefix plus an EPSG code, for example the prefix followed by 4258.
     */
    private static final String EPSG = "http://www.opengis.net/def/crs/EPSG/0/";

    /**
     * Shared by all tests; start creates it and stop shuts it down.
     */
    private static InspirePredefinedDatasetDownloadService soe;

    @BeforeClass
    public static void start() throws Exception {
        // Reads the settings file that the sample map service's extensions are configured from.
        JSONArray extensions = HostSettings.readJSON("stubs/data/host-settings.json").getJSONArray("extensions");
        String atomJson = null;
        // Keeps the properties of the last entry of this type. If there is none, atomJson stays
        // null and is passed on as it is.
        for (int i = 0; i < extensions.length(); i++) {
            if (extensions.getJSONObject(i).getString("typeName").equals("InspirePredefinedDatasetDownload")) {
                atomJson = extensions.getJSONObject(i).getJSONObject("properties").getString("atomJson");
            }
        }
        // Passes atomJson as a single key/value pair; behindLicenceCheck adds it on top of
        // onlineResource and the languages en and de.
        soe = SOETestSupport.behindLicenceCheck(new InspirePredefinedDatasetDownloadService(),
                "InspirePredefinedDatasetDownload", "atomJson", atomJson);
    }

    @AfterClass
    public static void stop() throws Exception {
        soe.shutdown();
    }

    /**
     * Sends one REST request with no capabilities, the "xml" output format and empty request
     * properties, and decodes the answer as UTF-8. The finally block deactivates the shared
     * instance even when the call throws, so the next test does not find it still active.
     */
    private static String get(String resource, String operation, String input, String[] headers) throws Exception {
        soe.activate();
        try {
            return new String(soe.handleRESTRequest("", resource, operation, input, "xml", "{}", headers),
                    StandardCharsets.UTF_8);
        } finally {
            soe.deactivate();
        }
    }

    private static String openSearch(String input, String[] headers) throws Exception {
        // Wraps the bare members in braces, so an empty input becomes the empty JSON object "{}".
        return get("", "openSearch", "{" + input + "}", headers);
    }

    private static void assertException(String code, String text, String answer) {
        // Checks that the code is followed directly by ExceptionText and the start of the text.
        // With an empty text, only the code and the opening ExceptionText tag are checked. The
        // whole answer is the failure message.
        assertTrue(answer, answer.contains("<Exception exceptionCode=\"" + code + "\"><ExceptionText>" + text));
    }

    @Test
    public void describeSpatialDatasetRedirectsToTheDatasetFeed() throws Exception {
        // The service writes its response headers into headers[0] as a JSON object.
        String[] headers = new String[1];
        // With no crs and no type, the request is for the dataset feed. The body is just "{}" and
        // the German feed is given as the 302 target.
        assertEquals("{}", openSearch(ADDRESSES + ",\"language\":\"de\"", headers));
        JSONObject redirect = new JSONObject(headers[0]);
        assertEquals("302", redirect.getString("HttpStatusCode"));
        assertEquals(FEEDS + "dataset_addresses_de.xml", redirect.getString("Location"));
    }

    @Test
    public void getSpatialDatasetRedirectsToTheDownloadOrAnswersTheMultipartFeedOfTheCrs() throws Exception {
        String[] headers = new String[1];
        // crs 4258 with the gmz type matches a single download, so headers[0] is a redirect to
        // that zip file.
        openSearch(ADDRESSES + ",\"language\":\"en\",\"crs\":\"" + EPSG + "4258\",\"type\":\"application/x-gmz\"", headers);
        assertEquals(FEEDS + "addresses_4258.zip", new JSONObject(headers[0]).getString("Location"));

        // crs 3035 with GML matches a download split into parts. headers[0] is overwritten with
        // headers that carry no Location, and the body is a feed that lists the parts (here
        // part2).
        String feed = openSearch(ADDRESSES + ",\"language\":\"en\",\"crs\":\"" + EPSG + "3035\",\"type\":\"application/gml+xml\"", headers);
        assertFalse(headers[0], new JSONObject(headers[0]).has("Location"));
        assertTrue(feed, feed.startsWith("<feed") && feed.contains("addresses_3035_part2.gml"));
        // The multipart feed holds only the entries of the requested crs, so no 4258 entry
        // appears.
        assertFalse(feed, feed.contains(EPSG + "4258"));
    }

    @Test
    public void aMultipartDownloadWithAUrlRedirectsToIt() throws Exception {
        // A hand-built atomJson with one feed, one dataset and one download info. The download
        // info carries its own "url" to a parts feed instead of a list of files.
        JSONObject download = new JSONObject().put("crs", EPSG + "3035").put("type", "application/gml+xml")
                .put("mimeType", "application/gml+xml").put("fileName", "multipart").put("url", FEEDS + "roads_3035_parts.xml");
        JSONObject dataset = new JSONObject().put("title", "Roads").put("url", FEEDS + "dataset_roads_en.xml").put("uriCode", "TN_Roads")
                .put("uriNamespace", "http://www.sample.org/inspire/").put("downloadInfos", new JSONArray().put(download));
        JSONObject feed = new JSONObject().put("language", "en").put("url", FEEDS + "download_service_en.xml")
                .put("datasets", new JSONArray().put(dataset));
        // A separate instance for this configuration, shut down in the finally block below apart
        // from the shared one.
        InspirePredefinedDatasetDownloadService roads = SOETestSupport.behindLicenceCheck(new InspirePredefinedDatasetDownloadService(),
                "InspirePredefinedDatasetDownload", "atomJson", new JSONObject().put("atomJson", new JSONArray().put(feed)).toString());
        String[] headers = new String[1];
        roads.activate();
        try {
            // The Roads identifiers with the crs and type of its only download info, so the
            // request matches it.
            roads.handleRESTRequest("", "", "openSearch", "{\"spatial_dataset_identifier_code\":\"TN_Roads\",\"spatial_dataset_identifier_namespace\":"
                    + "\"http://www.sample.org/inspire/\",\"language\":\"en\",\"crs\":\"" + EPSG + "3035\",\"type\":\"application/gml+xml\"}",
                    "xml", "{}", headers);
        } finally {
            roads.deactivate();
            roads.shutdown();
        }
        JSONObject redirect = new JSONObject(headers[0]);
        // Compares against null when Location is absent, so a failure shows headers[0] instead of
        // throwing a JSON error.
        assertEquals(headers[0], FEEDS + "roads_3035_parts.xml", redirect.has("Location") ? redirect.getString("Location") : null);
        assertEquals("302", redirect.getString("HttpStatusCode"));
    }

    @Test
    public void unknownLanguageDatasetOrCrsGivesNoMatch() throws Exception {
        String[] headers = new String[1];
        // The dataset exists, but "fr" is not one of the configured languages.
        assertException("NoMatch", "No dataset matches the request.", openSearch(ADDRESSES + ",\"language\":\"fr\"", headers));
        // The replace turns the code into XX_Addresses, which no dataset has.
        assertException("NoMatch", "", openSearch(ADDRESSES.replace("AD_", "XX_") + ",\"language\":\"en\"", headers));
        // crs 3035 exists for addresses only as GML (see the multipart test), so pairing it with
        // gmz matches nothing.
        String answer = openSearch(ADDRESSES + ",\"language\":\"en\",\"crs\":\"" + EPSG + "3035\",\"type\":\"application/x-gmz\"", headers);
        assertException("NoMatch", "", answer);
        // The exception report is in the requested language and is served as text/xml.
        assertTrue(answer, answer.contains("xml:lang=\"en\""));
        assertEquals("text/xml", new JSONObject(headers[0]).getString("Content-Type"));
    }

    @Test
    public void missingParametersAreReportedInOrder() throws Exception {
        String[] headers = new String[1];
        // Each call supplies all the parameters checked before it, so the next one in order is
        // reported: code, namespace, then language.
        assertException("MissingParameterValue", "The parameter spatial_dataset_identifier_code is missing.", openSearch("", headers));
        assertException("MissingParameterValue", "The parameter spatial_dataset_identifier_namespace is missing.",
                openSearch("\"spatial_dataset_identifier_code\":\"AD_Addresses\"", headers));
        assertException("MissingParameterValue", "The parameter language is missing.", openSearch(ADDRESSES, headers));
        // crs and type are needed only together. With neither, the request redirects to the
        // dataset feed (first test); with one of them, the other is reported missing.
        assertException("MissingParameterValue", "The parameter type is missing.",
                openSearch(ADDRESSES + ",\"language\":\"en\",\"crs\":\"" + EPSG + "4258\"", headers));
        assertException("MissingParameterValue", "The parameter crs is missing.",
                openSearch(ADDRESSES + ",\"language\":\"en\",\"type\":\"application/x-gmz\"", headers));
    }

    @Test
    public void searchListsMatchingDatasetsOfAllLanguages() throws Exception {
        String[] headers = new String[1];
        // "DRESS" matches both "Addresses" and "Adressen" regardless of case. The unknown language
        // "xx" is not rejected, and datasets of every language are listed as an HTML page.
        String html = openSearch("\"q\":\"DRESS\",\"language\":\"xx\"", headers);
        assertEquals("text/html", new JSONObject(headers[0]).getString("Content-Type"));
        assertTrue(html, html.contains("<a href=\"" + FEEDS + "dataset_addresses_en.xml\">Addresses</a>"));
        assertTrue(html, html.contains("<a href=\"" + FEEDS + "dataset_addresses_de.xml\">Adressen</a>"));
        // The sample configuration has no roads dataset, so the page ends with the no-match text.
        assertTrue(openSearch("\"q\":\"roads\"", headers).endsWith("No match found.</body></html>"));
    }

    @Test
    public void atomResourcesListTheFeedsPerLanguage() throws Exception {
        String[] headers = new String[1];
        // The Atom resources take an empty operation and answer JSON. Their keys start with a
        // space and use three-letter language codes (eng, ger).
        JSONObject service = new JSONObject(get("downloadServiceAtom", "", "{}", headers));
        assertEquals("application/json", new JSONObject(headers[0]).getString("Content-Type"));
        assertEquals(FEEDS + "download_service_en.xml", service.getString(" Download service atom in eng"));
        assertEquals(FEEDS + "download_service_de.xml", service.getString(" Download service atom in ger"));

        JSONObject datasets = new JSONObject(get("datasetsAtom", "", "{}", headers));
        // Each language maps to an array of dataset feed links; the sample has one per language.
        assertEquals(FEEDS + "dataset_addresses_en.xml", datasets.getJSONArray(" Datasets atom links in eng").getString(0));
        assertEquals(FEEDS + "dataset_addresses_de.xml", datasets.getJSONArray(" Datasets atom links in ger").getString(0));
    }

    @Test
    public void schemaOffersOpenSearchAndTheAtomResources() throws Exception {
        // getSchema is called without activate.
        JSONObject schema = new JSONObject(soe.getSchema());
        assertEquals("openSearch", schema.getJSONArray("operations").getJSONObject(0).getString("name"));
        assertEquals("downloadServiceAtom", schema.getJSONArray("resources").getJSONObject(0).getString("name"));
        assertEquals("datasetsAtom", schema.getJSONArray("resources").getJSONObject(1).getString("name"));
    }
}
