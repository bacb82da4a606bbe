/*
 * Starts one MapServerHost for the whole class and derives from HostSettings the admin root and
 * the admin URL of the configured map service. call sends either a GET or a form POST and parses
 * the reply as JSON. update places the workspace attributes on an SOE's process context, runs
 * MapServiceUpdateExecutor on its own thread and wakes it once it is waiting. properties reads one
 * extension's properties from the admin description of the service. The tests check that a bad
 * token writes nothing, that a good token writes the workspace into extensions 1 to 3 but not into
 * extension 0, and how the remote client example behaves with an existing service and a missing
 * one.
 */
package com.esri.a4i.soe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.download.InspireFeatureDownloadService;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.HostSettings;
import com.esri.arcgis.standin.MapServerHost;
import com.esri.arcgis.standin.RemoteClientExample;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that talk to the running map server from outside an SOE request: the map service update and the remote client. */
public class MapServerAdminTest {

    /**
     * Shared by every test; assigned once in start and stopped in stop.
     */
    private static MapServerHost host;
    private static String admin;
    private static String service;

    @BeforeClass
    public static void start() throws Exception {
        host = new MapServerHost(HostSettings.current());
        host.start(0);
        admin = HostSettings.current().getBaseURL() + "/admin";
        service = admin + "/services/" + HostSettings.current().getServiceName() + ".MapServer";
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /**
     * A null postBody makes this a GET and a non-null one a POST. A non-2xx status makes
     * getInputStream throw an IOException instead of returning a body.
     */
    private static JSONObject call(String url, String postBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (postBody != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(postBody.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the update job as the request factory submits it, without its minute of waiting. */
    private static void update(SOEProcessContext ctx, String token) throws Exception {
        ctx.setAttribute("adminUrl", admin);
        ctx.setAttribute("adminToken", token);
        ctx.setAttribute("connectionString", SOETestSupport.SAMPLE_GDB);
        ctx.setAttribute("workspaceType", "SDE");
        ctx.setAttribute("schemaName", "INSPIRE");
        MapServiceUpdateExecutor job = new MapServiceUpdateExecutor(ctx);
        Thread thread = new Thread(job);
        thread.start();
        // Polls every 10 ms until the job thread sits in a timed wait, so the notifyAll below
        // cannot arrive before the job starts waiting.
        while (thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // notifyAll has to hold the job's monitor, or it throws IllegalMonitorStateException.
        synchronized (job) {
            job.notifyAll();
        }
        // Joining makes the update finish before the caller reads the service properties.
        thread.join();
    }

    /**
     * extension is a position in the service's extensions array, and the token is passed as a
     * query parameter.
     */
    private static JSONObject properties(String token, int extension) throws Exception {
        JSONArray extensions = call(service + "?f=json&token=" + token, null).getJSONArray("extensions");
        return extensions.getJSONObject(extension).getJSONObject("properties");
    }

    @Test
    public void mapServiceUpdateWritesTheWorkspaceIntoTheInspireExtensions() throws Exception {
        InspireFeatureDownloadService soe = SOETestSupport.behindLicenceCheck(new InspireFeatureDownloadService(), "InspireFeatureDownload");
        HostSettings settings = HostSettings.current();
        // Obtains a real admin token by posting the admin credentials from the settings JSON as a
        // form.
        String token = call(admin + "/generateToken", "username=" + settings.json().getString("adminUser")
                + "&password=" + settings.json().getString("adminUserPassword") + "&f=json").getString("token");

        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures System.out so the test can check what the executor prints when the token is
        // rejected.
        System.setOut(new PrintStream(log, true));
        try {
            update(soe.getSOEProcessContext(), "not-a-token");
        } finally {
            System.setOut(console);
        }
        assertTrue(log.toString(), log.toString().contains("Invalid token."));
        // The rejected token left extension 1 without a connectionString.
        assertFalse(properties(token, 1).has("connectionString"));

        update(soe.getSOEProcessContext(), token);
        for (int i = 1; i <= 3; i++) { // InspireView, InspireFeatureDownload, InspirePredefinedDatasetDownload
            JSONObject properties = properties(token, i);
            assertEquals(SOETestSupport.SAMPLE_GDB, properties.getString("connectionString"));
            assertEquals("SDE", properties.getString("workspaceType"));
            assertEquals("INSPIRE", properties.getString("schemaName"));
        }
        // Extension 0 has no workspace written into it, so the update is selective rather than
        // applied to every extension.
        assertFalse(properties(token, 0).has("connectionString")); // Echo
        assertEquals("en,de", properties(token, 1).getString("supportedLanguages"));
        soe.shutdown();
    }

    @Test
    public void remoteClientRunsAnActionWithAnExtensionOfTheService() throws Exception {
        JSONObject everything = new JSONObject(RemoteClientExample.everything(HostSettings.current().getServiceName()));
        // everything returns a JSON string whose count for the configured service is 3.
        assertEquals(3, everything.getInt("count"));
        try {
            RemoteClientExample.everything("NoSuchService");
            // Reaching fail means the unknown service did not raise an SOEException.
            fail();
        } catch (SOEException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("error during processing ags task at server <localhost>"));
        }
    }
}
