package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.InspireConstants;
import com.esri.a4i.ifc.soe.common.RequestUtil;
import com.esri.a4i.ifc.soe.common.ResponseUtil;
import com.esri.a4i.ifc.soe.common.XtraServerExceptionCode;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.common.domain.InspireLayer;
import com.esri.a4i.ifc.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.ifc.soe.common.xml.TemplateEngine;
import com.esri.a4i.ifc.soe.common.xml.XMLUtil;
import com.esri.a4i.ifc.soe.view.ExternalSLDStyleContainer;
import com.esri.a4i.ifc.soe.view.SLDStyleContainer;
import com.esri.a4i.ifc.soe.view.SLDStyleInfo;
import com.esri.a4i.ifc.soe.xtraserver.IExecuteWFS;
import com.esri.arcgis.carto.IWMSServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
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
 * Abstract operation handler provides some useful methods.
 */
public abstract class AbstractOperationHandler implements OperationHandler {

    //= Constants ================================================================
    private static final String SOE_NAME_WMS = "WMSServer";
    //= Fields ===================================================================
    private SOEProcessContext m_SOEProcessContext;

    private IWMSServer m_wmsServer;

    private Logger m_logger;

    private TemplateEngine m_templateEngine;

    private InspireDomainInformation m_inspireDomainInformation;

    private boolean m_wmsUsesFullLayerNames = false;

    private ExternalSLDStyleContainer externalSLDStyles;

    private SLDStyleContainer internalSLDStyles;


    private IExecuteWFS m_xtraServer;

    private String onlineResource;
    //= Public ===================================================================

    /**
     * Returns the SOE process context.
     */
    public SOEProcessContext getSOEProcessContext() {
        return m_SOEProcessContext;
    }

    /**
     * Sets the SOE process context.
     * @param soeProcessContext the process context.
     */
    public void setSOEProcessContext(SOEProcessContext soeProcessContext) {
        m_SOEProcessContext = soeProcessContext;
    }


    /**
     * gets a handle on the WMS extension.
     * @return the wms extension.
     */
    public IWMSServer getWMSServerExtension() {

        if (m_wmsServer == null) {
            m_wmsServer = (IWMSServer) getSOEProcessContext().getExtension(SOE_NAME_WMS);
        }
        return m_wmsServer;
    }


    public boolean isWMSUsesFullLayerNames() {
        return m_wmsUsesFullLayerNames;
    }

    public void setWMSUsesFullLayerNames(boolean wmsUsesFullLayerNames) {
        this.m_wmsUsesFullLayerNames = wmsUsesFullLayerNames;
    }

    /**
     * gets a list with external available styles for this SOE instance.<br/>
     */
    public ExternalSLDStyleContainer getExternalSLDStyles() {
        return externalSLDStyles;
    }

    /**
     * Setter for the external styles container.
     * @param externalSLDStyles available external styles for this SOE instance.
     */
    public void setExternalSLDStyles(ExternalSLDStyleContainer externalSLDStyles) {
        this.externalSLDStyles = externalSLDStyles;
    }

    /**
     * gets a list layer related styles which come from the layer styling tab.
     */
    public SLDStyleContainer getInternalSLDStyles() {
        return internalSLDStyles;
    }

    /**
     * Setter for the internal styles container.
     * @param internalSLDStyles available layer related styles.
     */
    public void setInternalSLDStyles(SLDStyleContainer internalSLDStyles) {
        this.internalSLDStyles = internalSLDStyles;
    }

    public Logger getLogger() {
        return m_logger;
    }

    public void setLogger(Logger logger) {
        m_logger = logger;
    }

    public TemplateEngine getTemplateEngine() {
        return m_templateEngine;
    }

    public void setTemplateEngine(TemplateEngine templateEngine) {
        m_templateEngine = templateEngine;
    }

    public InspireDomainInformation getInspireDomainInformation() {
        return m_inspireDomainInformation;
    }

    public void setInspireDomainInformation(InspireDomainInformation inspireDomainInformation) {
        m_inspireDomainInformation = inspireDomainInformation;
    }

    public IExecuteWFS getXtraServer() {
        return m_xtraServer;
    }

    public void setXtraServer(IExecuteWFS xtraServer) {
        this.m_xtraServer = xtraServer;
    }

    /**
     * executes the internal wms request.
     * @param requestParameters the normalized parameters list.
     * @return the in-memory response of the wms extension.
     */
    protected InMemoryBinaryResponse forwardToWMSExtension(Map<String, String> requestParameters) {
        return forwardToWMSExtension(RequestUtil.toRequestQueryString(requestParameters));
    }

    /**
     * executes the internal wms request.
     * @param requestQuery the query string of the request.
     * @return the in-memory response of the wms extension.
     */
    protected InMemoryBinaryResponse forwardToWMSExtension(String requestQuery) {

        try {

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("forward to wms extension request: {0}", requestQuery);
        }


        long start = System.currentTimeMillis();
        String[] mimeTypeArr = new String[1];

        if (getLogger().isInfoEnabled()) { getLogger().info("start internal wms request processing. --> {0}", requestQuery); }
        // execute the request as standard WMS in-place
            IWMSServer wms = getWMSServerExtension();
            if (getLogger().isDebugEnabled()) { getLogger().debug("retrieve wms extension (time:{0,number,#}msec)", (System.currentTimeMillis() - start)); }

            String requestString =  wms.getToPost(requestQuery);
            if (getLogger().isInfoEnabled()) { getLogger().info("finish wms getToPost (time:{0,number,#}msec)", (System.currentTimeMillis() - start)); }
            byte[] response = wms.getData("Map, Query, Data", requestString, mimeTypeArr);
            if (getLogger().isInfoEnabled()) { getLogger().info("finish wms getData (time:{0,number,#}msec)", (System.currentTimeMillis() - start)); }


            InMemoryBinaryResponse memresponse = new InMemoryBinaryResponse(response, mimeTypeArr[0]);
            if (getLogger().isInfoEnabled()) { getLogger().info("stop internal wms request processing (time:{0,number,#} msec) with mime {1}", (System.currentTimeMillis() - start), mimeTypeArr[0]); }

            return memresponse;


        } catch (Exception e) {
            throw new SOEException("server", MessageResources.Current.getMessage("error.forwardto.wmsextension", e), e);
        }

    }



    protected void writeResponse(final InMemoryBinaryResponse internalResponse, Response response) {

        response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", internalResponse.getContentType()));
        ResponseUtil.doWithOutputStream(response.getResponseOutputStream(), new Callback<OutputStream>() {
            public void doWith(OutputStream out) throws Exception {

                 out.write(internalResponse.getBytes());
            }
        });
    }


    /*
     * Checks whether a groupping layer is used, and if so,
     * replaces the parent layer reference with all of its
     * leaf children.
     *
     * l1
     * +- l1a
     * +- l1b
     * +- l1c
     * l2
     * l3
     *
     * Say, layers=l1,l3 is renormalized to layers=l1c,l1b,l1a,l3
     *
     */
    protected void replaceParentLayerNamesAndStylesWithHiddenChildren(List<String> layers, List<String> styles)  {

        if (styles.size() != layers.size() && !styles.isEmpty()) {
            throw new IllegalArgumentException("Styles count must match the layer count!");
        }

        InspireDomainInformation info = getInspireDomainInformation();

        List<String> children = new ArrayList<String>();
        boolean hasStyles = !styles.isEmpty();
        for (int i = 0; i < layers.size(); i++) {
           String layername = layers.get(i);
           String style = i<styles.size() ? styles.get(i) : "";

           InspireLayer layer = info.getInspireLayerByInspireName(layername);
           if (layer != null && layer.getChildrenIds().size() > 0) {

               // collect recursive children names, and then
               // substitute in current index into layers list
               collectChildLayerNames(info, layer, children);

               //remove the layer name with children
               layers.remove(i);
               if (!styles.isEmpty()) styles.remove(i);

               // add all children instead to the styles/layer names
               for (String child : children) {
                   layers.add(i,child);
                   if (!hasStyles) {
                       continue;
                   }
                   if (i < styles.size()) {
                      styles.add(i, style);
                   } else {
                       styles.add(style);
                   }
               }

               i+=children.size()-1;

               // clear children list for next iteration
               children.clear();
           }
        }
     }

    private void collectChildLayerNames(InspireDomainInformation info, InspireLayer layer, List<String> children) {
      for (int childId : layer.getChildrenIds()) {
          InspireLayer childLayer = info.getInspireLayerByInternalId(childId);

          // leaf layer
          if (childLayer.getChildrenIds().isEmpty()) {
              children.add(childLayer.getInspireName());

          }  else {
             collectChildLayerNames(info, childLayer, children);
          }
      }
    }

    protected void replaceInspireLayerNamesWithWMSExtensionIds(List<String> layers) {

        InspireDomainInformation info = getInspireDomainInformation();
        for (int i = 0; i < layers.size(); i++) {
           String item = layers.get(i);
           InspireLayer layer = info.getInspireLayerByInspireName(item);
           if (layer != null) {
               layers.set(i, getLayerRepresentation(layer));
           }

        }
    }

    protected String getLayerRepresentation(InspireLayer layer) {

        if (isWMSUsesFullLayerNames()) {
            return layer.getInternalName();
        } else {
            int wmsId = getInspireDomainInformation().getWMSExtensionIdForInternalId(layer.getInternalId());
            return String.valueOf(wmsId);
        }
    }

    /*
     * In case we have not defined the default available style, but we get the
     * non understandable 'inspire_common:DEFAULT' style, it is just transformed back to
     * a well-known standard: the empty style.
     */
    protected void replaceNonDefinedStylesWithInspireDefault(List<String> layers, List<String> styles) {
        if (styles.size() != layers.size() && !styles.isEmpty()) {
            throw new IllegalArgumentException("Styles count must match the layer count!");
        }

        String defaultInspireStyle = "inspire_common:DEFAULT";
        for (int i = 0; i < layers.size(); i++) {

            String layer = layers.get(i);

            boolean inspireStyleExists = getExternalSLDStyles().getForNameAndLayer(defaultInspireStyle, layer) != null;
            String style = i < styles.size() ? styles.get(i) : "";
            if (style.length() == 0 && inspireStyleExists) {
               style = defaultInspireStyle;
            }
            if (defaultInspireStyle.equalsIgnoreCase(style) && !inspireStyleExists) {
                style = "";
            }

            if (i < styles.size()) {
                styles.set(i, style);
            } else {
                styles.add(style);
            }

        }


    }
    /**
     * function which compares the requested styles and layer fits to the
     * available external stlyes.
     *
     * The requested styles are compared against a dictionary of externally
     * available styles. Each match is added to the returned container.
     *
     * The layer need to use the same representation as the STYLE parameter.
     * @param layers layer names to render.
     * @param styles the requested styles for this layers.
     */
    protected ExternalSLDStyleContainer checkForExternalStylesAndGetRequired(List<String> layers,
                                                                         List<String> styles) {

        ExternalSLDStyleContainer cont = new ExternalSLDStyleContainer();
        if (styles.size() != layers.size()) {
           throw new IllegalArgumentException("Styles count must match the layer count!");
        }

        Set<SLDStyleInfo> requiredStyles = new LinkedHashSet<SLDStyleInfo>();
        for (int i = 0; i < styles.size(); i++) {
            String style = styles.get(i);
            String layer = layers.get(i);
            SLDStyleInfo extStyle = getExternalSLDStyles().getForNameAndLayer(style, layer);

            // if an external style is found add it
            if (extStyle != null) {
                requiredStyles.add(extStyle);
            }
        }

        cont.addAll(requiredStyles);

        return cont;
    }


   /**
     * function which compares the requested styles and layer fits to the
     * layer related/internally available on the styles tab<br>
     *
     * The layer need to use the same representation as the STYLE parameter.
     * @param layers layer names to render.
     * @param styles the requested styles for this layers.
     */
    protected SLDStyleContainer checkForInternalStylesAndGetRequired(List<String> layers,
                                                                         List<String> styles) {

        SLDStyleContainer container  = new SLDStyleContainer();
        if (styles.size() != layers.size()) {
           throw new IllegalArgumentException("Styles count must match the layer count!");
        }

        Set<SLDStyleInfo> requiredStyles = new LinkedHashSet<SLDStyleInfo>();
        for (int i = 0; i < styles.size(); i++) {
            String style = styles.get(i);
            String layer = layers.get(i);
            SLDStyleInfo internalStyle = getInternalSLDStyles().getForNameAndLayer(style, layer);

            // if a layer style is found add it
            if (internalStyle != null) {
                requiredStyles.add(internalStyle);
            }
        }

        container.addAll(requiredStyles);

        return container;
    }


    protected List<InspireLayer> getInspireLayers(String layerNames, char separator) {

        if (layerNames == null || layerNames.isEmpty()) {
            return Collections.emptyList();
        }

        return getInspireLayers(MessageUtil.parseSeparatedItemsToList(layerNames, separator, false));
    }

    protected List<InspireLayer> getInspireLayers(List<String> layerNames) {

        if (layerNames == null || layerNames.isEmpty()) {
            return Collections.emptyList();
        } else {

            List<InspireLayer> layers = new ArrayList<InspireLayer>();
            for (String layername : layerNames) {

               InspireLayer layer = getInspireDomainInformation().getInspireLayerByInspireName(layername);
               if (layer == null) {
                  continue;
               }

               layers.add(layer);

            }

            return layers;
        }
    }

    /**
     * SLD body and SLD url parameter handling.
     *
     * @param request the incoming request
     * @param outputParameters target of the operation.
     * @param requiredStyles the styles to merge into the sld body.
     * @throws Exception
     */
    protected void checkSLDandSLDBodyParameters(Request request, Map<String, String> outputParameters, SLDStyleContainer requiredStyles) throws Exception {

        String sld = request.getRequestQueryParam("SLD");
        InputStream sldBodyStream = null;
        if (sld != null && sld.length() > 0) {
              outputParameters.remove("SLD");

              // forwarding reference
              URL sldUrl = new URL(sld);
              String protocol = sldUrl.getProtocol();
              if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                  throw new MalformedURLException("Unsupported SLD url protocol: " + protocol);
              }
              sldBodyStream = sldUrl.openStream();
        }

        String sldBodyParam = request.getRequestQueryParam("SLD_BODY");
        if (sldBodyStream == null && sldBodyParam != null && sldBodyParam.length() > 0) {
            sldBodyStream =   new ByteArrayInputStream(sldBodyParam.getBytes("UTF-8"));
        }


        // enhance, always write out a new document as header if not already available
        sldBodyStream  = mergeSLDInformation(sldBodyStream, requiredStyles);



        String sldString = filterSLDBody(sldBodyStream);
        if (sldString != null  && sldString.length()>0 ) {
            outputParameters.put("SLD_BODY", sldString);

            if (InspireConstants.INSTANCE.isSLDBodyWorkarroundEnabled()) {

                /*
                 * if configured, the sld body is written to the output
                 * directory and passed as an SLD parameter pointing at it.
                 */

                String sldbaseUrl = getSOEProcessContext().getVirtualOutputDirectory();
                String sldbaseDir = getSOEProcessContext().getPhysicalOutputDirectory();
                File dir = new File(sldbaseDir);
                if (!dir.exists()) dir.mkdirs();
                File outfile = File.createTempFile("_ags_data_sld", ".xml", dir);
                outfile.deleteOnExit();

                OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(outfile), "UTF-8");
                try { w.write(sldString); }
                finally { w.close(); }

                outputParameters.remove("SLD_BODY");
                String sldURL = sldbaseUrl + outfile.getName();
                outputParameters.put("SLD", sldURL);

            }
        }
    }

    /**
     * merges the sld body provided by the user with the sld information provided by the services.<br>
     *
     */
    private InputStream mergeSLDInformation(InputStream sldBodyStream, SLDStyleContainer requiredStyles) {

        // nothing to do
       if (sldBodyStream == null && requiredStyles.isEmpty()) return null;

       Document sourceSLD = sldBodyStream != null ? XMLUtil.parse(sldBodyStream) :
               XMLUtil.parse(new ByteArrayInputStream("<StyledLayerDescriptor version=\"1.0.0\" xmlns=\"http://www.opengis.net/sld\"/>".getBytes()));
       Element sldRoot = sourceSLD.getDocumentElement();
       String sldNS = "http://www.opengis.net/sld";
       NamespaceContext nsCtx = new SimpleNamespaceContext().add("sld", sldNS);

       for (SLDStyleInfo info : requiredStyles) {

           InspireDomainInformation domainInfo = getInspireDomainInformation();

           // in case "always write all layer names has been enabled" get the full name, so we can match with legacy services.
           InspireLayer layer = domainInfo.getInspireLayerByInspireName(info.getLayerName());
           String internalLayerName = null;
           if (isWMSUsesFullLayerNames()) {
               internalLayerName = layer.getInternalName();
           } else {
               int internalId = layer.getInternalId();
               internalLayerName = String.valueOf(domainInfo.getWMSExtensionIdForInternalId(internalId));
           }

           // check if the same layer already present in the sld
           String xPathToFormat = "./sld:NamedLayer[" +
               "./sld:Name/text() = '{0}'" +
               " or ./sld:Name/text() = '{1}']";

           String xPath = MessageUtil.formatMessage(xPathToFormat, layer.getInspireName(), internalLayerName);
           Node layerNode = XMLUtil.findNode(sldRoot,  xPath, nsCtx);

           // named layer already available -> merge information
           if (layerNode != null) {
                Node stylePart = info.getUserStyleNode();
                layerNode.appendChild(sourceSLD.importNode(stylePart, true));

           }
           // named layer not available create new.
           else {
               sldRoot.appendChild(sourceSLD.importNode(info.getNamedLayerNode(), true));
           }
       }

       return new ByteArrayInputStream(XMLUtil.serializeToBytes(sldRoot, true));
    }

    /**
     * Filters the sld body.
     * @param in input stream.
     * @return the filtered sld body, or an empty string if there is no input.
     */
    protected  String filterSLDBody(InputStream in) throws Exception {

        if (in == null) return "";

        TemplateEngine templateEngine = getTemplateEngine();

        // create any arguments for the template here
         Map<String, Object> templateContext = new HashMap<String, Object>();
         templateContext.put("InspireDomainInformation", getInspireDomainInformation());
         templateContext.put("WMSUsesFullLayerNames", isWMSUsesFullLayerNames());

         // replace variables in template
        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        try {
            templateEngine.executeTemplate("ViewServiceSLD_BODYFilter", in, out, templateContext);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }

    }

    protected  String mapXtraServerExceptionCodeToOWSExceptionCode(String code) {
        return XtraServerExceptionCode.getOWSExceptionCodeAsString(code);
    }

    //= Private ==================================================================

   /**
     * The currently configured / calculated service endpoint.
     * @return the uri of this endpoint.
     */

    String getBaseUrl(Request request) {

        String  baseUrl = (String) getSOEProcessContext().getAttribute("ifc.base.url");

        // fill in the request base
        if (baseUrl == null || baseUrl.isEmpty()) {
           baseUrl=request.getRequestBaseURL();
        }
        return baseUrl;
    }

    protected void normalizeStylesList(List<String> layers, List<String> styles) {

        // hevy weight normalisation, a styles list has to have the same length as
        // the requested layers, so fill the list with empty strings.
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
