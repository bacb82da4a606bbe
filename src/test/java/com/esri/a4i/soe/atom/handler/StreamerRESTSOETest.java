/*
 * Runs integration tests against a map server host that is started once for the class and stopped
 * after it, reaching the extensions over HTTP through URLs built from the host settings. The get
 * helper opens a connection, reads the whole body and passes the content type out through a
 * one-element array, and getJSON parses that body as UTF-8 JSON. sampleIds reads the object ids of
 * the first layer's table straight from the sample database, so the tests can compare the streamed
 * answers with the stored data. The last test checks that the licensed view extension refuses
 * requests.
 */
package com.esri.a4i.soe.atom.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.a4i.soe.common.SOETestSupport;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.HostSettings;
import com.esri.arcgis.standin.MapServerHost;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The streaming REST SOE (no licence check) through the running map server host. */
public class StreamerRESTSOETest {

    /**
     * Shared by all tests: set in start and stopped in stop, so every test talks to the same
     * running host.
     */
    private static MapServerHost host;
    private static String extension;
    private static String inspireView;

    @BeforeClass
    public static void start() throws Exception {
        host = new MapServerHost(HostSettings.current());
        host.start(0);
        // Both extension URLs share this prefix, built from the configured base URL and service
        // name.
        String service = HostSettings.current().getBaseURL() + "/rest/services/" + HostSettings.current().getServiceName() + "/MapServer/exts/";
        extension = service + "StreamerRESTSOE";
        inspireView = service + "InspireView";
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /** The body; the content type goes into contentType[0]. */
    private static byte[] get(String url, String[] contentType) throws IOException {
        // getInputStream throws an IOException on an HTTP error status, so a failing request fails
        // the test instead of returning an error body.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The caller's array is the only way the content type leaves this method, because the
            // method returns just the body.
            contentType[0] = connection.getContentType();
            return in.readAllBytes();
        }
    }

    private static JSONObject getJSON(String url) throws IOException {
        return new JSONObject(new String(get(url, new String[1]), StandardCharsets.UTF_8));
    }

    /** The ids of layer 0's table, as the sample database holds them. */
    private static List<Integer> sampleIds() throws Exception {
        JSONObject map = HostSettings.readJSON("stubs/data/sample-map.json");
        // The table value must hold exactly one dot. A value "S.T" splits into schema "S" and
        // table "T", and these are quoted separately in the query below.
        String[] table = map.getJSONArray("layers").getJSONObject(0).getString("table").split("\\.");
        List<Integer> ids = new ArrayList<Integer>();
        try (Connection connection = SOETestSupport.sampleDatabase();
                ResultSet rows = connection.createStatement().executeQuery("SELECT OBJECTID FROM \"" + table[0] + "\".\"" + table[1] + "\" ORDER BY OBJECTID")) {
            while (rows.next()) {
                ids.add(rows.getInt(1));
            }
        }
        return ids;
    }

    private static List<Integer> ids(JSONObject features) {
        List<Integer> ids = new ArrayList<Integer>();
        JSONArray geometries = features.getJSONArray("geometries");
        for (int i = 0; i < geometries.length(); i++) {
            ids.add(geometries.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    @Test
    public void rootAndEverythingAnswerFromTheSampleData() throws Exception {
        assertEquals("root resource", getJSON(extension + "?f=json").getString("name"));
        JSONObject everything = getJSON(extension + "/everything?f=json");
        List<Integer> sample = sampleIds();
        assertEquals(sample.size(), everything.getInt("count"));
        assertEquals(sample, ids(everything));
        JSONObject first = everything.getJSONArray("geometries").getJSONObject(0).getJSONObject("geometry");
        assertEquals(4258, first.getJSONObject("spatialReference").getInt("wkid"));

        // The start and end ids are the second and third sample ids. The expected answer,
        // sample.subList(1, 2), holds only the second id, so the end id is not included.
        JSONObject some = getJSON(extension + "/getEverything?f=json&startFeatureId=" + sample.get(1) + "&endFeatureId=" + sample.get(2));
        assertEquals(sample.subList(1, 2), ids(some));
    }

    @Test
    public void jsonStreamComesInChunks() throws Exception {
        String[] contentType = new String[1];
        String body = new String(get(extension + "/getJSONStream?f=json&numFeaturesPerChunk=2", contentType), StandardCharsets.UTF_8);
        assertTrue(contentType[0], contentType[0].startsWith("application/json"));
        // Each chunk carries one "retrieval time" key, so splitting with limit -1 and subtracting
        // one counts the chunks. With 5 features and 2 per chunk, (5 + 1) / 2 = 3 chunks are
        // expected.
        int chunks = body.split("\"retrieval time\"", -1).length - 1;
        assertEquals((sampleIds().size() + 1) / 2, chunks);
    }

    @Test
    public void filesOfTheOutputDirectoryAreStreamed() throws Exception {
        String[][] cases = {{"getXMLStream", "JavaSimpleSOAPSOE.xml", "application/xml"},
            {"getImageStream", "pic.png", "image/png"}, {"getAudioStream", "ola.mp3", "audio/mpeg"}};
        for (String[] c : cases) {
            String[] contentType = new String[1];
            // Each case gives the resource, the file under stubs/data/output that it must return
            // byte for byte, and the expected content type prefix.
            assertArrayEquals(c[0], Files.readAllBytes(Paths.get("stubs/data/output", c[1])), get(extension + "/" + c[0] + "?f=json", contentType));
            assertTrue(contentType[0], contentType[0].startsWith(c[2]));
        }
    }

    @Test
    public void inspireExtensionsDoNotStartWithoutLicence() throws Exception {
        // The refusal comes as an error object in the JSON body, with code 500 and a first detail
        // that names the missing licence.
        JSONObject error = getJSON(inspireView + "/service?SERVICE=WMS&REQUEST=GetCapabilities").getJSONObject("error");
        assertEquals(500, error.getInt("code"));
        assertTrue(error.toString(), error.getJSONArray("details").getString(0).contains("license is not available"));
    }
}
