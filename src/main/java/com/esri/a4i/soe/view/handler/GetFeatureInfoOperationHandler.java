/*
 * Answers map GetFeatureInfo requests by turning the clicked pixel into a small search envelope
 * and asking either a WFS backend or the WMS extension for the features inside it. execute parses
 * the size, pixel, tolerance, CRS and BBOX parameters, has the map server convert the pixel to a
 * map point, and splits the query layers into feature types for the backend and layer ids for the
 * extension. For feature types, a GetFeature POST is built from a cached XML template with one
 * BBOX query per type and sent to the backend. The backend reply is then streamed through, or
 * rendered as HTML by a template fed from a background thread. The template bytes and the HTML
 * transform name are static, shared by all instances, and set by the first template load.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.BlockingByteArrayPushInputStream;
import com.esri.a4i.soe.api.InputStreamCallback;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.api.WfsSoeException;
import com.esri.a4i.soe.common.CRSCode;
import com.esri.a4i.soe.common.CRSUtil;
import com.esri.a4i.soe.common.InspireConstants;
import com.esri.a4i.soe.common.NamespaceContextHelper;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.common.util.RequestUtil;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.common.xml.DOMUtil;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.view.ViewServiceOperation;
import com.esri.a4i.soe.xtraserver.IExecuteWFS;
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
import com.esri.arcgis.server.ResponseStreamer;
import com.esri.arcgis.system.ILongArray;
import com.esri.arcgis.system.LongArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GetFeatureInfoOperationHandler extends AbstractOperationHandler {

  /**
   * One shared single-thread executor carries the backend-to-template byte pump for every HTML
   * response, so concurrent HTML requests queue their pumps behind each other.
   */
  private static ExecutorService TRANSFORM_EXECUTOR = Executors.newSingleThreadExecutor();

  /**
   * Bytes of the GetFeature template, filled on the first call to getWFSTemplate and reused from
   * then on for every handler instance.
   */
  private static byte[] m_wfsRequestTemplate;
  private static final String ATTRIBUTE_NAME_DOMAIN_INFO = "inspireDomainInformation";
  private static final String VIEWSERVICE_GETFEATURE_REQUEST_FILTER = "/templates/wfs-getfeature-request-template.xml";
  private static final String VIEWSERVICE_GETFEATURE_REQUEST_FILTER_V4 = "/templates/wfs-getfeature-request-v4-template.xml";
  /**
   * Geodatabase version from the domain information, read only while the template is first loaded.
   */
  private static String gdbVersion;
  /**
   * Name of the transform that renders HTML responses; it is assigned together with the template,
   * so it is null until getWFSTemplate has run once.
   */
  private static String getFeatureResponseXsl;

  /**
   * simple cache for request template
   *
   * @return the template
   */
  private static InputStream getWFSTemplate(SOEProcessContext soeProcessContext) {

    // Only the first call chooses and reads a template; later calls ignore soeProcessContext and
    // reuse the cached bytes.
    if (m_wfsRequestTemplate == null) {
      InputStream in = null;
      InspireDomainInformation idi = null;
      if (soeProcessContext != null) {
        idi = (InspireDomainInformation) soeProcessContext.getAttribute(ATTRIBUTE_NAME_DOMAIN_INFO);
        if (idi != null) {
          gdbVersion = idi.getGdbVersion();
        }
      }
      // The non-v4 template is used only when domain information exists and its version is not
      // "10.4", ignoring case; a missing context or missing domain information falls back to the
      // v4 template and transform.
      if (idi != null && !gdbVersion.equalsIgnoreCase("10.4")) {
        in = GetFeatureInfoOperationHandler.class.getResourceAsStream(VIEWSERVICE_GETFEATURE_REQUEST_FILTER);
        getFeatureResponseXsl = "FeatureDownloadServiceGetFeatureResponseFilter";
      } else {
        in = GetFeatureInfoOperationHandler.class.getResourceAsStream(VIEWSERVICE_GETFEATURE_REQUEST_FILTER_V4);
        getFeatureResponseXsl = "FeatureDownloadServiceGetFeatureResponseFilterV4";
      }
      // The resource is copied into memory once, so each later call can hand out a fresh stream
      // without going back to the classpath.
      final ByteArrayOutputStream out = new ByteArrayOutputStream(512);
      RequestUtil.doWithInputStream(in, new InputStreamCallback<InputStream>() {
        public void doWith(final byte[] buffer, final int len) throws Exception {
          out.write(buffer, 0, len);
        }
      });
      m_wfsRequestTemplate = out.toByteArray();
    }
    // A new stream over the shared bytes is returned each time, so every caller parses its own
    // copy and edits to one request document never reach the cache.
    return new ByteArrayInputStream(m_wfsRequestTemplate);
  }

  @Override
  public void execute(ViewServiceOperation operation,
          final SOERequestContext requestContext,
          final SOEProcessContext soeProcessContext) throws Exception {

    // VERSION is read only to decide the BBOX axis order for 1.3.0 requests.
    String version = requestContext.getRequestQueryParam("VERSION");
    int width = parseIntParam(requestContext, "WIDTH");
    int height = parseIntParam(requestContext, "HEIGHT");
    int i = parseIntParam(requestContext, "I", "X");
    int j = parseIntParam(requestContext, "J", "Y");

    // Without FEATURE_COUNT only one feature per request is asked for; the value becomes the
    // maxFeatures attribute of the GetFeature request.
    int feature_count = 1;
    final String featureCount = requestContext.getRequestQueryParam("FEATURE_COUNT");
    if (featureCount != null && featureCount.length() > 0)
      feature_count = parseIntParam(requestContext, "FEATURE_COUNT");

    // The tolerance is a radius in pixels, 3 unless TOLERANCE is given; getClickGeometry turns it
    // into map units.
    int toleranceRadius = 3;
    final String tolerancestring = requestContext.getRequestQueryParam("TOLERANCE");
    if (tolerancestring != null && tolerancestring.length() > 0)
      toleranceRadius = parseIntParam(requestContext, "TOLERANCE");

    // not allow zero or negative values
    if (toleranceRadius <= 0) {
      toleranceRadius = 1;
    }

    String crs = requestContext.getRequestQueryParam("CRS");
    // CRS is the 1.3.0 parameter name; SRS is read when CRS is missing or empty.
    if (crs == null || crs.length() == 0) {
      crs = requestContext.getRequestQueryParam("SRS");
    }
    CRSCode lCRSCode = CRSCode.create(crs);
    boolean switchAxis = false;
    // BBOX axes are swapped only for version 1.3.0 with a CRS that CRSUtil lists for axis
    // swapping. The check uses the code as requested, before any CRS84 substitution below.
    if ("1.3.0".equals(version) && CRSUtil.isWMS130AxisSwapCRSCode(lCRSCode)) {
      switchAxis = true;
    }

    // After this, getPos, getCRSValue and the feature-server CRS check all see 4326 instead of 84.
    if (lCRSCode.getCode() == 84) {
      // CRS84 is handled as EPSG:4326
      lCRSCode = CRSCode.create("EPSG:4326");
    }

    String bbox = requestContext.getRequestQueryParam("BBOX");
    String info_format = requestContext.getRequestQueryParam("INFO_FORMAT");

    IEnvelope boundingBoxEnvelope = getEnvelope(bbox, switchAxis);
    // The envelope is the clicked point widened by the tolerance, in the request CRS; both corners
    // become text for every backend query.
    IEnvelope spatialQueryEnvelope = getClickGeometry(boundingBoxEnvelope, lCRSCode, width, height, i, j, toleranceRadius);

    List<String> querylayers = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestQueryParam("QUERY_LAYERS"), ',', false);
    // An empty styles list is passed because only the layer names are needed here.
    replaceParentLayerNamesAndStylesWithHiddenChildren(querylayers, new ArrayList<String>());
    List<InspireLayer> layers = getInspireLayers(querylayers);
    String lowerCorner = this.getPos(spatialQueryEnvelope.getLowerLeft(), lCRSCode);
    String upperCorner = this.getPos(spatialQueryEnvelope.getUpperRight(), lCRSCode);
    String lSrsName = getCRSValue(lCRSCode);
    // inspire layers are queried via their feature types at the WFS backend,
    // all other layers via the WMS extension
    Set<String> nonInspireLayerWMSIDs = new LinkedHashSet<String>();
    Set<String> featureTypes = new LinkedHashSet<String>();
    for (InspireLayer layer : layers) {
      // A layer goes to the feature backend only if it is defined by the domain, a backend exists
      // and its CRS is not on the unsupported list; otherwise its WMS id is collected for the
      // extension.
      if (layer.isDefinedByInspire() && getXtraServer() != null && featureServerSupportsCode(lCRSCode)) {
        featureTypes.addAll(layer.getFeatureTypes());
      } else {
        nonInspireLayerWMSIDs.add(getLayerRepresentation(layer, true));
      }
    }

    // Every bean shares the same corners and srsName; only the type and geometry property name
    // differ.
    List<GetFeatureInfoBean> info = convertFeatureTypesToFeatureInfoBean(featureTypes, lowerCorner, upperCorner, lSrsName);

    boolean isStreamingResponse = soeProcessContext.isStreamingEnabled();
    // Streaming has to be set on the request context before either branch writes its response.
    requestContext.setStreamingResponse(isStreamingResponse);

    // The backend path is taken whenever at least one feature type was collected; in that branch
    // the collected WMS ids are not sent anywhere.
    if (getXtraServer() != null && !info.isEmpty()) {
      createFeatureInfoResponseWithFeatureServerBackend(getOnlineResource(requestContext),
              getSOEProcessContext().getA4IVirtualOutputDirectory(),
              requestContext,
              feature_count,
              info_format,
              info, soeProcessContext);
    } else {
      List<String> maplayers = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestQueryParam("LAYERS"), ',', false);
      List<String> styles = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestQueryParam("STYLES"), ',', false);
      // LAYERS and STYLES are aligned, expanded to hidden children, given default styles and
      // mapped to extension ids, in that order, before they replace the original query parameters.
      normalizeStylesList(maplayers, styles);
      replaceParentLayerNamesAndStylesWithHiddenChildren(maplayers, styles);
      replaceNonDefinedStylesWithInspireDefault(maplayers, styles);
      replaceInspireLayerNamesWithWMSExtensionIds(maplayers);

      Map<String, String> params = requestContext.getRequestQueryParams();
      params.put("LAYERS", MessageUtil.toSeparatedItems(maplayers, ','));
      params.put("STYLES", MessageUtil.toSeparatedItems(styles, ','));
      // Only layers the backend did not take stay in QUERY_LAYERS; with no backend that means
      // every query layer.
      params.put("QUERY_LAYERS", MessageUtil.toSeparatedItems(nonInspireLayerWMSIDs, ','));
      InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);

      writeResponse(wmsExtResponse, requestContext, isStreamingResponse);
    }

  }

  private boolean featureServerSupportsCode(CRSCode lCRSCode) {
    // A CRS is supported unless InspireConstants lists its code as unsupported; CRSCode equality
    // decides the match.
    return !InspireConstants.INSTANCE.getUnsupportedCRSCodes().contains(lCRSCode);
  }

  private List<GetFeatureInfoBean> convertFeatureTypesToFeatureInfoBean(Set<String> featureTypes, String lowerCorner, String upperCorner, String lSrsName) {
    List<GetFeatureInfoBean> info = new LinkedList<GetFeatureInfoBean>();
    for (String type : featureTypes) {
      GetFeatureInfoBean bean = new GetFeatureInfoBean();
      bean.setLowerCorner(lowerCorner);
      bean.setUpperCorner(upperCorner);
      // The regex keeps the text up to and including the last colon and adds "geometry", e.g.
      // "au:AdministrativeUnit" becomes "au:geometry"; a type name without a colon is left
      // unchanged.
      String lGeometryPropertyName = type.replaceFirst("(.*:).*", "$1geometry");
      // The "ps-f" prefix is mapped to "ps" for the geometry property name.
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

  private void createFeatureInfoResponseWithFeatureServerBackend(String baseURL,
          String outputURL,
          final SOERequestContext requestContext,
          int feature_count,
          final String info_format,
          List<GetFeatureInfoBean> info, final SOEProcessContext soeProcessContext) throws IOException, AutomationException, InterruptedException, ExecutionException {
    boolean isStreamingEnabled = soeProcessContext.isStreamingEnabled();
    // Type names are kept in request order for the HTML template context.
    List<String> requestedFeatureTypes = new ArrayList<String>();
    for (GetFeatureInfoBean b : info) {
      requestedFeatureTypes.add(b.getTypeName());
    }
    // Building the request also loads the template, which sets getFeatureResponseXsl; the HTML
    // branch below depends on that having happened first.
    String wfsReq = createGetFeatureRequest(feature_count, info, soeProcessContext);
    String requestVersion = getVersionFromPostRequest(wfsReq);
    final IExecuteWFS executeWFS = getXtraServer();

    // The backend reports failure through these one-element out arrays; an empty code in
    // errorCode[0] means success.
    String[] errorCode = new String[1];
    String[] errorMsg = new String[1];
    String[] errorLocator = new String[1];

    if (getLogger().isInfoEnabled()) {
      getLogger().info("Forwarding WFS request of type {0} to backend: {1}", "POST", wfsReq);
    }
    executeWFS.processRequest(wfsReq, "POST", "", errorCode, errorMsg, errorLocator, "InspireView");

    if (errorCode[0].isEmpty()) {
      if ("text/html".equalsIgnoreCase(info_format)) {

        // load the data into the template
        if (!isStreamingEnabled) {
          // Without streaming the content type has to be set explicitly; the streaming branch sets
          // it through ResponseStreamer.init.
          requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/html;charset=UTF-8"));
        }
        // This stream joins the two threads: the executor task pushes backend bytes into it while
        // this thread's template engine reads from it.
        final BlockingByteArrayPushInputStream xtraServerStream = new BlockingByteArrayPushInputStream(10, 512);
        Future<Throwable> handle = TRANSFORM_EXECUTOR.submit(new Callable<Throwable>() {

          @Override
          public Throwable call() throws Exception {
            // Failures are returned as a value rather than thrown, so the caller can log them
            // after the template has finished.
            Throwable result = null;
            try {
              int[] nChar = new int[1];
              String[] chunk = new String[1];
              boolean firstRead = true;
              int size = 10;
              // The first chunk request asks for 10 characters and every later one for 512; the
              // loop ends when a call reports zero characters.
              executeWFS.getNextChunkFromResponse(size, nChar, chunk);
              while (nChar[0] > 0) {
                // Only the first nChar[0] characters of the chunk are valid; they are encoded as
                // UTF-8 to match the declared response charset.
                byte[] bytes = chunk[0].substring(0, nChar[0]).getBytes("UTF-8");
                xtraServerStream.appendInputData(bytes, 0, bytes.length);
                if (firstRead) {
                  size = 512;
                  firstRead = false;
                }
                executeWFS.getNextChunkFromResponse(size, nChar, chunk);
              }
            } catch (Exception e) {
              result = e;
            } finally {
              // Closing the input in finally lets the template side see end of data even when the
              // pump fails, rather than waiting on the stream.
              xtraServerStream.finishInputData();
            }
            return result;
          }
        });
        try {
          if (!isStreamingEnabled) {
            Map<String, Object> templateContext = new HashMap<String, Object>();
            templateContext.put("ServiceURL", baseURL);
            templateContext.put("OutputURL", outputURL);
            templateContext.put("InspireDomainInformation", getInspireDomainInformation());
            templateContext.put("FeatureTypes", requestedFeatureTypes);
            // The rendered result is stored on the request context as a whole response.
            requestContext.setResponse(getTemplateEngine().executeTemplate(getFeatureResponseXsl, xtraServerStream, templateContext));
          } else {
            ResponseStreamer out = null;
            try {
              out = new ResponseStreamer();
              out.init("text/html", "utf-8");
              Map<String, Object> templateContext = new HashMap<String, Object>();
              templateContext.put("ServiceURL", baseURL);
              templateContext.put("OutputURL", outputURL);
              templateContext.put("InspireDomainInformation", getInspireDomainInformation());
              templateContext.put("FeatureTypes", requestedFeatureTypes);
              // In streaming mode the template writes straight into the ResponseStreamer, which is
              // closed in finally whether or not rendering succeeded.
              getTemplateEngine().executeTemplate(getFeatureResponseXsl, xtraServerStream, out, templateContext);
            } catch (Exception e) {
              getLogger().error("unexpected error during template processing! Msg:{0}", e);
              // Template failures are logged and rethrown as IOException, which the method
              // declares.
              throw new IOException(e);
            } finally {
              if (out != null) {
                out.close();
              }
            }
          }
        } finally {
          // If the template stopped before the pump finished, the pump is cancelled so it does not
          // stay queued or running on the shared executor.
          if (!handle.isDone()) {
            handle.cancel(true);
          }
        }

        // A cancelled task has no result to read, so get is called only for a completed task; a
        // pump error is logged and not rethrown because the response has already been produced.
        Throwable error = handle.isCancelled() ? null : handle.get();
        if (error != null) {
          getLogger().error("unexpected error during wfs chunk processing! Msg:{0}", error);
        }
      } else {
        // Any format other than text/html passes the backend response through unchanged.
        requestContext.streamResponse(executeWFS);
      }
      return;
    } else {
      String owsCode = errorCode[0];
      // The backend code is mapped to an OWS exception code to pick its message key, giving an
      // English and a localized message.
      String localizedMsgKey = OWSExceptionCode.valueForString(errorCode[0]).getL10nMsgKey();
      String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, localizedMsgKey);
      String l10nMsg = MessageResources.Current.getMessage(localizedMsgKey);

      // The locator is included only when the backend supplied one; the request version is passed
      // on in both cases.
      if (errorLocator[0].isEmpty()) {
        throw new WfsSoeException(owsCode, engMsg, l10nMsg, errorMsg[0], requestVersion);
      } else {
        throw new WfsSoeException(owsCode, engMsg, l10nMsg, errorMsg[0], errorLocator[0], requestVersion);
      }
    }
  }

  /**
   * returns coordinates for given point with given CRS
   */
  private String getPos(IPoint point, CRSCode lCRSCode) throws IOException {
    // Axis order depends only on the CRS code here, not on the request version.
    boolean swapAxis = CRSUtil.isWMS130AxisSwapCRSCode(lCRSCode);
    double x = swapAxis ? point.getY() : point.getX();
    double y = swapAxis ? point.getX() : point.getY();
    // English format without grouping keeps a period as decimal separator and no thousands
    // separators, e.g. 1234.5 becomes "1234.5"; up to 40 fraction digits keep full precision. With
    // a swapped CRS the point x=10, y=50 is written as "50 10".
    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    nf.setGroupingUsed(false);
    nf.setMaximumFractionDigits(40);
    nf.setMinimumFractionDigits(0);
    return MessageUtil.formatMessage("{0} {1}", nf.format(x), nf.format(y));
  }

  private IEnvelope getClickGeometry(IEnvelope bbox,
          CRSCode crsCode,
          int width,
          int height,
          int i,
          int j,
          int toleranceRadius) {
    IServerObject serverObject = (IServerObject) getSOEProcessContext().getServerObject();
    MapServer mapServer = (MapServer) serverObject;
    IMapDescription description = null;
    try {
      // The default map description is reused with the request BBOX as its area and the request
      // CRS, so the map server interprets the pixel as the client's image did.
      description = mapServer.getServerInfo(mapServer.getDefaultMapName())
              .getDefaultMapDescription();
      MapExtent area = new MapExtent();
      area.setExtent(bbox);
      description.setMapArea(area);
      description.setSpatialReferenceByRef(CRSUtil.getSpatialReference(crsCode));
      IImageDisplay display = new ImageDisplay();
      // A fixed 96 dpi display sized WIDTH by HEIGHT pixels is used to convert the single pixel
      // (i, j) to a map point.
      int dpi = 96;
      display.setDeviceResolution(dpi);
      display.setHeight(height);
      display.setWidth(width);
      ILongArray x = new LongArray();
      x.add(i);
      ILongArray y = new LongArray();
      y.add(j);
      IPointCollection points = mapServer.toMapPoints(description, display, x, y);
      IPoint point = points.getPoint(0);
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("calculate map point with dpi: {0} w:{1} h:{2} i:{3} j:{4} extent:{5}",
                dpi,
                width,
                height,
                i,
                j,
                CRSUtil.geometryToString(bbox));
        getLogger().debug("calculated map point is [{0}];", CRSUtil.geometryToString(point));
      }

      IPoint lowerCorner = point;
      IPoint upperCorner = point;
      // The pixel radius is scaled by map units per pixel, e.g. tolerance 3, width 600 and a BBOX
      // 1200 units wide give xRadius 6, so the search box is 12 units wide around the point.
      double xRadius = ((double) toleranceRadius / width) * bbox.getWidth();
      double yRadius = ((double) toleranceRadius / height) * bbox.getHeight();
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
              CRSUtil.geometryToString(env),
              toleranceRadius);
      return env;
    } catch (IOException e) {
      // Any IOException from the map server is reported as an invalid BBOX value, with BBOX as the
      // locator.
      OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;

      String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
      String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
      String msg = MessageResources.Current.getMessage("error.featureinfo.request.bbox");
      throw new SOEException(owsCode.getCode(),
              engMsg,
              l10nMsg,
              msg,
              "BBOX");
    }
  }

  private IEnvelope getEnvelope(String bbox, boolean switchAxis) {
    getLogger().debug("try to parse bbox: [{0}]; axisswap=[{1}]", bbox, switchAxis);
    try {
      final double[] coords = new double[4];
      final boolean[] invalid = new boolean[1];
      // Values are parsed by position; only the first four fit in coords, and a non-number only
      // sets the invalid flag so parsing goes on.
      int count = MessageUtil.parseSeparatedItems(bbox, ',', new MessageUtil.Consumer<String>() {
        public void consume(String value, int pos) {
          try {
            if (pos < coords.length) {
              coords[pos] = Double.parseDouble(value);
            }
          } catch (NumberFormatException e) {
            invalid[0] = true;
          }
        }
      });
      // Anything but exactly four items, or any non-numeric item, is rejected as an invalid BBOX.
      if (count != 4 || invalid[0]) {
        OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;

        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        String msg = MessageResources.Current.getMessage("error.featureinfo.request.bbox");
        throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg, "BBOX");
      }
      IEnvelope envelope = new Envelope();
      // With a swap the pairs are read as y,x, e.g. "1,2,3,4" gives xmin 2, ymin 1, xmax 4, ymax
      // 3; without a swap they are used as given.
      envelope.setXMin(switchAxis ? coords[1] : coords[0]);
      envelope.setYMin(switchAxis ? coords[0] : coords[1]);
      envelope.setXMax(switchAxis ? coords[3] : coords[2]);
      envelope.setYMax(switchAxis ? coords[2] : coords[3]);
      getLogger().debug("parsed envelope is: [{0}];", CRSUtil.geometryToString(envelope));
      return envelope;
    } catch (IOException e) {
      OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;

      String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
      String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
      String msg = MessageResources.Current.getMessage("error.featureinfo.request.bbox");
      throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg, "BBOX");
    }

  }

  private String getCRSValue(CRSCode crs) {
    // The EPSG code is written as an OGC URN, e.g. 4326 gives "urn:ogc:def:crs:EPSG::4326".
    return "urn:ogc:def:crs:EPSG::" + crs.getCode();
  }

  protected String createGetFeatureRequest(final int maxFeatures, List<GetFeatureInfoBean> featureInfoBeans, SOEProcessContext soeProcessContext) {
    InputStream wfsTemplate = getWFSTemplate(soeProcessContext);

    // A fresh document is parsed from the cached bytes on every call.
    Document wfsRequest = XMLUtil.parse(wfsTemplate);

    NamespaceContextHelper wfsNamespaceContext = new NamespaceContextHelper().add("wfs", "http://www.opengis.net/wfs");

    Element getFeature = (Element) XMLUtil.findNode(wfsRequest, "/wfs:GetFeature", wfsNamespaceContext);

    // maxFeatures limits the backend result to FEATURE_COUNT, which defaults to 1.
    getFeature.setAttribute("maxFeatures", String.valueOf(maxFeatures));
    for (GetFeatureInfoBean featureInfoBean : featureInfoBeans) {
      // Queries are built without a PropertyName element, so each BBOX filter holds only the
      // envelope.
      Element query = createFeatureQuery(wfsRequest, featureInfoBean, false);
      getFeature.appendChild(query);
    }

    return XMLUtil.serializeToString(wfsRequest, true);
  }

  private String getVersionFromPostRequest(String requestXml) {
    Document xmlDom = XMLUtil.parse(new ByteArrayInputStream(requestXml.getBytes()));
    try {
      Node getFeature = DOMUtil.getNode(xmlDom, "wfs:GetFeature");
      if (getFeature == null) {
        // "2.0.0" is used when the document has no GetFeature element, no version attribute, or
        // the lookup fails.
        return "2.0.0";
      }
      String versionNd = DOMUtil.getNodeAttributes(getFeature, "version");
      if (versionNd != null) {
        return versionNd;
      } else {
        return "2.0.0";
      }

    } catch (XPathExpressionException e) {
      return "2.0.0";
    }
  }

  /**
   * builds a wfs:Query with a BBOX filter for the given feature info
   */
  private Element createFeatureQuery(Document wfsRequest, GetFeatureInfoBean featureInfoBean, boolean setGeometryPropertyName) {
    Element query = wfsRequest.createElementNS("http://www.opengis.net/wfs", "Query");
    query.setAttribute("typeName", featureInfoBean.getTypeName());

    Element filter = wfsRequest.createElementNS("http://www.opengis.net/ogc", "Filter");

    // BBOX, PropertyName and the corner elements are created without a namespace; only Query,
    // Filter and Envelope get namespace URIs.
    Element bbox = wfsRequest.createElement("BBOX");
    if (setGeometryPropertyName) {
      Element propertyName = wfsRequest.createElement("PropertyName");
      propertyName.setTextContent(featureInfoBean.getPropertyName());
      bbox.appendChild(propertyName);
    }
    Element envelope = wfsRequest.createElementNS("http://www.opengis.net/gml", "Envelope");
    // The srsName makes the backend read the corner strings in the request CRS, in the axis order
    // getPos produced.
    envelope.setAttribute("srsName", featureInfoBean.getSrsName());
    Element lowerCorner = wfsRequest.createElement("lowerCorner");
    lowerCorner.setTextContent(featureInfoBean.getLowerCorner());
    envelope.appendChild(lowerCorner);
    Element upperCorner = wfsRequest.createElement("upperCorner");
    upperCorner.setTextContent(featureInfoBean.getUpperCorner());
    envelope.appendChild(upperCorner);
    bbox.appendChild(envelope);
    filter.appendChild(bbox);
    query.appendChild(filter);
    return query;
  }

  private int parseIntParam(SOERequestContext requestContext, String... paramNames) {
    String paramValue = null;
    for (String paramName : paramNames) {
      try {
        paramValue = requestContext.getRequestQueryParam(paramName);
        if (paramValue != null && paramValue.length() > 0) {
          return Integer.parseInt(paramValue);
        }
      } catch (NumberFormatException e) {
        // A non-integer value is reported as invalid, with the name under which it was found as
        // the locator.
        OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;

        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        String msg = MessageResources.Current.getMessage("error.featureinfo.request.parameter.int", paramName, paramValue);
        throw new SOEException(owsCode.getCode(),
                engMsg,
                l10nMsg,
                msg,
                paramName);
      }
    }
    // This is reached only when every name is missing or empty; the error names only the first
    // parameter.
    OWSExceptionCode owsCode = OWSExceptionCode.MISSING_PARAMETER_VALUE;

    String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
    String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
    String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.missing.parameter", paramNames[0]);
    throw new SOEException(owsCode.getCode(),
            engMsg,
            l10nMsg,
            detailMsg,
            paramNames[0]);
  }

}
