/*
 * Tests the view extension's WMS operations by sending REST requests to a shared instance and
 * checking both the answer and the request the extension forwards to the map service's WMS.
 * RecordingWms takes the place of the map service's WMSServer extension. It delegates to the
 * original and records each forwarded request as JSON, so assertions can read the last value of
 * any parameter. Some tests start extra instances with other properties (layer names, an external
 * style file, legend pictures) and shut them down in finally blocks. The text and image helpers
 * also check the Content-Type in the returned headers.
 */
package com.esri.a4i.soe.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.view.InspireViewService;
import com.esri.arcgis.carto.IWMSServer;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectHelper;
import com.esri.arcgis.server.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** GetMap, GetFeatureInfo, GetLegendGraphic, GetStyles and GetSchemaExtension of the view SOE through the map service's WMS. */
public class ViewOperationsTest {

    /**
     * GetMap prefix without the closing brace; tests append LAYERS, STYLES or SLD members and the
     * brace. In 1.3.0 with EPSG:4258 the BBOX is latitude first.
     */
    static final String MAP = "{\"SERVICE\":\"WMS\",\"REQUEST\":\"GetMap\",\"VERSION\":\"1.3.0\",\"CRS\":\"EPSG:4258\","
            + "\"BBOX\":\"50.734,7.097,50.738,7.103\",\"WIDTH\":\"100\",\"HEIGHT\":\"80\",\"FORMAT\":\"image/png\"";
    /**
     * SLD template whose %s is the NamedLayer name, with a single user style named red.
     */
    static final String SLD = "<StyledLayerDescriptor version='1.0.0' xmlns='http://www.opengis.net/sld'><NamedLayer><Name>%s</Name>"
            + "<UserStyle><Name>red</Name><FeatureTypeStyle><Rule><PointSymbolizer/></Rule></FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";

    private static InspireViewService view;
    /**
     * Registered on the map service of the shared instance only; extra instances get their own
     * recorder.
     */
    private static RecordingWms wms;

    /** The map service's WMS, recording the requests the SOE forwards to it. */
    static class RecordingWms implements IServerObjectExtension, IWMSServer {

        /**
         * The original WMS, looked up before this recorder registers under the same type name, so
         * delegation never reaches the recorder itself.
         */
        final IWMSServer m_wms;
        /**
         * Every forwarded request in order. It only grows, except where a test clears it to prove
         * that no request was made.
         */
        final List<JSONObject> m_requests = new ArrayList<JSONObject>();

        RecordingWms(InspireViewService soe) throws Exception {
            MapServer map = (MapServer) soe.getSOEProcessContext().getServerObjectHelper().getServerObject();
            m_wms = (IWMSServer) map.findExtensionByTypeName("WMSServer");
            // From here on, the extension's lookups of "WMSServer" on this map service find the
            // recorder.
            map.addExtension("WMSServer", this);
        }

        /**
         * Records the request string returned by the original, parsed as a JSON object, and
         * returns it unchanged.
         */
        public String getToPost(String query) throws IOException {
            String request = m_wms.getToPost(query);
            m_requests.add(new JSONObject(request));
            return request;
        }

        public byte[] getData(String capabilities, String request, String[] mimeType) throws IOException {
            // Data calls pass straight through and are not recorded.
            return m_wms.getData(capabilities, request, mimeType);
        }

        /**
         * Nothing to set up or release; the wrapped extension stays owned by the map service.
         */
        public void init(IServerObjectHelper soh) {
        }

        public void shutdown() {
        }

        /**
         * Reads the newest recorded request. It returns null for an absent parameter, so
         * assertions can show absence as "null". It throws when nothing has been recorded yet.
         */
        String last(String parameter) {
            JSONObject request = m_requests.get(m_requests.size() - 1);
            return request.has(parameter) ? request.getString(parameter) : null;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // streamingEnabled "false" replaces the "true" that behindLicenceCheck sets by default.
        view = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView", "streamingEnabled", "false");
        // Must run after setup, because the recorder reaches the map service through the
        // extension's context.
        wms = new RecordingWms(view);
    }

    @AfterClass
    public static void stop() throws Exception {
        view.shutdown();
    }

    static byte[] call(String input, String[] headers) throws Exception {
        // Every operation here uses the "service" operation with no language resource.
        return ViewServiceTest.call(view, "", "service", input, headers);
    }

    /**
     * Fails when the Content-Type differs from the expected value, even by a charset suffix, and
     * shows the body as the message.
     */
    static String text(String input, String contentType) throws Exception {
        String[] headers = new String[1];
        String answer = new String(call(input, headers), StandardCharsets.UTF_8);
        assertEquals(answer, contentType, new JSONObject(headers[0]).getString("Content-Type"));
        return answer;
    }

    /**
     * On a non-PNG answer, the body is shown as text in the failure, which exposes an exception
     * report.
     */
    static BufferedImage image(String input) throws Exception {
        String[] headers = new String[1];
        byte[] answer = call(input, headers);
        assertEquals(new String(answer, StandardCharsets.UTF_8), "image/png", new JSONObject(headers[0]).getString("Content-Type"));
        return ImageIO.read(new ByteArrayInputStream(answer));
    }

    static Document xml(String text) {
        return XMLUtil.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void getMapReachesTheWmsWithInternalNamesStylesAndTheStoredStyle() throws Exception {
        BufferedImage map = image(MAP + ",\"LAYERS\":\"CP.CadastralParcel,AD.Address\",\"STYLES\":\"\"}");
        assertEquals("100 80", map.getWidth() + " " + map.getHeight());
        // The INSPIRE layers are forwarded under their WMS ids 4,5. The empty STYLES becomes the
        // stored inspire_common:DEFAULT for the parcels and the WMS's "default" for the addresses.
        assertEquals("4,5 inspire_common:DEFAULT,default", wms.last("LAYERS") + " " + wms.last("STYLES"));
        // the external style of CP.CadastralParcel (stubs/server/inspire/slds) goes along, named as the WMS knows the layer
        Document sld = xml(wms.last("SLD_BODY"));
        assertEquals("4 inspire_common:DEFAULT", ViewServiceTest.xpath(sld, "concat(//sld:NamedLayer/sld:Name, ' ', //sld:UserStyle/sld:Name)"));
        // a parent layer is drawn as its children
        image(MAP + ",\"LAYERS\":\"CadastralParcels\"}");
        // The group layer CadastralParcels is forwarded as its only child, id 4.
        assertEquals("4", wms.last("LAYERS"));
    }

    @Test
    public void sldBodyAndSldByUrlGoThroughTheFilterTemplate() throws Exception {
        image(MAP + ",\"LAYERS\":\"AD.Address\",\"SLD_BODY\":\"" + String.format(SLD, "AD.Address") + "\"}");
        // A client SLD_BODY naming AD.Address is forwarded with the layer renamed to its WMS id 5.
        assertEquals("5", ViewServiceTest.xpath(xml(wms.last("SLD_BODY")), "//sld:NamedLayer/sld:Name"));
        // a layer of the SLD named as the WMS knows it takes the stored style of the layer in
        image(MAP + ",\"LAYERS\":\"CP.CadastralParcel\",\"SLD_BODY\":\"" + String.format(SLD, "4") + "\"}");
        Document merged = xml(wms.last("SLD_BODY"));
        // Naming the layer by id 4 merges it with the stored style: one NamedLayer that holds the
        // client's red style first and inspire_common:DEFAULT second.
        assertEquals("1 red inspire_common:DEFAULT", ViewServiceTest.xpath(merged, "concat(count(//sld:NamedLayer), ' ', "
                + "//sld:UserStyle[1]/sld:Name, ' ', //sld:UserStyle[2]/sld:Name)"));

        // Local HTTP server on a free port (0) serving the SLD for AD.Address; it is stopped in
        // the finally block whether or not the request fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/style.xml", exchange -> {
            byte[] body = String.format(SLD, "AD.Address").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            image(MAP + ",\"LAYERS\":\"AD.Address\",\"SLD\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/style.xml\"}");
        } finally {
            server.stop(0);
        }
        // The SLD URL is not forwarded (last SLD is null). Its fetched content goes on as SLD_BODY
        // with the layer renamed to 5.
        assertEquals("null 5", wms.last("SLD") + " " + ViewServiceTest.xpath(xml(wms.last("SLD_BODY")), "//sld:NamedLayer/sld:Name"));
        // A file URL as SLD is answered with an exception report instead of a map.
        assertTrue(text(MAP + ",\"LAYERS\":\"AD.Address\",\"SLD\":\"file:///etc/hostname\"}", "text/xml;charset=UTF-8").contains("<ExceptionReport"));

        // With wmsUsesLayernames "true", layers are forwarded by their map layer name,
        // "Addresses", both in LAYERS and inside the SLD.
        InspireViewService named = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView", "wmsUsesLayernames", "true");
        RecordingWms namedWms = new RecordingWms(named);
        try {
            ViewServiceTest.call(named, "", "service", MAP + ",\"LAYERS\":\"AD.Address\",\"SLD_BODY\":\"" + String.format(SLD, "AD.Address") + "\"}", new String[1]);
            assertEquals("Addresses Addresses", namedWms.last("LAYERS") + " " + ViewServiceTest.xpath(xml(namedWms.last("SLD_BODY")), "//sld:NamedLayer/sld:Name"));
        } finally {
            named.shutdown();
        }
    }

    @Test
    public void unknownLayersAndStylesAnswerTheWmsExceptionAndAnUnneededInspireDefaultBecomesDefault() throws Exception {
        // Unknown layers get the WMS's own ServiceException as text/xml without a charset, unlike
        // the OWS exceptions below.
        String unknown = text(MAP + ",\"LAYERS\":\"XX.Unknown\"}", "text/xml");
        assertEquals("LayerNotDefined", ViewServiceTest.xpath(xml(unknown), "//*[local-name()='ServiceException']/@code"));
        String style = text(MAP + ",\"LAYERS\":\"CP.CadastralParcel\",\"STYLES\":\"fancy\"}", "text/xml");
        assertEquals("StyleNotDefined", ViewServiceTest.xpath(xml(style), "//*[local-name()='ServiceException']/@code"));
        // no stored style matches: the INSPIRE default style (in any case) is the WMS's default one
        image(MAP + ",\"LAYERS\":\"CP.CadastralParcel\",\"STYLES\":\"INSPIRE_COMMON:DEFAULT\"}");
        assertEquals("default", wms.last("STYLES"));
        // GetLegendGraphic maps the same style to "default" in its STYLE parameter.
        image("{\"REQUEST\":\"GetLegendGraphic\",\"LAYER\":\"CP.CadastralParcel\",\"STYLE\":\"INSPIRE_COMMON:DEFAULT\"}");
        assertEquals("default", wms.last("STYLE"));
    }

    @Test
    public void anExternalStyleOfALayerWithoutInspireDefaultIsKept() throws Exception {
        // an external style file of AD.Address without inspire_common:DEFAULT, read by a view service started after it
        File file = new File("stubs/server/inspire/slds/AD.Address_red.xml");
        // The file name is the layer name followed by the style name, giving a style "red" for
        // AD.Address.
        Files.write(file.toPath(), String.format(SLD, "AD.Address").getBytes(StandardCharsets.UTF_8));
        InspireViewService styled;
        try {
            // The file is read while the service starts, and it is deleted in the finally block
            // even if startup fails, so no other test sees it.
            styled = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView", "streamingEnabled", "false");
        } finally {
            file.delete();
        }
        RecordingWms styledWms = new RecordingWms(styled);
        try {
            // STYLES red is forwarded as it is, and its SLD goes along as SLD_BODY with layer 5.
            ViewServiceTest.call(styled, "", "service", MAP + ",\"LAYERS\":\"AD.Address\",\"STYLES\":\"red\"}", new String[1]);
            assertEquals("red", styledWms.last("STYLES"));
            assertEquals("5 red", ViewServiceTest.xpath(xml(styledWms.last("SLD_BODY")), "concat(//sld:NamedLayer/sld:Name, ' ', //sld:UserStyle/sld:Name)"));
            // The legend request keeps the external style name as well.
            ViewServiceTest.call(styled, "", "service", "{\"REQUEST\":\"GetLegendGraphic\",\"LAYER\":\"AD.Address\",\"STYLE\":\"red\"}", new String[1]);
            assertEquals("red", styledWms.last("STYLE"));
            // an empty style is still the WMS's default one
            ViewServiceTest.call(styled, "", "service", MAP + ",\"LAYERS\":\"AD.Address\",\"STYLES\":\"\"}", new String[1]);
            assertEquals("default", styledWms.last("STYLES"));
        } finally {
            // Shut down in finally so a failed assertion does not leave this instance running.
            styled.shutdown();
        }
    }

    @Test
    public void getFeatureInfoAnswersTheFeaturesAtThePixelFromTheTables() throws Exception {
        // pixel (320, 190) of 600 x 400 is at 7.1002 50.7361: parcel CP.0002 and address AD.0002
        String v130 = "{\"REQUEST\":\"GetFeatureInfo\",\"VERSION\":\"1.3.0\",\"CRS\":\"EPSG:4258\",\"BBOX\":\"50.734,7.097,50.738,7.103\","
                + "\"WIDTH\":\"600\",\"HEIGHT\":\"400\",\"LAYERS\":\"CP.CadastralParcel,AD.Address\",\"QUERY_LAYERS\":\"CadastralParcels,AD.Address\"";
        // INFO_FORMAT text/xml is answered as text/xml with one FeatureInfoCollection per map
        // layer name.
        Document info = xml(text(v130 + ",\"I\":\"320\",\"J\":\"190\",\"INFO_FORMAT\":\"text/xml\"}", "text/xml"));
        assertEquals("CP.0002 AD.0002", ViewServiceTest.xpath(info, "concat(//FeatureInfoCollection[@layername='Cadastral parcel']"
                + "//Field[FieldName='LOCALID']/FieldValue, ' ', //FeatureInfoCollection[@layername='Addresses']//Field[FieldName='LOCALID']/FieldValue)"));
        // The group CadastralParcels in QUERY_LAYERS becomes id 4, so both QUERY_LAYERS and LAYERS
        // are forwarded as 4,5.
        assertEquals("4,5 4,5", wms.last("QUERY_LAYERS") + " " + wms.last("LAYERS"));
        // The 1.1.1 form of the same point: SRS instead of CRS, X/Y instead of I/J and a
        // longitude-first BBOX. Asking for AD.Address alone in HTML returns only AD.0002.
        String v111 = text("{\"REQUEST\":\"GetFeatureInfo\",\"VERSION\":\"1.1.1\",\"SRS\":\"EPSG:4258\",\"BBOX\":\"7.097,50.734,7.103,50.738\","
                + "\"WIDTH\":\"600\",\"HEIGHT\":\"400\",\"X\":\"320\",\"Y\":\"190\",\"LAYERS\":\"AD.Address\",\"QUERY_LAYERS\":\"AD.Address\",\"INFO_FORMAT\":\"text/html\"}", "text/html");
        assertTrue(v111, v111.contains("<td>AD.0002</td>") && !v111.contains("AD.0001"));

        assertEquals("MissingParameterValue I", ViewServiceTest.xpath(xml(text(v130 + ",\"J\":\"190\"}", "text/xml;charset=UTF-8")),
                "concat(//ows:Exception/@code, ' ', //ows:Exception/@locator)"));
        // Removing the first two numbers leaves a BBOX of two values, which is rejected as
        // invalid.
        assertEquals("InvalidParameterValue BBOX", ViewServiceTest.xpath(xml(text(v130.replace("50.734,7.097,", "") + ",\"I\":\"1\",\"J\":\"1\"}",
                "text/xml;charset=UTF-8")), "concat(//ows:Exception/@code, ' ', //ows:Exception/@locator)"));
    }

    @Test
    public void getLegendGraphicComesFromACustomPictureElseFromTheWmsStacked() throws Exception {
        // Both legends are fetched from the WMS and stacked vertically, giving 16 x 32. The last
        // forwarded request is for AD.Address (id 5) with the "default" style.
        BufferedImage stacked = image("{\"REQUEST\":\"GetLegendGraphic\",\"LAYER\":\"CP.CadastralParcel,AD.Address\",\"FORMAT\":\"image/png\"}");
        assertEquals("16 32", stacked.getWidth() + " " + stacked.getHeight());
        assertEquals("5 default", wms.last("LAYER") + " " + wms.last("STYLE"));

        // A custom legend picture is named by lower-case layer, language and style, with the colon
        // turned into an underscore. AD.Address in GER with inspire_common:DEFAULT gives
        // ad.address_ger_inspire_common_default.png.
        File custom = new File("target/arcgisoutput/SampleInspire_MapServer/ad.address_ger_inspire_common_default.png");
        File parcels = new File(custom.getParent(), "cp.cadastralparcel_ger_inspire_common_default.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 7 x 5 PNG whose bytes the answer must equal exactly.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(custom.toPath(), png.toByteArray());
        try {
            // Cleared so the emptiness check below proves that the picture was served without a
            // WMS request.
            wms.m_requests.clear();
            // The GER resource selects the German picture.
            byte[] answer = ViewServiceTest.call(view, "GER", "service", "{\"REQUEST\":\"GetLegendGraphic\",\"LAYER\":\"AD.Address\",\"STYLE\":\"inspire_common:DEFAULT\"}", new String[1]);
            assertArrayEquals(png.toByteArray(), answer);
            assertTrue(wms.m_requests.isEmpty());

            // a service started with a picture for an external style offers it in its capabilities, in the output directory
            Files.write(parcels.toPath(), png.toByteArray());
            // The picture must exist before this instance starts, because it is picked up at
            // startup.
            InspireViewService started = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView", "cacheGetCapabilities", "false");
            String caps = new String(ViewServiceTest.call(started, "GER", "service", "{\"SERVICE\":\"WMS\",\"REQUEST\":\"GetCapabilities\","
                    + "\"VERSION\":\"1.3.0\"}", new String[1]), StandardCharsets.UTF_8);
            started.shutdown();
            // The capabilities point the parcels' legend to the picture's URL in the output
            // directory.
            assertTrue(caps, caps.contains("xlink:href=\"http://127.0.0.1:6080/arcgis/server/arcgisoutput/SampleInspire_MapServer/" + parcels.getName()));
        } finally {
            // Both pictures are removed whatever the outcome, so later legend requests go back to
            // the WMS.
            custom.delete();
            parcels.delete();
        }
    }

    @Test
    public void getStylesNamesTheInspireLayersAndAddsTheirMissingExternalStyles() throws Exception {
        Document styles = xml(text("{\"SERVICE\":\"WMS\",\"REQUEST\":\"GetStyles\",\"VERSION\":\"1.1.1\",\"LAYERS\":\"CP.CadastralParcel,AD.Address\"}",
                "application/vnd.ogc.sld+xml"));
        // GetStyles is forwarded with the WMS ids, while the answer names the layers by their
        // INSPIRE names.
        assertEquals("4,5", wms.last("LAYERS"));
        assertEquals("CP.CadastralParcel AD.Address", ViewServiceTest.names(styles, "//sld:NamedLayer/sld:Name"));
        // The first layer lists the WMS's "default", the stored INSPIRE default and the external
        // style CP.CadastralParcel.Filled, in that order.
        assertEquals("default inspire_common:DEFAULT CP.CadastralParcel.Filled", ViewServiceTest.names(styles,
                "//sld:NamedLayer[1]/*[local-name()='UserStyle' or local-name()='NamedStyle']/*[local-name()='Name']"));
        assertEquals("default", ViewServiceTest.names(styles, "//sld:NamedLayer[2]//*[local-name()='Name'][not(parent::sld:NamedLayer)]"));

        // two group layers stand for their children
        Document groups = xml(text("{\"SERVICE\":\"WMS\",\"REQUEST\":\"GetStyles\",\"VERSION\":\"1.1.1\",\"LAYERS\":\"CadastralParcels,AdministrativeUnits\"}",
                "application/vnd.ogc.sld+xml"));
        // Each group expands to its children's ids: CadastralParcels to 4, and AdministrativeUnits
        // to 1,2 in the order of the names below.
        assertEquals("4,1,2", wms.last("LAYERS"));
        assertEquals("CP.CadastralParcel AU.AdministrativeUnit.2ndOrder AU.AdministrativeUnit.1stOrder", ViewServiceTest.names(groups, "//sld:NamedLayer/sld:Name"));
    }

    @Test
    public void getSchemaExtensionIsTheWmsSchemaWithTheServiceAndOutputUrls() throws Exception {
        // An empty request name also gives the schema extension.
        for (String request : new String[] {"GetSchemaExtension", ""}) {
            Document schema = xml(text("{\"SERVICE\":\"WMS\",\"REQUEST\":\"" + request + "\"}", "text/xml"));
            // The documentation source is the extension's own service URL.
            assertEquals("http://127.0.0.1:6080/arcgis/rest/services/SampleInspire/MapServer/exts/InspireView/service",
                    ViewServiceTest.xpath(schema, "//*[local-name()='documentation']/@source"));
            // Both imports point into the server's output directory, for the WMS 1.3.0
            // capabilities and the INSPIRE extension schema.
            assertEquals("http://127.0.0.1:6080/arcgis/server/arcgisoutput/schema/ogc/wms/1.3.0/capabilities_1_3_0.xsd "
                    + "http://127.0.0.1:6080/arcgis/server/arcgisoutput/schema/networkservices/inspire_vs/1.0/inspire-wms-extension.xsd",
                    ViewServiceTest.names(schema, "//*[local-name()='import']/@schemaLocation"));
            assertFalse(ViewServiceTest.names(schema, "//*[local-name()='element']/@name").isEmpty());
        }
    }
}
