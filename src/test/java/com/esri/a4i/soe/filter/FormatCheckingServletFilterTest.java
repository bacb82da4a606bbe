/*
 * Runs FormatCheckingServletFilter inside an embedded Jetty server bound to loopback, in front of
 * a servlet at context /arcgis that prints the parameters it receives. Tests issue GET requests to
 * extension paths under the server's base URL and compare the printed text. The printout shows the
 * parameter map, the sorted parameter names, getParameter("f") and getParameterValues("f"), so
 * each assertion checks that the filter's handling of f agrees across all four ways of reading
 * parameters.
 */
package com.esri.a4i.soe.filter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The filter in its real host: Jetty on a loopback port, a servlet behind it that reports the parameters it sees. */
public class FormatCheckingServletFilterTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 makes Jetty bind a free port; the real one is read with getLocalPort once the
        // server has started.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/arcgis");
        // The filter sees every path, for plain requests only, not forwards or includes.
        context.addFilter(new FilterHolder(new FormatCheckingServletFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // A TreeMap gives a stable key order, uppercase names before lowercase, e.g.
                // {REQUEST=[GetCapabilities], SERVICE=[WMS], f=[image]}.
                Map<String, String> seen = new TreeMap<String, String>();
                for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
                    seen.put(e.getKey(), Arrays.toString(e.getValue()));
                }
                List<String> names = Collections.list(req.getParameterNames());
                Collections.sort(names);
                resp.getWriter().print(seen + " " + String.join(",", names) + " f=" + req.getParameter("f")
                        + " " + Arrays.toString(req.getParameterValues("f")));
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        // Ends with exts/, so tests append only the extension name and its resource path.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/arcgis/rest/services/Sample/MapServer/exts/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String get(String path) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        // getInputStream throws for an error status, so a request the filter rejects fails the
        // test.
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void inspireRequestWithoutFormatGetsImage() throws IOException {
        assertEquals("{REQUEST=[GetCapabilities], SERVICE=[WMS], f=[image]} REQUEST,SERVICE,f f=image [image]",
                get("InspireView/service?SERVICE=WMS&REQUEST=GetCapabilities"));
        // An empty f is treated like a missing one and becomes image.
        assertEquals("{REQUEST=[GetCapabilities], f=[image]} REQUEST,f f=image [image]",
                get("InspireFeatureDownload/service?REQUEST=GetCapabilities&f="));
    }

    @Test
    public void wmtsCapabilitiesResourceGetsImageOverGivenFormat() throws IOException {
        // For the WMTS capabilities resource a given f=json is replaced by image.
        assertEquals("{f=[image]} f f=image [image]", get("InspireView/WMTS/1.0.0/WMTSCapabilities.xml?f=json"));
    }

    @Test
    public void otherRequestsPassUnchanged() throws IOException {
        assertEquals("{a=[1], f=[json]} a,f f=json [json]", get("InspireView/service?a=1&f=json"));
        // A request to another extension gets no f added.
        assertEquals("{a=[1]} a f=null null", get("OtherExtension/service?a=1"));
        // With no parameters the map is {} and the name list is empty, hence the two spaces before
        // f=null.
        assertEquals("{}  f=null null", get("Echo/"));
    }
}
