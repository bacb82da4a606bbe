/*
 * Drives the Echo SOE, wrapped by SOETestSupport.behindLicenceCheck, through its REST entry point
 * and through a live MapServerHost. The echo helper brackets every request with activate and
 * deactivate. The tests check three things: the XML answer together with the response headers that
 * the service writes into a one-element array, a form POST carried over HTTP, and the answers
 * given when a request runs outside the lifecycle or its input is not a JSON object.
 */
package com.esri.a4i.soe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.a4i.soe.echo.EchoService;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.HostSettings;
import com.esri.arcgis.standin.MapServerHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The Echo SOE and the request lifecycle of AbstractInspireService, behind the licence check. */
public class InspireServiceLifecycleTest {

    /**
     * Runs one request inside a full activate/deactivate cycle, so deactivate runs even when the
     * request throws, and decodes the answer as UTF-8 unless it is null.
     */
    private static String echo(EchoService soe, String input, String[] headers) throws Exception {
        soe.activate();
        try {
            // headers is an out-parameter: the service puts a JSON object of response properties
            // into headers[0], which the tests parse.
            byte[] answer = soe.handleRESTRequest("", "", "service", input, "image", "{}", headers);
            return answer == null ? null : new String(answer, StandardCharsets.UTF_8);
        } finally {
            soe.deactivate();
        }
    }

    @Test
    public void echoAnswersTheQueryAsXml() throws Exception {
        EchoService soe = SOETestSupport.behindLicenceCheck(new EchoService(), "Echo");
        String[] headers = new String[1];
        // Each value comes back wrapped in CDATA, so "x<y" appears unescaped inside the b element.
        assertEquals("<query><a><![CDATA[1]]></a><b><![CDATA[x<y]]></b></query>", echo(soe, "{\"a\":\"1\",\"b\":\"x<y\"}", headers));
        assertEquals("text/xml;charset=UTF-8", new JSONObject(headers[0]).getString("Content-Type"));

        // A redirect key is echoed like any other, and it also turns the response into a 302 whose
        // Location is that value.
        String answer = echo(soe, "{\"redirect\":\"http://127.0.0.1/elsewhere\"}", headers);
        assertTrue(answer, answer.contains("<redirect><![CDATA[http://127.0.0.1/elsewhere]]></redirect>"));
        JSONObject redirect = new JSONObject(headers[0]);
        assertEquals("302", redirect.getString("Status"));
        assertEquals("http://127.0.0.1/elsewhere", redirect.getString("Location"));
        // Shutdown comes after the last echo, since echo reactivates the same instance each time.
        soe.shutdown();
    }

    @Test
    public void theHostHandsTheParametersOfAFormPostToTheService() throws Exception {
        MapServerHost host = new MapServerHost(HostSettings.current());
        host.start(0);
        try {
            host.putExtension("Echo", SOETestSupport.behindLicenceCheck(new EchoService(), "Echo"));
            HttpURLConnection post = (HttpURLConnection) new URL(HostSettings.current().getBaseURL()
                    + "/rest/services/SampleInspire/MapServer/exts/Echo/service").openConnection();
            post.setDoOutput(true); // a form, as a browser or curl --data sends it
            // No Content-Type is set, so HttpURLConnection sends this body as
            // application/x-www-form-urlencoded, and the host must split it into separate alpha
            // and beta parameters.
            post.getOutputStream().write("alpha=1&beta=2".getBytes(StandardCharsets.UTF_8));
            try (InputStream in = post.getInputStream()) {
                String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(answer, answer.contains("<alpha><![CDATA[1]]></alpha>") && answer.contains("<beta><![CDATA[2]]></beta>"));
            }
        } finally {
            // Stopped in finally so that a failed assertion does not leave the host running for
            // later tests.
            host.stop();
        }
    }

    @Test
    public void requestsOutsideTheLifecycleEndAsTheCodeIntends() throws Exception {
        EchoService soe = SOETestSupport.behindLicenceCheck(new EchoService(), "Echo");
        String[] headers = new String[1];
        // without activate there is no request service: the answer is an OWS exception report
        String answer = new String(soe.handleRESTRequest("", "", "service", "{\"a\":\"1\"}", "image", "{}", headers),
                StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("<ExceptionReport"));
        // an operation input that is no JSON object gives null
        assertNull(echo(soe, "", headers));
        assertNull(echo(soe, "a=1", headers));
        soe.shutdown();
    }
}
