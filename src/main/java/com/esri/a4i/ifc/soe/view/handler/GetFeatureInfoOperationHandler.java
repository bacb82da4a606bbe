/*
 * Answers a WMS GetFeatureInfo request. It parses the image size, clicked pixel, tolerance, CRS
 * and bounding box, then asks the map server to turn the pixel into a small envelope in map units.
 * INSPIRE-defined query layers contribute feature types to a WFS GetFeature POST built from an XML
 * template, but only when a feature server is present and accepts the CRS. When any feature type
 * results, the feature server's reply is streamed back, either as raw XML or through an HTML
 * template fed by a background producer task. Otherwise LAYERS, STYLES and QUERY_LAYERS are
 * rewritten and the request is forwarded to the WMS extension, whose response is copied out.
 */
package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.api.BlockingByteArrayPushInputStream;
import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.InputStreamCallback;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.common.CRSCode;
import com.esri.a4i.ifc.soe.common.CRSUtil;
import com.esri.a4i.ifc.soe.common.InspireConstants;
import com.esri.a4i.ifc.soe.common.OWSExceptionCode;
import com.esri.a4i.ifc.soe.common.RequestUtil;
import com.esri.a4i.ifc.soe.common.ResponseUtil;
import com.esri.a4i.ifc.soe.common.XtraServerExceptionCode;
import com.esri.a4i.ifc.soe.common.domain.InspireLayer;
import com.esri.a4i.ifc.soe.common.xml.TemplateEngine;
import com.esri.a4i.ifc.soe.common.xml.XMLUtil;
import com.esri.a4i.ifc.soe.view.Operation;
import com.esri.a4i.ifc.soe.xtraserver.IExecuteWFS;
import com.esri.arcgis.carto.IImageDisplay;
import com.esri.arcgis.carto.IMapDescription;
import com.esri.arcgis.carto.ImageDisplay;
import com.esri.arcgis.carto.MapExtent;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.geometry.Envelope;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.IPointCollection;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.system.ILongArray;
import com.esri.arcgis.system.LongArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Feature server access, logging, template engine, layer lookup and WMS forwarding all come from
 * inherited methods; this class adds only the parameter parsing and the routing between the two
 * backends.
 */
public class GetFeatureInfoOperationHandler extends AbstractOperationHandler {

    /**
     * One thread shared by every request runs the chunk producers of HTML responses, so producers
     * of concurrent HTML requests queue and run one at a time.
     */
    private static ExecutorService TRANSFORM_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Bytes of the WFS request template, filled on the first call of getWFSTemplate;
     * createGetFeatureRequest also reads the length to size its buffer.
     */
    private static byte[] m_wfsRequestTemplate;

    /**
     * Reads the classpath template only while the cache is empty, then wraps the cached bytes in a
     * new stream on every call, so each caller reads the template from its start.
     */
    private static InputStream getWFSTemplate() {
        if (m_wfsRequestTemplate == null) {
            InputStream in = GetFeatureInfoOperationHandler.class.getResourceAsStream("/templates/wfs-getfeature-request-template.xml");
            final ByteArrayOutputStream out = new ByteArrayOutputStream(512);
            // The callback receives each read buffer and copies only its first len bytes, since
            // the rest of the buffer may hold stale data.
            RequestUtil.doWithInputStream(in, new InputStreamCallback<InputStream>() {
                public void doWith(byte[] buffer, int len) throws Exception {
                    out.write(buffer, 0, len);
                }
            });
            m_wfsRequestTemplate = out.toByteArray();
        }
        return new ByteArrayInputStream(m_wfsRequestTemplate);
    }

    @Override
    public void execute(Operation operation, Request request, Response response) throws Exception {

        String version = request.getRequestQueryParam("VERSION");

        final int width = parseIntParam(request, "WIDTH");
        final int height = parseIntParam(request, "HEIGHT");
        final int i = parseIntParam(request, "I", "X");
        final int j = parseIntParam(request, "J", "Y");

        // Defaults to 1 when FEATURE_COUNT is absent or empty; a present value is read again
        // through parseIntParam so that a non-numeric value raises an invalid-parameter error.
        int feature_count = 1;
        {
            String featureCount = request.getRequestQueryParam("FEATURE_COUNT");
            if (featureCount != null && featureCount.length() > 0) {
                feature_count = parseIntParam(request, "FEATURE_COUNT");
            }
        }
        // Tolerance is a radius in pixels, 3 by default; zero or negative values are raised to 1,
        // so TOLERANCE=0 or TOLERANCE=-5 both yield a one-pixel radius.
        int toleranceRadius = 3;
        {
            String tolerancestring = request.getRequestQueryParam("TOLERANCE");
            if (tolerancestring != null && tolerancestring.length() > 0) {
                toleranceRadius = parseIntParam(request, "TOLERANCE");
            }
            if (toleranceRadius <= 0) {
                toleranceRadius = 1;
            }
        }

        // CRS is the 1.3.0 name; SRS is read only when CRS is absent or empty.
        String crs = request.getRequestQueryParam("CRS");
        if (crs == null || crs.length() == 0) {
            crs = request.getRequestQueryParam("SRS");
        }

        CRSCode lCRSCode = CRSCode.create(crs);

        // Only a VERSION of exactly "1.3.0" can set switchAxis, and then only for codes CRSUtil
        // flags; getEnvelope uses it to put the BBOX values back into x/y order.
        boolean switchAxis = false;
        if ("1.3.0".equals(version)) {
            if (CRSUtil.isWMS130AxisSwapCRSCode(lCRSCode)) {
                switchAxis = true;
            }
        }
        // A code of 84 becomes EPSG:4326 after the axis decision, so the swap check above sees the
        // original code while every later step uses 4326.
        if (lCRSCode.getCode() == 84) {
            lCRSCode = CRSCode.create("EPSG:4326");
        }

        String bbox = request.getRequestQueryParam("BBOX");
        final String info_format = request.getRequestQueryParam("INFO_FORMAT");

        IEnvelope envelope = getEnvelope(bbox, switchAxis);

        // The click envelope is in the request CRS; its width and height come from the tolerance
        // scaled to map units per pixel.
        IEnvelope clickGeom
                = getClickGeometry(envelope, lCRSCode, width, height, i, j, toleranceRadius);

        List<String> querylayers = MessageUtil.parseSeparatedItemsToList(request.getRequestQueryParam("QUERY_LAYERS"), ',', false);
        // Parent layer names are expanded here; the empty list stands in for STYLES because only
        // the layer names matter for querying.
        replaceParentLayerNamesAndStylesWithHiddenChildren(querylayers, new ArrayList<String>());

        List<InspireLayer> layers = getInspireLayers(querylayers);

        // Both corners go through getPos, which orders each coordinate pair by the axis rule of
        // the CRS; the srsName is the matching EPSG URN.
        String lowerCorner = getPos(clickGeom.getLowerLeft(), lCRSCode);
        String upperCorner = getPos(clickGeom.getUpperRight(), lCRSCode);
        String lSrsName = getCRSValue(lCRSCode);

        final Set<String> nonInspireLayerWMSIDs = new LinkedHashSet<String>();
        final Set<String> featureTypes = new LinkedHashSet<String>();

        // A layer goes to the feature server only when INSPIRE defines it, a feature server exists
        // and the CRS is not in the unsupported set; every other layer is collected under its WMS
        // representation for forwarding. The last two conditions hold for the whole request, so
        // with a feature server present and the CRS unsupported, every INSPIRE layer is forwarded.
        for (final InspireLayer layer : layers) {
            if (layer.isDefinedByInspire() && getXtraServer() != null && featureServerSupportsCode(lCRSCode)) {
                featureTypes.addAll(layer.getFeatureTypes());
            } else {
                nonInspireLayerWMSIDs.add(getLayerRepresentation(layer));
            }
        }

        List<GetFeatureInfoBean> info = convertFeatureTypesToFeatureInfoBean(featureTypes, lowerCorner, upperCorner, lSrsName);

        // When at least one feature type was collected, the feature server produces the whole
        // response and the layers in nonInspireLayerWMSIDs are not queried at all.
        if (getXtraServer() != null && !info.isEmpty()) {
            createFeatureInfoResponseWithFeatureServerBackend(getBaseUrl(request), getSOEProcessContext().getIFCVirtualOutputDirectory(), response, feature_count, info_format, info);
        } else {
            // LAYERS and STYLES are rewritten together, keeping each style at the same position as
            // its layer: parent layers are expanded first, missing styles get the INSPIRE default,
            // and layer names are swapped for WMS extension ids last.
            List<String> maplayers = MessageUtil.parseSeparatedItemsToList(request.getRequestQueryParam("LAYERS"), ',', false);
            List<String> styles = MessageUtil.parseSeparatedItemsToList(request.getRequestQueryParam("STYLES"), ',', false);

            replaceParentLayerNamesAndStylesWithHiddenChildren(maplayers, styles);
            replaceNonDefinedStylesWithInspireDefault(maplayers, styles);
            replaceInspireLayerNamesWithWMSExtensionIds(maplayers);

            // The rewritten lists replace the values in the request's parameter map, which is then
            // forwarded as is. QUERY_LAYERS becomes just the non-INSPIRE layers, which is empty
            // when every queried layer was INSPIRE-defined but supplied no feature types.
            final Map<String, String> params = request.getRequestQueryParams();
            params.put("LAYERS", MessageUtil.toSeparatedItems(maplayers, ','));
            params.put("STYLES", MessageUtil.toSeparatedItems(styles, ','));
            params.put("QUERY_LAYERS", MessageUtil.toSeparatedItems(nonInspireLayerWMSIDs, ','));

            InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);

            writeResponse(wmsExtResponse, response);
        }
    }

    /**
     * A CRS counts as supported unless it appears in the unsupported-code set.
     */
    private boolean featureServerSupportsCode(CRSCode lCRSCode) {
        return !InspireConstants.INSTANCE.getUnsupportedCRSCodes().contains(lCRSCode);
    }

    /**
     * Builds one bean per feature type, all sharing the same corners and srsName. The geometry
     * property keeps the type's prefix up to the last colon and sets the local name to "geometry":
     * "ps:ProtectedSite" becomes "ps:geometry", "a:b:C" becomes "a:b:geometry", and a type without
     * a colon stays unchanged because the pattern does not match. The "ps-f" prefix is mapped to
     * "ps".
     */
    private List<GetFeatureInfoBean> convertFeatureTypesToFeatureInfoBean(final Set<String> featureTypes, String lowerCorner, String upperCorner, String lSrsName) {
        List<GetFeatureInfoBean> info = new LinkedList<GetFeatureInfoBean>();
        for (String type : featureTypes) {
            final GetFeatureInfoBean bean = new GetFeatureInfoBean();
            bean.setLowerCorner(lowerCorner);
            bean.setUpperCorner(upperCorner);
            String lGeometryPropertyName = type.replaceFirst("(.*:).*", "$1geometry");
            if (lGeometryPropertyName.equals("ps-f:geometry")) {
                lGeometryPropertyName = "ps:geometry";
            }
            bean.setPropertyName(lGeometryPropertyName);
            bean.setSrsName(lSrsName);
            bean.setTypeName(type);
            info.add(bean);
        }
        return info;
    }

    /**
     * Sends the rendered GetFeature request to the feature server, then either streams the result
     * to the client or turns the reported error code into an SOEException.
     */
    private void createFeatureInfoResponseWithFeatureServerBackend(String baseURL, String outputURL, Response response, int feature_count, final String info_format, List<GetFeatureInfoBean> info) throws IOException, AutomationException, InterruptedException, ExecutionException {

        // The requested type names go to the HTML template as "FeatureTypes".
        final List<String> requestedFeatureTypes = new ArrayList<String>();
        for (GetFeatureInfoBean b : info) {
            requestedFeatureTypes.add(b.getTypeName());
        }

        String wfsReq = createGetFeatureRequest(feature_count, info);

        final IExecuteWFS executeWFS = getXtraServer();

        // One-element arrays act as out-parameters that processRequest fills with its error code
        // and message; an empty code marks success.
        String[] errorCode = new String[1];
        String[] errorMsg = new String[1];

        if (getLogger().isInfoEnabled()) {
            getLogger().info("Forwarding WFS request of type {0} to backend: {1}", new Object[]{"POST", wfsReq});
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Forwarding WFS request of type {0} to backend: {1}",
                    new Object[]{"POST", XMLUtil.execEscapeXml(wfsReq, true)});
        }

        executeWFS.processRequest(wfsReq, "POST", "", errorCode, errorMsg, "InspireViewService");

        if (errorCode[0].isEmpty()) {

            if (getLogger().isInfoEnabled()) {
                getLogger().info("Streaming WFS response back to client", new Object[0]);
            }

            if ("text/html".equalsIgnoreCase(info_format)) {
                response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/html;charset=UTF-8"));

                // The template engine reads this stream on the current thread while the producer
                // task below fills it. finishInputData sits in the producer's finally block so the
                // end of input is signalled on success and on failure alike.
                final BlockingByteArrayPushInputStream xtraServerStream = new BlockingByteArrayPushInputStream(10, 512);

                // pushes the WFS response chunks into the stream read by the template transformation
                boolean cancelled = false;
                Future<Throwable> handle = TRANSFORM_EXECUTOR.submit(new Callable<Throwable>() {
                    @Override
                    public Throwable call() throws Exception {
                        Throwable result = null;
                        try {
                            int[] nChar = new int[1];
                            String[] chunk = new String[1];
                            // Chunks are requested 512 characters at a time, and only the first
                            // nChar[0] characters of a chunk are valid. A count of zero or less
                            // ends the loop. Bytes are encoded as UTF-8 to match the declared
                            // charset.
                            executeWFS.getNextChunkFromResponse(512, nChar, chunk);
                            while (nChar[0] > 0) {
                                byte[] bytes = chunk[0].substring(0, nChar[0]).getBytes("UTF-8");
                                xtraServerStream.appendInputData(bytes, 0, bytes.length);
                                executeWFS.getNextChunkFromResponse(512, nChar, chunk);
                            }
                        } catch (Exception e) {
                            // The exception is returned rather than thrown, so handle.get yields
                            // it as a value that is logged below, while the template side finishes
                            // with whatever input arrived.
                            result = e;
                        } finally {
                            xtraServerStream.finishInputData();
                        }
                        return result;
                    }
                });

                try {
                    ResponseUtil.doWithOutputStream(response.getResponseOutputStream(), new Callback<OutputStream>() {
                        @Override
                        public void doWith(OutputStream out) throws Exception {
                            // Service and output URLs, INSPIRE domain information and the
                            // requested type names form the context of the HTML filter template.
                            Map<String, Object> templateContext = new HashMap<String, Object>();
                            templateContext.put("ServiceURL", baseURL);
                            templateContext.put("OutputURL", outputURL);
                            templateContext.put("InspireDomainInformation", getInspireDomainInformation());
                            templateContext.put("FeatureTypes", requestedFeatureTypes);
                            getTemplateEngine().executeTemplate("FeatureDownloadServiceGetFeatureResponseFilter", xtraServerStream, out, templateContext);
                        }
                    });
                } finally {
                    // If the template returns or throws before the producer ends, the producer is
                    // interrupted. After a cancel, get below is skipped, as it would throw
                    // CancellationException instead of returning a Throwable.
                    if (!handle.isDone()) {
                        cancelled = handle.cancel(true);
                    }
                }
                // A producer error is only logged, because the response has already been written.
                Throwable error = cancelled ? null : handle.get();
                if (error != null) {
                    getLogger().error("unexpected error during wfs chunk processing! Msg:{0}", new Object[]{error});
                }
            } else {
                // Without text/html, the feature server's XML is copied chunk by chunk straight to
                // the client on this thread, with no executor involved.
                response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml;charset=UTF-8"));
                ResponseUtil.doWithOutputWriter(response.getResponseOutputStream(), null, new Callback<Writer>() {
                    @Override
                    public void doWith(Writer out) throws Exception {
                        int[] nChar = new int[1];
                        String[] chunk = new String[1];
                        executeWFS.getNextChunkFromResponse(512, nChar, chunk);
                        while (nChar[0] > 0) {
                            out.write(chunk[0], 0, nChar[0]);
                            executeWFS.getNextChunkFromResponse(512, nChar, chunk);
                        }
                    }
                });
            }

        } else {
            // The feature server's code is mapped to an OWS code and a message key. The message is
            // sent in English and in the current locale, with the server's own error text as the
            // detail.
            String owsCode = mapXtraServerExceptionCodeToOWSExceptionCode(errorCode[0]);
            String localizedMsgKey = XtraServerExceptionCode.getOWSExceptionCode(errorCode[0]).getL10nMsgKey();
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, localizedMsgKey, new Object[0]);
            String l10nMsg = MessageResources.Current.getMessage(localizedMsgKey, new Object[0]);
            throw new SOEException(owsCode, engMsg, l10nMsg, errorMsg[0]);
        }
    }

    /**
     * For CRSs that swap axes, the pair is written as y then x. The format uses English digits, no
     * grouping and up to 40 fraction digits without trailing zeros, so x=7.5, y=51.25 gives "7.5
     * 51.25" (or "51.25 7.5" when swapped), and 1234567.0 gives "1234567".
     */
    private String getPos(IPoint point, CRSCode lCRSCode) throws IOException {
        boolean swapAxis = CRSUtil.isWMS130AxisSwapCRSCode(lCRSCode);
        double x = swapAxis ? point.getY() : point.getX();
        double y = swapAxis ? point.getX() : point.getY();
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(40);
        nf.setMinimumFractionDigits(0);
        return MessageUtil.formatMessage("{0} {1}", new Object[]{nf.format(x), nf.format(y)});
    }

    /**
     * Converts the pixel into a map point through the default map description of the map server,
     * using the request's extent and CRS and a 96 dpi display of the requested size. The point is
     * then widened by the tolerance into an envelope, and any IOException from these calls is
     * reported as an invalid BBOX.
     */
    public IEnvelope getClickGeometry(IEnvelope bbox, CRSCode crsCode, int width, int height, int i, int j, int toleranceRadius) {
        IServerObject serverObject
                = (IServerObject) getSOEProcessContext().getServerObject();
        MapServer mapServer = (MapServer) serverObject;
        IMapDescription description = null;

        try {
            description = mapServer.getServerInfo(mapServer.getDefaultMapName()).getDefaultMapDescription();

            MapExtent area = new MapExtent();
            area.setExtent(bbox);
            description.setMapArea(area);
            description.setSpatialReferenceByRef(CRSUtil.getSpatialReference(crsCode));

            IImageDisplay display = new ImageDisplay();
            display.setDeviceResolution(96.0);
            display.setHeight(height);
            display.setWidth(width);

            // toMapPoints takes parallel x and y arrays; one pixel is passed, so the point at
            // index 0 is the result.
            ILongArray x = new LongArray();
            x.add(i);
            ILongArray y = new LongArray();
            y.add(j);

            IPointCollection points = mapServer.toMapPoints(description, display, x, y);
            IPoint point = points.getPoint(0);

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("calculate map point with dpi: 96 w:{0} h:{1} i:{2} j:{3} extent:{4}",
                        new Object[]{width, height, i, j, CRSUtil.geometryToString(bbox)});
                getLogger().debug("calculated map point is [{0}];", new Object[]{CRSUtil.geometryToString(point)});
            }

            IPoint lowerCorner = point;
            IPoint upperCorner = point;

            // The radius is tolerance times map units per pixel. With tolerance 3, width 300 px
            // and a bbox 30 units wide, xRadius = 3/300*30 = 0.3, giving an envelope 0.6 units
            // wide around the point.
            double xRadius = ((double) toleranceRadius / (double) width) * bbox.getWidth();
            double yRadius = ((double) toleranceRadius / (double) height) * bbox.getHeight();

            lowerCorner = new Point();
            lowerCorner.setX(point.getX() - xRadius);
            lowerCorner.setY(point.getY() - yRadius);

            upperCorner = new Point();
            upperCorner.setX(point.getX() + xRadius);
            upperCorner.setY(point.getY() + yRadius);

            Envelope env = new Envelope();
            env.setXMin(lowerCorner.getX());
            env.setYMin(lowerCorner.getY());
            env.setXMax(upperCorner.getX());
            env.setYMax(upperCorner.getY());

            getLogger().debug("click envelope is: [{0}] by tolerance [{1}];",
                    new Object[]{CRSUtil.geometryToString(env), toleranceRadius});
            return env;

        } catch (IOException e) {
            OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey(), new Object[0]);
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey(), new Object[0]);
            String msg = MessageResources.Current.getMessage("error.featureinfo.request.bbox", new Object[0]);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg, "BBOX");
        }
    }

    /**
     * Requires exactly four comma-separated numbers. The consumer ignores items past the fourth,
     * but the count still includes them, so "1,2,3" and "1,2,3,4,5" are both rejected. When
     * switchAxis is set, "50,7,51,8" becomes xmin 7, ymin 50, xmax 8, ymax 51.
     */
    private IEnvelope getEnvelope(String bbox, boolean switchAxis) {
        getLogger().debug("try to parse bbox: [{0}]; axisswap=[{1}]", new Object[]{bbox, switchAxis});
        try {
            final double[] coords = new double[4];
            int count = MessageUtil.parseSeparatedItems(bbox, ',', new MessageUtil.Consumer<String>() {
                @Override
                public void consume(String item, int pos) {
                    if (pos < coords.length) {
                        coords[pos] = Double.parseDouble(item);
                    }
                }
            });

            if (count != coords.length) {
                OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
                String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey(), new Object[0]);
                String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey(), new Object[0]);
                String msg = MessageResources.Current.getMessage("error.featureinfo.request.bbox", new Object[0]);
                throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg, "BBOX");
            }

            IEnvelope envelope = new Envelope();
            envelope.setXMin(switchAxis ? coords[1] : coords[0]);
            envelope.setYMin(switchAxis ? coords[0] : coords[1]);
            envelope.setXMax(switchAxis ? coords[3] : coords[2]);
            envelope.setYMax(switchAxis ? coords[2] : coords[3]);

            getLogger().debug("parsed envelope is: [{0}];", new Object[]{CRSUtil.geometryToString(envelope)});
            return envelope;

        } catch (IOException | NumberFormatException e) {
            OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey(), new Object[0]);
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey(), new Object[0]);
            String msg = MessageResources.Current.getMessage("error.featureinfo.request.bbox", new Object[0]);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg, "BBOX");
        }
    }

    /**
     * Turns the numeric code into an OGC URN, for example 4326 into "urn:ogc:def:crs:EPSG::4326".
     */
    private String getCRSValue(CRSCode crs) {
        return "urn:ogc:def:crs:EPSG::" + crs.getCode();
    }

    protected String createGetFeatureRequest(int maxFeatures, List<GetFeatureInfoBean> featureInfoBeans) {
        try {
            // getWFSTemplate has to run before the next line reads m_wfsRequestTemplate, because
            // that call fills the cache on first use.
            InputStream wfsTemplate = getWFSTemplate();
            // The output buffer starts at 1.2 times the template size, leaving room for the
            // inserted queries.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) (m_wfsRequestTemplate.length * 1.2));

            TemplateEngine templateEngine = getTemplateEngine();
            Map<String, Object> templateContext = new HashMap<String, Object>();
            templateContext.put("maxFeatures", maxFeatures);
            templateContext.put("queryWrapper", featureInfoBeans);
            // The template is rendered with maxFeatures and the list of beans as queryWrapper; any
            // failure here becomes a NoApplicableCode error that carries the exception in its
            // detail.
            templateEngine.executeTemplate("FeatureDownloadServiceGetFeatureRequestFilter", wfsTemplate, out, templateContext);
            return out.toString("UTF-8");
        } catch (Exception e) {
            OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey(), new Object[0]);
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey(), new Object[0]);
            String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unkown", new Object[]{e});
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
        }
    }

    private int parseIntParam(Request request, String... paramNames) {
        String paramValue = null;
        for (String paramName : paramNames) {
            try {
                paramValue = request.getRequestQueryParam(paramName);
                if (paramValue != null && paramValue.length() > 0) {
                    return Integer.parseInt(paramValue);
                }
            } catch (NumberFormatException e) {
                OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
                String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey(), new Object[0]);
                String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey(), new Object[0]);
                String msg = MessageResources.Current.getMessage("error.featureinfo.request.parameter.int", new Object[]{paramName, paramValue});

                throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg, paramName);
            }
        }
        OWSExceptionCode owsCode = OWSExceptionCode.MISSING_PARAMETER_VALUE;
        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey(), new Object[0]);
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey(), new Object[0]);
        String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.missing.parameter", new Object[]{paramNames[0]});

        throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, paramNames[0]);
    }

}
