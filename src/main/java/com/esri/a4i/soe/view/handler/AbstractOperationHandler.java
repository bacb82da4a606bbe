/*
 * Shared base for view-service operation handlers, holding collaborators that are injected through
 * setters: process context, logger, template engine, INSPIRE domain information, style containers
 * and the layer-naming mode. Requests reach the platform WMS extension through
 * forwardToWMSExtension, and writeResponse returns the answer either streamed or buffered. Before
 * forwarding, subclasses rewrite LAYERS and STYLES lists in place: parent layers are expanded to
 * leaf layers, INSPIRE names become WMS extension names or ids, and the INSPIRE default style is
 * mapped to "default". The SLD methods merge a request's SLD or SLD_BODY with the required
 * internal styles and pass the result through a template. When a workaround flag is set, that
 * result is stored as a file and referenced by URL. Every collaborator must be set before any of
 * these helpers runs.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.InspireConstants;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.common.util.RequestUtil;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.TemplateEngine;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.view.ExternalSLDStyleContainer;
import com.esri.a4i.soe.view.SLDStyleContainer;
import com.esri.a4i.soe.view.SLDStyleInfo;
import com.esri.a4i.soe.xtraserver.IExecuteWFS;
import com.esri.arcgis.carto.IWMSServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements some common behavior.
 *
 */
public abstract class AbstractOperationHandler implements OperationHandler {

  /**
   * Extension name passed to the process context when the WMS extension is looked up.
   */
  private static final String SOE_NAME_WMS = "WMSServer";

  private SOEProcessContext m_SOEProcessContext;
  /**
   * Cached result of the first extension lookup, reused by every later forward on this handler.
   */
  private IWMSServer m_wmsServer;
  private Logger m_logger;
  private TemplateEngine m_templateEngine;
  private InspireDomainInformation m_inspireDomainInformation;
  /**
   * When true, WMS layers are addressed by internal layer names; when false, the default, they are
   * addressed by numeric WMS extension ids.
   */
  private boolean m_wmsUsesFullLayerNames = false;
  private ExternalSLDStyleContainer externalSLDStyles;
  private SLDStyleContainer internalSLDStyles;
  private IExecuteWFS m_xtraServer;

  private String onlineResource;

  /**
   *
   * @return the current processing context.
   */
  @Override
  public SOEProcessContext getSOEProcessContext() {
    return m_SOEProcessContext;
  }

  /**
   *
   * @param soeProcessContext the current processing context.
   */
  @Override
  public void setSOEProcessContext(final SOEProcessContext soeProcessContext) {
    m_SOEProcessContext = soeProcessContext;
  }

  /**
   * Returns the internal wms extension by its soe-name.
   *
   * @return The internal wms extension.
   */
  public IWMSServer getWMSServerExtension() {
    // The lookup is lazy, so the process context must already be set when the first request is
    // forwarded.
    if (m_wmsServer == null) {
      m_wmsServer = (IWMSServer) getSOEProcessContext().getExtension(SOE_NAME_WMS);
    }
    return m_wmsServer;
  }

  public boolean isWMSUsesFullLayerNames() {
    return m_wmsUsesFullLayerNames;
  }

  public void setWMSUsesFullLayerNames(final boolean wmsUsesFullLayerNames) {
    this.m_wmsUsesFullLayerNames = wmsUsesFullLayerNames;
  }

  public ExternalSLDStyleContainer getExternalSLDStyles() {
    return externalSLDStyles;
  }

  public void setExternalSLDStyles(ExternalSLDStyleContainer externalSLDStyles) {
    this.externalSLDStyles = externalSLDStyles;
  }

  public SLDStyleContainer getInternalSLDStyles() {
    return internalSLDStyles;
  }

  public void setInternalSLDStyles(SLDStyleContainer internalSLDStyles) {
    this.internalSLDStyles = internalSLDStyles;
  }

  /**
   * @return the logger
   */
  public Logger getLogger() {
    return m_logger;
  }

  /**
   * @param logger the logger to set
   */
  public void setLogger(Logger logger) {
    m_logger = logger;
  }

  /**
   * @return the templateEngine
   */
  public TemplateEngine getTemplateEngine() {
    return m_templateEngine;
  }

  /**
   * @param templateEngine the templateEngine to set
   */
  public void setTemplateEngine(TemplateEngine templateEngine) {
    m_templateEngine = templateEngine;
  }

  /**
   * @return the m_inspireDomainInformation
   */
  public InspireDomainInformation getInspireDomainInformation() {
    return m_inspireDomainInformation;
  }

  /**
   * @param inspireDomainInformation the m_inspireDomainInformation to set
   */
  public void setInspireDomainInformation(InspireDomainInformation inspireDomainInformation) {
    this.m_inspireDomainInformation = inspireDomainInformation;
  }

  /**
   * @return the m_xtraServer
   */
  public IExecuteWFS getXtraServer() {
    return m_xtraServer;
  }

  /**
   * @param xtraServer the m_xtraServer to set
   */
  public void setXtraServer(IExecuteWFS xtraServer) {
    m_xtraServer = xtraServer;
  }

  /**
   * Forwards the request to wms extension.
   *
   * @param requestParameters The request parameter.
   * @return The response.
   */
  protected InMemoryBinaryResponse forwardToWMSExtension(final Map<String, String> requestParameters) {

    // The parameter map is turned into a URL-encoded query string, so both overloads share one
    // code path.
    String requestQuery = RequestUtil.toRequestQueryStringWithUrlEncode(requestParameters);
    return forwardToWMSExtension(requestQuery);
  }

  /**
   * Forwards the request to wms extension.
   *
   * @param requestQuery The request query string.
   * @return The response.
   */
  protected InMemoryBinaryResponse forwardToWMSExtension(final String requestQuery) {
    try {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("forward to wms extension request: {0}", requestQuery);
      }

      long start = System.currentTimeMillis();
      // A one-element array that getData fills with the response MIME type, which is read back as
      // mimeTypeArr[0] further down.
      String[] mimeTypeArr = new String[1];

      if (getLogger().isInfoEnabled()) {
        getLogger().info("start internal wms request processing. --> {0}", requestQuery);
      }

      IWMSServer wms = getWMSServerExtension();
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("retrieve wms extension (time:{0,number,#}msec)", System.currentTimeMillis() - start);
      }

      // A query string first becomes a request body through getToPost, and only that body is
      // passed to getData.
      String requestString = wms.getToPost(requestQuery);
      if (getLogger().isInfoEnabled()) {
        getLogger().info("finish wms getToPost (time:{0,number,#}msec)", System.currentTimeMillis() - start);
      }

      // Every timing logged here is measured from the same start, so each value is cumulative and
      // not the cost of a single step.
      byte[] response = wms.getData("null", requestString, mimeTypeArr);
      if (getLogger().isInfoEnabled()) {
        getLogger().info("finish wms getData (time:{0,number,#}msec)", System.currentTimeMillis() - start);
      }

      // Bytes and MIME type are kept together so that writeResponse can set the Content-Type
      // without inspecting the data.
      InMemoryBinaryResponse memresponse = new InMemoryBinaryResponse(response, mimeTypeArr[0]);

      if (getLogger().isInfoEnabled()) {
        getLogger().info("stop internal wms request processing (time:{0,number,#} msec) with mime {1}", System.currentTimeMillis() - start, mimeTypeArr[0]);
      }
      return memresponse;

    } catch (Exception e) {
      // Any failure, including a missing extension or a logger that was never set, is rethrown as
      // an SOEException with the code "server", keeping the original as its cause.
      throw new SOEException("server", MessageResources.Current.getMessage("error.forwardto.wmsextension", e), e);
    }
  }

  /**
   *
   * @param internalResponse
   * @param requestContext
   * @param streamingResponse
   */
  protected void writeResponse(final InMemoryBinaryResponse internalResponse, final SOERequestContext requestContext, final boolean streamingResponse) {
    // Streaming passes the content type with the bytes; the buffered branch sets it as a header
    // and then stores the whole array as the response.
    if (streamingResponse) {
      requestContext.streamResponse(internalResponse.getBytes(), internalResponse.getContentType());
    } else {
      requestContext.setResponseHeaders(
              ResponseUtil.createResponseHeaders(
                      "Content-Type", internalResponse.getContentType()));
      requestContext.setResponse(internalResponse.getBytes());
    }
  }

  /**
   * Replaces parent layer names inside layer list with their hidden children only.
   *
   * @param layers
   * @param styles
   */
  protected void replaceParentLayerNamesAndStylesWithHiddenChildren(List<String> layers, List<String> styles) {

    // Styles may be empty, meaning defaults, or must match the layers one to one; any other size
    // is rejected before either list changes.
    if ((styles.size() != layers.size()) && !styles.isEmpty()) {
      throw new IllegalArgumentException("Styles count must match the layer count!");
    }

    InspireDomainInformation info = getInspireDomainInformation();
    List<String> children = new ArrayList<String>();
    boolean hasStyles = !styles.isEmpty();

    for (int i = 0; i < layers.size(); i++) {
      String layername = layers.get(i);
      // With an empty styles list each layer gets an empty style, and no style is inserted for its
      // children.
      String style = (i < styles.size()) ? styles.get(i) : ""; // optional style position

      // Names unknown to the domain information are left in place unchanged.
      InspireLayer layer = info.getInspireLayerByInspireName(layername);
      if (layer == null) {
        continue;
      }
      List<Integer> childs = layer.getChildrenIds();
      // Only layers that have child ids are expanded; leaf layers keep their own name.
      if (childs.size() > 0) {
        /* Found a parent layer. */
        collectChildLayerNames(info, layer, children);
        /* Replace the parent layer with children names. */
        layers.remove(i);
        // The parent's style slot is removed only when styles were given, so an empty styles list
        // stays empty.
        if (hasStyles) {
          styles.remove(i);
        }
        // Each child is inserted at index i, so the children end up in reverse of collection
        // order. Example: [A, P, B] with P's leaves c1, c2 becomes [A, c2, c1, B], and styles [s0,
        // sp, s2] become [s0, sp, sp, s2].
        for (String child : children) {
          layers.add(i, child);
          if (i < styles.size()) {
            styles.add(i, style);
          } else if (hasStyles) {
            styles.add(style);
          }
        }
        // Moves i to the last inserted child so the loop's increment lands on the next original
        // layer; in the example, i goes from 1 to 2 and then to 3, which is B.
        i = i + children.size() - 1;
        children.clear();
      }
    }
  }

  /**
   * Collects the names of the hidden child layers.
   *
   * @param info The InspireDomainInformation.
   * @param layer The hidden layer.
   * @param childs The name of the hidden layers (will be modified).
   */
  private void collectChildLayerNames(InspireDomainInformation info, InspireLayer layer, List<String> childs) {
    // Depth-first walk over child ids; only leaves are collected, and intermediate parents never
    // appear in the result.
    for (int childId : layer.getChildrenIds()) {
      InspireLayer childLayer = info.getInspireLayerByInternalId(childId);
      List<Integer> children = childLayer.getChildrenIds();
      // A child with no children of its own is a leaf, and its INSPIRE name is added whether or
      // not it is hidden.
      if (children.isEmpty()) {
        childs.add(childLayer.getInspireName()); // even hidden children shall be added
      } else {
        collectChildLayerNames(info, childLayer, childs);
      }
    }
  }

  /**
   * Replaces all exposed inspire data service layer names with the id or
   * platform layer name of the wms extension.
   *
   * @param layers
   */
  protected void replaceInspireLayerNamesWithWMSExtensionIds(List<String> layers) {
    InspireDomainInformation info = getInspireDomainInformation();
    getSOEProcessContext().isUseWMSLayerNames();

    for (int i = 0; i < layers.size(); i++) {
      String item = layers.get(i);
      InspireLayer layer = info.getInspireLayerByInspireName(item);
      if (layer == null) // otherwise platform layer name
      {
        continue;
      }
      // Names that are replaced are URL-encoded in full-name mode, because this list is later
      // placed into a query string.
      layers.set(i, getLayerRepresentation(layer,true));
    }
  }

  /**
   * Replaces all exposed inspire data service layer names with the id or
   * platform layer name of the wms extension. No encoding.
   *
   * @param layers
   */
  protected void replaceInspireLayerNamesWithWMSExtensionIdsNoEncode(List<String> layers) {
    InspireDomainInformation info = getInspireDomainInformation();
    getSOEProcessContext().isUseWMSLayerNames();

    for (int i = 0; i < layers.size(); i++) {
      String item = layers.get(i);
      InspireLayer layer = info.getInspireLayerByInspireName(item);
      if (layer == null) // otherwise platform layer name
      {
        continue;
      }
      layers.set(i, getLayerRepresentation(layer, false));
    }
  }

  protected String getLayerRepresentation(final InspireLayer layer, final boolean encodeLayerName) {
    // Full-name mode returns the internal layer name; otherwise the numeric WMS extension id of
    // the layer's internal id is returned as a string.
    if (isWMSUsesFullLayerNames()) {
      String layerName = layer.getInternalName();
      if (encodeLayerName ) {
        try {
          // Form encoding: for example "Roads & Rails" becomes "Roads+%26+Rails". If encoding
          // fails, the name is logged and returned unencoded.
          layerName = URLEncoder.encode(layerName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          if (getLogger().isInfoEnabled()) {
            getLogger().info("Inspire layer internal name could not be url encoded. --> {0}", layerName);
          }
        }
      }
      return layerName;
    } 
    // For example, a layer whose internal id maps to WMS extension id 3 is represented as "3".
    int wmsId = getInspireDomainInformation().getWMSExtensionIdForInternalId(layer.getInternalId());
    return String.valueOf(wmsId);
  }

  /**
   * If there is no default style defined in the corresponding style-file we
   * must not use the default delivered by Inspire. INSPIRE DEFAULT must be
   * replaced by "default".
   *
   * @param layers
   * @param styles
   */
  protected void replaceNonDefinedStylesWithInspireDefault(List<String> layers, List<String> styles) {
    if ((styles.size() != layers.size()) && !styles.isEmpty()) {
      throw new IllegalArgumentException("Styles count must match the layer count!");
    }

    // The INSPIRE default style name; it is compared case-insensitively below.
    String defaultInspireStyle = "inspire_common:DEFAULT";

    for (int i = 0; i < layers.size(); i++) {
      String layer = layers.get(i);

      // Checks whether the external SLD styles define the INSPIRE default for this layer; the
      // external container must be set before this call.
      boolean inspireStyleExists = getExternalSLDStyles().getForNameAndLayer(defaultInspireStyle, layer) != null;
      String style = (i < styles.size()) ? styles.get(i) : ""; // optional style position

      // An empty style becomes the INSPIRE default only when that style really exists for the
      // layer.
      if (style.length() == 0 && inspireStyleExists) {
        style = defaultInspireStyle;
      }

      // When no INSPIRE default exists for the layer, an empty style or an explicit INSPIRE
      // default falls back to "default". Any other name passes through unchanged.
      if (!inspireStyleExists && (style.length() == 0 || style.equalsIgnoreCase(defaultInspireStyle))) {
        style = "default";
      }

      // Positions missing from a shorter styles list are appended, so afterwards both lists have
      // the same length.
      if (i < styles.size()) {
        styles.set(i, style);
      } else {
        styles.add(style);
      }
    }
  }

  /**
   * Replaces all occurences of the inspire style "inspire_common:DEFAULT" with
   * "default"
   *
   * @param styles
   */
  protected List<String> replaceUnmatchedStylesWithDefault(List<String> styles) {
    String defaultInspireStyle = "inspire_common:DEFAULT";
    List<String> defaultStyles = new ArrayList<String>();

    // Builds a new list of the same size; the list passed in is never modified.
    for (int i = 0; i < styles.size(); i++) {
      String style = styles.get(i);
      if (style.equalsIgnoreCase(defaultInspireStyle)) {
        defaultStyles.add("default");
      } else {
        defaultStyles.add(style);
      }
    }
    return defaultStyles;
  }

  /**
   * Replaces all occurences of the inspire style "inspire_common:DEFAULT" with
   * "default"
   *
   * @param styles
   */
  protected void replaceMatchedStylesWithDefault(final SLDStyleContainer styles) {
    String style;
    String defaultInspireStyle = "inspire_common:DEFAULT";

    // Unlike the list variant, this renames the style infos inside the container in place.
    for (SLDStyleInfo styleInfo : styles) {
      style = styleInfo.getName();
      if (style.equalsIgnoreCase(defaultInspireStyle)) {
        styleInfo.setName("default");
      }
    }
  }

  /**
   * Creates for a given layer/style combination the a container having the
   * external styles.
   *
   * @param layers
   * @param styles
   * @return
   */
  protected ExternalSLDStyleContainer checkForExternalStylesAndGetRequired(final List<String> layers, final List<String> styles) {
    ExternalSLDStyleContainer cont = new ExternalSLDStyleContainer();

    // This check is strict: an empty styles list is rejected unless layers is empty too, so
    // normalizeStylesList should run first.
    if (styles.size() != layers.size()) {
      throw new IllegalArgumentException("Styles count must match the layer count!");
    }

    SLDStyleInfo extStyle;
    // The LinkedHashSet drops entries that are equal to one already present and keeps first-seen
    // order, so a style shared by several layers is added once.
    Set<SLDStyleInfo> requiredStyles = new LinkedHashSet<SLDStyleInfo>();

    for (int i = 0; i < styles.size(); i++) {
      String style = styles.get(i);
      String layer = layers.get(i);
      extStyle = getExternalSLDStyles().getForNameAndLayer(style, layer);
      if (extStyle != null) {
        requiredStyles.add(extStyle);
      }
    }
    cont.addAll(requiredStyles);
    return cont;
  }

  /**
   * Creates for a given layer/style combination the a container having the
   * internal styles.
   *
   * @param layers
   * @param styles
   * @return
   */
  protected SLDStyleContainer checkForInternalStylesAndGetRequired(final List<String> layers, final List<String> styles) {
    SLDStyleContainer container = new SLDStyleContainer();

    if (styles.size() != layers.size()) {
      throw new IllegalArgumentException("Styles count must match the layer count!");
    }

    SLDStyleInfo internalStyle;
    Set<SLDStyleInfo> requiredStyles = new LinkedHashSet<SLDStyleInfo>();

    for (int i = 0; i < styles.size(); i++) {
      String style = styles.get(i);
      String layer = layers.get(i);
      internalStyle = getInternalSLDStyles().getForNameAndLayer(style, layer);
      if (internalStyle != null) {
        // In full-name mode the matched style info receives the URL-encoded request layer name as
        // its layer name.
        if (isWMSUsesFullLayerNames()) {
          try {
            internalStyle.setLayerName(URLEncoder.encode(layer, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            if (getLogger().isInfoEnabled()) {
              getLogger().info("Inspire layer internal name could not be url encoded. -- mergeSLDInformation --> {0}", layer);
            }
          }
        }
        // Only pairs that match an internal style are collected; unmatched pairs add nothing.
        requiredStyles.add(internalStyle);

      }
    }

    container.addAll(requiredStyles);
    return container;
  }

  /**
   * Gets the inspire-layer information object for the given inspire layer
   * names.
   *
   * @param layerNames
   * @param separator
   * @return
   */
  protected List<InspireLayer> getInspireLayers(final String layerNames, final char separator) {

    // Null or empty input yields an immutable empty list, so callers must not add to the result.
    if (layerNames == null || layerNames.isEmpty()) {
      return Collections.emptyList();
    }

    // Splits the string on the separator and delegates to the list overload.
    return getInspireLayers(MessageUtil.parseSeparatedItemsToList(layerNames, separator, false));

  }

  /**
   * Gets the inspire-layer information object for the given inspire layer
   * names.
   *
   * @param layerNames
   * @return
   */
  protected List<InspireLayer> getInspireLayers(final List<String> layerNames) {

    if (layerNames == null || layerNames.isEmpty()) {
      return Collections.emptyList();
    }

    List<InspireLayer> layers = new ArrayList<InspireLayer>();

    // Keeps the order of the input names and skips names that are not INSPIRE layers, so the
    // result may be shorter than the input.
    for (String layername : layerNames) {
      InspireLayer layer = getInspireDomainInformation().getInspireLayerByInspireName(layername);
      if (layer == null) {
        continue;
      }
      layers.add(layer);
    }

    return layers;
  }

  protected void checkSLDandSLDBodyParameters(final SOERequestContext requestContext, final Map<String, String> params, SLDStyleContainer requiredStyles) throws Exception {
    String sld = requestContext.getRequestQueryParam("SLD");
    InputStream sldBodyStream = null;
    // A non-empty SLD URL takes precedence; it is removed from params because its content travels
    // on as SLD_BODY.
    if (sld != null && sld.length() > 0) {
      // replace sld with sld_body for easy handling
      params.remove("SLD");
      sldBodyStream = openSLDStream(sld);
    }

    String sldBodyParam = requestContext.getRequestQueryParam("SLD_BODY");
    // SLD_BODY is read only when no SLD URL was given, and its text is encoded as UTF-8 bytes.
    if (sldBodyStream == null && sldBodyParam != null && sldBodyParam.length() > 0) {
      sldBodyStream = new ByteArrayInputStream(sldBodyParam.getBytes("UTF-8"));
    }
    // The merge returns null when there is neither a body nor any required style, and the filter
    // then yields an empty string.
    sldBodyStream = mergeSLDInformation(sldBodyStream, requiredStyles);

    String sldBodyString = filterSLDBody(sldBodyStream);
    // Params change only when filtering produced a non-empty body.
    if (sldBodyString != null && sldBodyString.length() > 0) {
      params.put("SLD_BODY", sldBodyString);
      // With the workaround enabled, the body is stored as a file and sent as an SLD URL instead.
      if (InspireConstants.INSTANCE.isSLDBodyWorkarroundEnabled()) {
        replaceSldBodyWithSldUrl(params, sldBodyString);
      }
    }

  }

  private static InputStream openSLDStream(final String sld) throws IOException {
    URL url = new URL(sld);
    String protocol = url.getProtocol();
    // Any scheme other than http or https, for example file:, is refused; a malformed URL already
    // fails in the URL constructor.
    if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
      throw new IllegalArgumentException("SLD must be an http or https URL!");
    }
    return url.openStream();
  }

  private InputStream mergeSLDInformation(InputStream sldBodyStream, SLDStyleContainer requiredStyles) {
    // Null means there is nothing to merge, which differs from an empty container.
    if (sldBodyStream == null && requiredStyles.isEmpty()) {
      return null;
    }

    // Without a request SLD, an empty SLD 1.0.0 root is parsed so that the required styles can be
    // appended to it.
    Document sourceSLD = (sldBodyStream != null)
            ? XMLUtil.parse(sldBodyStream)
            : XMLUtil.parse(
                    new ByteArrayInputStream("<StyledLayerDescriptor version=\"1.0.0\" xmlns=\"http://www.opengis.net/sld\"/>".getBytes()));

    Element sldRoot = sourceSLD.getDocumentElement();

    String sldNS = "http://www.opengis.net/sld";
    NamespaceContext nsCtx = new SimpleNamespaceContext().add("sld", sldNS);
    // Each required style either extends the matching NamedLayer or is appended as a new
    // NamedLayer.
    for (SLDStyleInfo info : requiredStyles) {

      InspireDomainInformation domainInfo = getInspireDomainInformation();
      // The style's layer name is looked up as an INSPIRE name, and the layer found supplies both
      // naming forms.
      InspireLayer layer = domainInfo.getInspireLayerByInspireName(info.getLayerName());
      String internalLayerName = null;
      // The internal name is chosen the same way as in getLayerRepresentation, but without URL
      // encoding.
      if (isWMSUsesFullLayerNames()) {
        internalLayerName = layer.getInternalName();
      } else {
        int internalId = layer.getInternalId();
        internalLayerName = String.valueOf(domainInfo.getWMSExtensionIdForInternalId(internalId));
      }

      // A NamedLayer matches when its Name equals placeholder 0, the INSPIRE name, or placeholder
      // 1, the internal name or WMS id.
      String xPathToFormat = "./sld:NamedLayer[./sld:Name/text() = '{0}' or ./sld:Name/text() = '{1}']";
      String xPath = MessageUtil.formatMessage(xPathToFormat, layer.getInspireName(), internalLayerName);

      // The XPath is evaluated relative to the SLD root, with the "sld" prefix bound to the SLD
      // namespace.
      Node layerNode = XMLUtil.findNode(sldRoot, xPath, nsCtx);
      if (layerNode != null) {
        // When the layer is already named in the request SLD, only the UserStyle node is imported
        // and appended to it.
        Node stylePart = info.getUserStyleNode();
        layerNode.appendChild(sourceSLD.importNode(stylePart, true));
      } else {
        // The style's own NamedLayer is cloned so that renaming it does not change the stored
        // style info.
        Node nameLayerNd = info.getNamedLayerNode().cloneNode(true);
        if (isWMSUsesFullLayerNames()) {
          try {
            // In full-name mode the first child's text is replaced with the internal layer name. A
            // failure here is only logged, and the clone is then appended with its original name.
            Node nameLayerNode = nameLayerNd.getFirstChild(); // should be Name
            if (nameLayerNode != null) {
              nameLayerNode.setTextContent(layer.getInternalName());
            } else {
              if (getLogger().isInfoEnabled()) {
                getLogger().info("Inspire layer internal name could not be url encoded and replace in inline style. -- mergeSLDInformation --> {0}", internalLayerName);
              }
            }
          } catch (Exception e) {
            if (getLogger().isInfoEnabled()) {
              getLogger().info("Inspire layer internal name could not be url encoded. -- mergeSLDInformation --> {0}", internalLayerName);
            }
          }
        }
        // importNode is needed because the clone belongs to another document; it is appended
        // directly under the SLD root.
        sldRoot.appendChild(sourceSLD.importNode(nameLayerNd, true));
      }
    }

    // The merged root is serialized back into a stream, which filterSLDBody then consumes.
    return new ByteArrayInputStream(XMLUtil.serializeToBytes(sldRoot, true));
  }

  private void replaceSldBodyWithSldUrl(Map<String, String> params,
          String sldBodyString) throws IOException {
    // The physical directory receives the file, and the virtual directory forms the URL that the
    // WMS extension later loads.
    String sldbaseUrl = getSOEProcessContext().getVirtualOutputDirectory();
    String sldbaseDir = getSOEProcessContext().getPhysicalOutputDirectory();

    File dir = new File(sldbaseDir);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    // A unique temporary name avoids collisions between concurrent requests writing to the same
    // directory.
    File outfile = File.createTempFile("_ags_data_sld", ".xml", dir);
    // The file is removed only when the JVM exits, so it stays available until then.
    outfile.deleteOnExit();

    OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(outfile), "UTF-8");
    try {
      w.write(sldBodyString);
    } finally {
      w.close();
    }

    params.remove("SLD_BODY");
    // The name is appended without a separator, so the virtual output directory must end with a
    // slash.
    String sldURL = sldbaseUrl + outfile.getName();
    params.put("SLD", sldURL);

  }

  protected String filterSLDBody(InputStream in) throws Exception {
    String result = "";
    // Null input yields an empty string, which checkSLDandSLDBodyParameters treats as no SLD.
    if (in == null) {
      return result;
    }

    TemplateEngine templateEngine = getTemplateEngine();
    Map<String, Object> templateContext = new HashMap<String, Object>();
    // The template receives the domain information and the naming mode, both of which it can use
    // while rewriting layer references.
    templateContext.put("InspireDomainInformation", getInspireDomainInformation());
    templateContext.put("WMSUsesFullLayerNames", isWMSUsesFullLayerNames());
    ByteArrayOutputStream out = new ByteArrayOutputStream(512);

    try {
      // The template reads the SLD and writes the filtered result to out, which is decoded as
      // UTF-8.
      templateEngine.executeTemplate("ViewServiceSLD_BODYFilter", in, out, templateContext);
      result = out.toString("UTF-8");
    } finally {
      // The input stream is closed even when the template fails, since this method owns it after
      // the merge.
      in.close();
    }

    return result;
  }

  protected String getOnlineResource(SOERequestContext requestContext) {

    String baseUrl = getOnlineResource();

    // An empty or missing configured online resource falls back to the A4I virtual output
    // directory.
    if (baseUrl == null || baseUrl.isEmpty()) {

      baseUrl = getSOEProcessContext().getA4IVirtualOutputDirectory();
    }

    return baseUrl;
  }

  public String getOnlineResource() {
    return onlineResource;
  }

  public void setOnlineResource(String onlineResource) {
    this.onlineResource = onlineResource;
  }

  /**
   * Fills an empty styles list with one empty string per layer, so the strict-size style methods
   * accept it; any non-empty list is left unchanged.
   */
  protected void normalizeStylesList(List<String> layers, List<String> styles) {

    // One style parameter for each layer MUST be given, but the client may use an empty style list (STYLES=) or omit the style list altogether (no STYLES parameter) to indicate that the default styles are to be
    //  used.
    if (styles.isEmpty() && layers.size() > 0) {
      fillListWithEmptyStrings(styles, layers.size());
    }
  }

  private void fillListWithEmptyStrings(List<String> list, int size) {
    for (int i = 0; i < size; i++) {
      list.add("");
    }
  }
}
