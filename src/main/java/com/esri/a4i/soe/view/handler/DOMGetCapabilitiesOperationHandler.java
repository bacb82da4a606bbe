package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.CRSCode;
import com.esri.a4i.soe.common.CRSUtil;
import com.esri.a4i.soe.common.GemetKeywordResolver;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.common.xml.XSLTFunctions;
import com.esri.a4i.soe.view.ExternalSLDStyleContainer;
import com.esri.a4i.soe.view.SLDStyleInfo;
import com.esri.a4i.soe.view.ViewServiceOperation;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.server.ResponseStreamer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMGetCapabilitiesOperationHandler extends DOMOperationHandler {
    /**
     * Maps a configuration property name to the XPath of the node it overrides, once for WMS 1.3.0
     * and once for 1.1.1. The map is built by fillMap() when the class loads and is read-only
     * afterwards.
     */
    private static HashMap<String, WMSXpath> paths = fillMap();
    private ArrayList<CRSCode> crsCodes;
    private String langAwareServiceUrl;
    private String langAwareGFIUrl;
    private String crsElemName;
    private boolean isWms130;
    private String outputUrl;
    private String serviceUrl;

    private static HashMap<String, WMSXpath> fillMap() {
        paths = new HashMap<String, WMSXpath>(50);
        paths.put("service.title", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:Title", "WMT_MS_Capabilities/Service/Title"));
        paths.put("service.abstract", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:Abstract", "WMT_MS_Capabilities/Service/Abstract"));
        paths.put("service.fees", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:Fees", "WMT_MS_Capabilities/Service/Fees", "no conditions apply"));
        paths.put("service.accessConstraints", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:AccessConstraints", "WMT_MS_Capabilities/Service/AccessConstraints", "None"));
        paths.put("contact.primaryContactPersonName", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactPersonPrimary/wms130:ContactPerson", "WMT_MS_Capabilities/Service/ContactInformation/ContactPersonPrimary/ContactPerson"));
        paths.put("contact.primaryContactPersonOrganization", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactPersonPrimary/wms130:ContactOrganization", "WMT_MS_Capabilities/Service/ContactInformation/ContactPersonPrimary/ContactOrganization"));
        paths.put("contact.primaryContactPersonPosition", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactPosition", "WMT_MS_Capabilities/Service/ContactInformation/ContactPosition"));
        paths.put("contact.primaryContactAddressType", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:AddressType", "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/AddressType", "postal"));
        paths.put("contact.primaryContactAddressStreet", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:Address", "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/Address"));
        paths.put("contact.primaryContactAddressCity", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:City", "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/City"));
        paths.put("contact.primaryContactAddressStateOrProvince", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:StateOrProvince", "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/StateOrProvince"));
        paths.put("contact.primaryContactAddressPostCode", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:PostCode", "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/PostCode"));
        paths.put("contact.primaryContactAddressCountry", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:Country", "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/Country"));

        paths.put("contact.primaryContactVoiceTelephone", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactVoiceTelephone", "WMT_MS_Capabilities/Service/ContactInformation/ContactVoiceTelephone"));
        paths.put("contact.primaryContactFacsimileTelephone", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactFacsimileTelephone", "WMT_MS_Capabilities/Service/ContactInformation/ContactFacsimileTelephone"));
        paths.put("contact.primaryContactElectronicMailAddress", new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactElectronicMailAddress", "WMT_MS_Capabilities/Service/ContactInformation/ContactElectronicMailAddress"));
        return paths;
    }

    @Override
    public void execute(ViewServiceOperation operation, final SOERequestContext requestContext, SOEProcessContext soeProcessContext) throws Exception {
        // The forwarded WMS extension response is buffered in memory and then rewritten as a
        // whole. The local serviceUrl is separate from the field of the same name, which is only
        // set while the response is built.
        final InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(requestContext.getRequestQueryParams());
        final String serviceUrl = getOnlineResource(requestContext);
        requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml;charset=UTF-8"));
        writeGetCapabilitiesResponse(serviceUrl, this.getSOEProcessContext().getA4IVirtualOutputDirectory(), new ByteArrayInputStream(wmsExtResponse.getBytes()), requestContext);
    }

    /**
     * The request data (version flag, URLs, CRS list, domain info) is kept in instance fields. One
     * handler instance must therefore not build two responses at the same time.
     */
    private byte[] buildGetCapabilitiesResponse(final String configuredBaseUrl, final String outputURL, final InputStream in) throws XPathExpressionException, IOException {
        Document doc = XMLUtil.parse(in);
        final Element capabilities = doc.getDocumentElement();
        // This must run first. getFullName, getCrsElemName, getNamespaceUri and all the
        // version-dependent XPaths read isWms130.
        this.isWMS130CapDocument(capabilities);
        this.namespaceContext = this.getNamespaceContext();
        this.serviceUrl = configuredBaseUrl;
        this.outputUrl = outputURL;
        this.idi = getInspireDomainInformation();
        this.currentRequestLanguage = idi.getCurrentRequestLanguage();
        this.langAwareServiceUrl = LanguageAwareUrlModifier.localizeServiceUrl(this.serviceUrl, currentRequestLanguage);
        // Without an external GetFeatureInfo service, GetFeatureInfo uses the service URL.
        String gfiUrl = this.idi.getConfigMessage("service.externalGetFeatureInfoService", this.serviceUrl);
        this.langAwareGFIUrl = LanguageAwareUrlModifier.localizeServiceUrl(gfiUrl, currentRequestLanguage);
        this.crsElemName = getCrsElemName();
        final Set<CRSCode> codes = this.idi.getInspireCRSCodes();
        this.crsCodes = new ArrayList<CRSCode>(codes);
        // The sort gives the BoundingBox and CRS/SRS elements a stable order across requests.
        Collections.sort(this.crsCodes, new EpsgCodeComparator());

        handleSchemaLocation(capabilities);

        replaceValuesInTags(doc);

        handleServiceKeywords(doc);

        handleOnlineResources(doc);

        removeNonNecessaryFeatureInfoFormats(doc);
        removeNonNecessaryExceptionFormats(doc);

        removeHttpPOSTEndpoints(doc);

        // This has to run before handleLayers. The top layer might be hidden and removed there,
        // and the ExtendedCapabilities element is anchored before it.
        handleExtendedCapabilities(doc);

        // Runs after handleOnlineResources. The OnlineResource elements created for layers
        // (legend, metadata, data, authority) therefore keep the URLs written here and are not
        // rebased.
        handleLayers(doc);

        // WMS 1.1.1 output gets a DOCTYPE that points to the DTD below the virtual output
        // directory. WMS 1.3.0 output relies on the xsi:schemaLocation set by handleSchemaLocation
        // instead.
        return XMLUtil.serializeToBytes2(doc, true, this.isWms130 ? null : this.outputUrl + "schema/networkservices/inspire_vs/1.0/WMS_MS_INSPIRE_Capabilities.dtd");
    }

    /**
     * Parses the GetCapabilities response of the WMS extension, applies the
     * required modifications (service values, keywords, online resources,
     * formats, extended capabilities and layers) and sets the serialized
     * result as response of the request context.
     *
     * @param configuredBaseUrl the service url to be written into the links
     * @param outputURL the virtual output directory
     * @param in the forwarded WMS extension response
     * @param requestContext request context that receives the modified response
     * @throws XPathExpressionException
     * @throws IOException
     */
    protected void writeGetCapabilitiesResponse(final String configuredBaseUrl, final String outputURL, final InputStream in,
            final SOERequestContext requestContext) throws XPathExpressionException, IOException {

        requestContext.setResponse(buildGetCapabilitiesResponse(configuredBaseUrl, outputURL, in));
    }

    /**
     * Builds the modified GetCapabilities response and returns it as bytes.
     * @param configuredBaseUrl
     * @param outputURL
     * @param in
     * @throws XPathExpressionException
     * @throws IOException 
     */
    protected byte[] writeGetCapabilitiesResponse(final String configuredBaseUrl, final String outputURL, final InputStream in)
            throws XPathExpressionException, IOException {
        return buildGetCapabilitiesResponse(configuredBaseUrl, outputURL, in);
    }

    /**
     * Builds the modified GetCapabilities response and writes it to the given
     * response streamer.
     *
     * @param configuredBaseUrl - the service url to be written into the links
     * @param outputURL - the virtual output directory
     * @param in - the WMS extension response
     * @param out
     * @throws IOException
     * @throws XPathExpressionException
     */
    private void writeGetCapabilitiesResponseToStream(String configuredBaseUrl, String outputURL, final InputStream in, ResponseStreamer out)
            throws XPathExpressionException, IOException {
       out.write(buildGetCapabilitiesResponse(configuredBaseUrl, outputURL, in));
    }

    private void handleLayers(Document doc) throws XPathExpressionException {
        NodeList layers = getNodeList(doc, "//" + getFullName("Layer"));
        int layerSize = layers.getLength();
        List<Element> layersToBeRemoved = new ArrayList<Element>();
        List<Element> layersToBeMoved = new ArrayList<Element>();
        // walk through every layer
        for (int i = 0; i < layerSize; i++) {
            Element domLayer = (Element) layers.item(i);
            InspireLayer inspireLayer = getInspireLayer(domLayer);

            boolean isInspire = inspireLayer.isDefinedByInspire();
            boolean isCategory = inspireLayer.isCategoryLayer();
            boolean isHidden = inspireLayer.isHidden();
            int leafCount = idi.getLeafCount(inspireLayer);

            // process layer if it is not hidden
            if (!isHidden) {
                // only write the queryable attribute if the layer is an inspire category layer
                if (inspireLayer.isDefinedByInspire() && inspireLayer.isCategoryLayer()) {
                    // queryable="1" is only set for INSPIRE category layers. The attributes of
                    // other layers are kept.
                    domLayer.setAttribute("queryable", "1");
                }

                // set layer name
                setLayerName(doc, domLayer, inspireLayer);

                // set layer title
                setLayerTitle(domLayer, inspireLayer);

                // set layer abstract from config
                // * no abstract node and a configured value:
                // ** create a new node
                // * abstract node exists:
                // ** assign the configured value, keep the old one otherwise
                setLayerAbstractDynamically(doc, domLayer, inspireLayer);

                // add layer keywords from config, or from the inspire info
                // if none are configured
                setLayerKeywordsDynamically(doc, domLayer, inspireLayer);

                // Anchor for the new CRS/SRS elements, so they come before the geographic bounding
                // box. When it is missing, they are appended.
                Node exGeographicBoundingBox =
                        getNode(domLayer, isWms130 ? "wms130:EX_GeographicBoundingBox" : "LatLonBoundingBox");

                Node boundingBox = getNode(domLayer, getFullName("BoundingBox"));

                // maintaining a 'successTest' for each crs - need to know which CRS codes 
                // have successfully been transformed.
                List<CRSCode> skipCodes = new ArrayList<CRSCode>();
                
                // Bounding boxes are computed before any CRS is written. That way a CRS is only
                // advertised for a layer when a BoundingBox for it exists or could be computed.
                for (CRSCode code : crsCodes) {
                    // Every new box is inserted before the same first existing BoundingBox. The
                    // boxes therefore appear ahead of the original ones, in the sorted CRS order.
                    boolean success = calculateAndWriteBoundingBoxes(doc, code, domLayer, inspireLayer, boundingBox);
                    if (!success) {
                        skipCodes.add(code);
                    }
                }

                // only set a crs if the transformation was succesful before
                for (CRSCode code : crsCodes) {
                    // A CRS that failed in calculateAndWriteBoundingBoxes is not written.
                    if (!skipCodes.contains(code)) {
                        writeCRSElementForLayer(doc, code, domLayer, crsElemName, exGeographicBoundingBox);
                    }
                }
                // write out authority url for every layer
                writeAuthorityUrl(inspireLayer, idi, domLayer, doc, i);

                // write out identifier property for every layer
                writeIdentifierForLayer(inspireLayer, idi, domLayer, doc);

                // write out metadata url property for every layer
                writeMetadataURL(inspireLayer, idi, domLayer, doc, isWms130);

                // write out data url property for every layer
                writeDataURL(inspireLayer, idi, domLayer, doc, isWms130);

                inspireLayer.getChildrenIds().size();
                inspireLayer.getInternalParentId();
                // Styles are only written for non-category layers and for category layers whose
                // children are all hidden. A category layer without children counts as having all
                // children hidden.
                boolean isCategoryLayer = inspireLayer.isCategoryLayer();

                // write out styles and legend urls
                if (!isCategoryLayer || (isCategoryLayer && isChildrenHidden(inspireLayer))) {
                    // only looks at the style names
                    NodeList styleNames = getNodeList(domLayer, getFullName("Style") + "/" + getFullName("Name"));

                    // styleNames is read before any style is added. The external-style check below
                    // compares against the styles that came from the WMS extension.
                    updateDefaultStyles(doc, domLayer, inspireLayer, isInspire, isCategory, leafCount, styleNames);

                    // write out external styles
                    writeExternalStyles(styleNames, inspireLayer, leafCount, doc, domLayer);
                }
                
                // move layers out of a hidden parent layer
                Node parentNode = domLayer.getParentNode();
                // Parents come before their children in document order, so a hidden parent is
                // already listed by now. After the loop the visible child is placed in its
                // grandparent directly before the hidden parent. Only the direct parent is checked.
                if (layersToBeRemoved.contains(parentNode)) {
                    layersToBeMoved.add(domLayer);
                }
            } else {
                // Hidden layers are only collected here and are detached after the loop. Removing
                // them earlier would change the position-based index of the following layers, and
                // their children still have to be moved out first.
                layersToBeRemoved.add(domLayer);
            }
        }

        for (Element element : layersToBeMoved) {
            element.getParentNode().getParentNode().insertBefore(element, element.getParentNode());
        }
        for (Element element : layersToBeRemoved) {
            element.getParentNode().removeChild(element);
        }
    }

    /**
     * Returns true when the layer has no children.
     */
    private boolean isChildrenHidden(InspireLayer inspireLayer) {
        List<Integer> childrenIds = inspireLayer.getChildrenIds();

        for (int childId : childrenIds) {
            InspireLayer childLayer = idi.getInspireLayerByInternalId(childId);
            if (!childLayer.isHidden()) {
                return false;
            }
        }
        return true;
    }

    private InspireLayer getInspireLayer(Element domLayer) throws XPathExpressionException {
        // Counts the Layer elements that come before this one in document order, minus one. The
        // root layer gets -1, its first child 0, and a second child that follows a childless first
        // child gets 1 + 1 - 1 = 1. The number depends on the Layer elements present when it is
        // evaluated.
        Number wmsIndex =
                getNodeNumber(domLayer, isWms130 ? "count(preceding::wms130:Layer) + count(ancestor::wms130:Layer) - 1"
                : "count(preceding::Layer) + count(ancestor::Layer) - 1");

        // Layers are looked up by the index as a string, so the root layer is looked up with "-1".
        String layerId = String.valueOf(wmsIndex.intValue());
        return idi.getInspireLayerByInternalNameOrWmsId(layerId);
    }

    private void setLayerAbstractDynamically(Document doc, Element layer, InspireLayer currentLayer) throws XPathExpressionException {
        Node abstractNode = getNode(layer, getFullName("Abstract"));

        if (abstractNode == null) {
            // no value in wms capabilities document                        
            String value = idi.getConfigMessage("layer." + currentLayer.getInspireName() + "." + "abstract", null);
            if (value != null) {
                // node must be created                
                Node crsNode = getNode(layer, isWms130 ? "wms130:CRS" : "SRS");
                // The new Abstract goes before the first CRS or SRS. When there is none, it is
                // appended.
                layer.insertBefore(createNodeWithValue(doc, "Abstract", value), crsNode);
            }
        } else {
            updateNodeValueByConfig(currentLayer, abstractNode, "abstract");
        }

    }

    /**
     * Reads the abstract of the layer from the resulting dom tag of the WMSServer.
     * Sets a configuration value for this layer, if existing. Keeps the old
     * value if no value has been configured.
     * @param layer
     * @param currentLayer
     * @throws XPathExpressionException 
     */
    private void setLayerAbstract(Element layer, InspireLayer currentLayer) throws XPathExpressionException {
        Node abstractNode = getNode(layer, getFullName("Abstract"));

        updateNodeValueByConfig(currentLayer, abstractNode, "abstract");
    }

    private void updateNodeValueByConfig(InspireLayer currentLayer, Node node, String postfix) {
        if (node != null) {
            String value = idi.getConfigMessage(createLayerMsgKey(currentLayer, postfix), node.getTextContent());

            node.setTextContent(value);
        }
    }

    /**
     * Reads the title of the layer from the resulting dom tag of the WMSServer.
     * Sets a configuration value for this layer, if existing. Keeps the old
     * value if no value has been configured. Does not create a new value, if
     * no value has been configured in wms capabilities xml.
     * @param layer
     * @param currentLayer
     * @throws XPathExpressionException 
     */
    private void setLayerTitle(Element layer, InspireLayer currentLayer) throws XPathExpressionException {
        Node titleNode = getNode(layer, getFullName("Title"));
        updateNodeValueByConfig(currentLayer, titleNode, "title");
    }

    private void setLayerName(Document doc, Element layer, InspireLayer currentLayer) throws XPathExpressionException {
        String inspireName = currentLayer.getInspireName();
        Node nameNode = getNode(layer, getFullName("Name"));
        // if name node is already existing, set its value
        // if it is null, a new node is created, but only for inspire category layers

        if (nameNode != null) {
            nameNode.setTextContent(inspireName);
        } else if (currentLayer.isDefinedByInspire() && currentLayer.isCategoryLayer()) {
            Node titleNode = getNode(layer, getFullName("Title"));
            // A missing Name is only created for INSPIRE category layers, before the Title. An
            // existing Name is always overwritten with the INSPIRE name.
            layer.insertBefore(createNodeWithValue(doc, "Name", inspireName), titleNode);
        }
    }

    /**
     * Configured keywords take precedence over the layer's INSPIRE keywords. Both are appended to
     * an existing KeywordList, and its current keywords are kept.
     */
    private void setLayerKeywordsDynamically(Document doc, Element layer, InspireLayer inspireLayer) throws XPathExpressionException {
        if (layer != null) {
            Node keywordListNode = getNode(layer, getFullName("KeywordList"));
            // check for config overrides
            String keywordValues = idi.getConfigMessage("layer." + inspireLayer.getInspireName() + "." + "keywords", null);

            if (keywordValues != null) {
                String[] keywords = keywordValues.split(",");

                // split drops trailing empty strings, so ",," gives no keywords and no empty
                // KeywordList is created. "a,,b" still writes an empty Keyword between a and b.
                if (keywordListNode != null) {// there are keywords set in wms capabilities
                    writeKeywordNodes(doc, keywordListNode, keywords);
                } else if (keywords.length > 0) {
                    // no keywords set in wms capabilities                    
                    keywordListNode = createNodeWithValue(doc, "KeywordList", null);
                    writeKeywordNodes(doc, keywordListNode, keywords);
                    Node crsNode = getNode(layer, getFullName(crsElemName));
                    layer.insertBefore(keywordListNode, crsNode);
                }
            } else {
                // fall back to the keywords of the layer's inspire info
                LayerInfoRow inspireInfo = inspireLayer.getInspireInfo();
                if (inspireInfo != null) {
                    String inspireKeywords = inspireInfo.getKeywords();
                    if (inspireKeywords != null) {
                        String[] keywords = inspireKeywords.split(",");
                        if (keywordListNode != null) {// there are keywords set in wms capabilities
                            writeKeywordNodes(doc, keywordListNode, keywords);
                        } else if (keywords.length > 0) {
                            // no keywords set in wms capabilities                    
                            keywordListNode = createNode(doc, "KeywordList");
                            writeKeywordNodes(doc, keywordListNode, keywords);
                            Node crsNode = getNode(layer, getFullName(crsElemName));
                            layer.insertBefore(keywordListNode, crsNode);
                        }
                    }
                }
            }
        }

    }

    private void setLayerKeywords(Document doc, Element layer, InspireLayer inspireLayer) throws XPathExpressionException {

        LayerInfoRow inspireInfo = inspireLayer.getInspireInfo();

        if (inspireInfo != null) {
            String inspireKeywords = inspireInfo.getKeywords();

            if (inspireKeywords != null) {
                String[] keywords = inspireKeywords.split(",");
                String elementName = "KeywordList";
                Node keywordListNode = getNode(layer, getFullName(elementName));
                if (keywordListNode != null) {
                    writeKeywordNodes(doc, keywordListNode, keywords);
                } else if (keywords.length > 0) {
                    keywordListNode = createNode(doc, elementName);
                    writeKeywordNodes(doc, keywordListNode, keywords);
                    Node crsNode = getNode(layer, getFullName(crsElemName));
                    layer.insertBefore(keywordListNode, crsNode);
                }
            }
        }
    }

    /**
     * Each entry is trimmed, so "a, b" yields "a" and "b".
     */
    private void writeKeywordNodes(Document doc, Node keywordListNode, String[] keywords) {
        for (String keyword : keywords) {
            keywordListNode.appendChild(createNodeWithValue(doc, "Keyword", keyword.trim()));
        }
    }

    /**
     *
     * @param doc
     * @param crsCode
     * @param domLayer
     * @param inspireLayer
     * @param bboxNode
     * @return <code>true</code> if the transformation went OK.
     * <code>false</code> if there was an error.
     * @throws XPathExpressionException
     */
    private boolean calculateAndWriteBoundingBoxes(Document doc, CRSCode crsCode, Element domLayer, InspireLayer inspireLayer, Node bboxNode) throws XPathExpressionException {
        String fullCode = crsCode.getFullCode();
        // An existing BoundingBox with exactly this code string counts as success and is left
        // unchanged.
        Boolean nodeExists = getBoolean(domLayer, isWms130 ? "wms130:BoundingBox/@CRS[.='" + fullCode + "']" : "BoundingBox/@SRS[.='" + fullCode + "']");
        
        if (!nodeExists) {
            try {
                IEnvelope env = inspireLayer.getExtentForCRSString(fullCode);
                Element extentNode = createNode(doc, "BoundingBox");
                extentNode.setAttribute(isWms130 ? "CRS" : "SRS", fullCode);

                // In WMS 1.3.0, for CRS codes with swapped axes the X values are written to the y
                // attributes. With XMin 5 and YMin 47 the result is minx="47" and miny="5".
                if (isWms130 && CRSUtil.isWMS130AxisSwapCRSCode(crsCode)) {
                    extentNode.setAttribute("maxy", String.valueOf(env.getXMax()));
                    extentNode.setAttribute("maxx", String.valueOf(env.getYMax()));
                    extentNode.setAttribute("miny", String.valueOf(env.getXMin()));
                    extentNode.setAttribute("minx", String.valueOf(env.getYMin()));
                } else {
                    extentNode.setAttribute("maxx", String.valueOf(env.getXMax()));
                    extentNode.setAttribute("maxy", String.valueOf(env.getYMax()));
                    extentNode.setAttribute("minx", String.valueOf(env.getXMin()));
                    extentNode.setAttribute("miny", String.valueOf(env.getYMin()));
                }
                domLayer.insertBefore(extentNode, bboxNode);
                return true;
            } catch (IOException e) {                
                // A failed transformation is only logged. The false result makes handleLayers
                // leave out this CRS for the layer.
                this.getLogger().warn("IOException while performing bbox transformation: {0}", e.getMessage());
            } catch (IllegalStateException e) {                
                this.getLogger().warn("IllegalStateException while performing bbox transformation: {0}", e.getMessage());
            } catch (RuntimeException e) {                
                this.getLogger().warn("RuntimeException while performing bbox transformation: {0}", e.getMessage());
            }
        } else {
            return true;
        }
        return false;
    }

    private void writeDataURL(InspireLayer currentLayer, InspireDomainInformation idi, Element layer, Document doc, boolean wms130) throws XPathExpressionException {
        // dataUrl
        String msgKey = this.createLayerMsgKey(currentLayer, "dataUrl");
        String dataUrl = idi.getConfigMessage(msgKey, "");

        if (dataUrl != null && dataUrl.trim().length() > 0) {
            Element dataURL = createNode(doc, "DataURL");
            // The data download format is always application/zip.
            dataURL.appendChild(createNode(doc, "Format")).setTextContent("application/zip");
            Element onlineResource = (Element) dataURL.appendChild(createNode(doc, "OnlineResource"));
            onlineResource.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:type", "simple");
            onlineResource.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", dataUrl);
            // Placed before the first Style. With no Style, insertBefore(null) appends the
            // element.
            Node styleNode = getStyleNodeFailSafe(layer);
            layer.insertBefore(dataURL, styleNode);
        }
    }

    private void writeMetadataURL(InspireLayer currentLayer, InspireDomainInformation idi, Element layer, Document doc, boolean isWms130) throws XPathExpressionException {
        // metadata url                    
        String msgKey = this.createLayerMsgKey(currentLayer, "metadataUrl");
        String metadataUrl = idi.getConfigMessage(msgKey, "");

        if (metadataUrl != null && metadataUrl.trim().length() > 0) {
            Element mdURL = createNode(doc, "MetadataURL");
            // The metadata type is ISO19115 for WMS 1.3.0 and TC211 for 1.1.1.
            mdURL.setAttribute("type", isWms130 ? "ISO19115" : "TC211");
            mdURL.appendChild(createNode(doc, "Format")).setTextContent("text/xml");
            Element onlineResource = (Element) mdURL.appendChild(createNode(doc, "OnlineResource"));
            onlineResource.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:type", "simple");
            onlineResource.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", metadataUrl);
            // Placement falls back from the first Style to the first sublayer, and then to
            // appending.
            Node anchorNode = getStyleNodeFailSafe(layer);
            if (anchorNode == null) {
                anchorNode = getLayerNodeFailSafe(layer);
            }
            layer.insertBefore(mdURL, anchorNode);
        }
    }

    private void writeAuthorityUrl(InspireLayer inspireLayer, InspireDomainInformation idi, Element domLayer, Document doc, int layerid) throws XPathExpressionException {
        // The authority url is per layer
        String authorityUrl = null;
        String authorityName = null;

        // Index 0 is the first Layer in document order, the top layer. It uses the service-level
        // authority and places the element before its first child Layer, or appends it when there
        // is none.
        if (layerid == 0) {
            authorityName = idi.getConfigMessage("service.authorityName", "").trim();
            authorityUrl = idi.getConfigMessage("service.authorityUrl", "").trim();
        } else {
            //authority per layer msg keys:
            //layer.[inspireName].[layerProperty]
            String msgKeyName = this.createLayerMsgKey(inspireLayer, "authorityName");
            authorityName = idi.getConfigMessage(msgKeyName, "").trim();

            authorityUrl = idi.getConfigMessage(this.createLayerMsgKey(inspireLayer, "authorityUrl"), "").trim();

            // Other layers only get an AuthorityURL when both the name and the URL are configured
            // for that layer.
            if (authorityName.length() == 0 || authorityUrl.length() == 0) {
                return;
            }
        }

        if (authorityUrl != null && authorityUrl.length() > 0 && authorityName != null && authorityName.length() > 0) {
            Element authorityUrlNode = createNode(doc, "AuthorityURL");

            authorityUrlNode.setAttribute("name", authorityName);

            Element onlineResource = (Element) authorityUrlNode.appendChild(createNode(doc, "OnlineResource"));
            onlineResource.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:type", "simple");
            onlineResource.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", authorityUrl);

            if (layerid == 0) {
                domLayer.insertBefore(authorityUrlNode, getNode(domLayer, getFullName("Layer")));
            } else {
                Node styleNode = getStyleNodeFailSafe(domLayer);
                domLayer.insertBefore(authorityUrlNode, styleNode);
            }
        }
    }

    /**
     * <ul> <li>Check layer properties for an Identifier authority and
     * Identifier.</li> <li>The authority falls back to the service authority
     * name.</li> <li>If both are specified, an Identifier property is written
     * for the layer, otherwise nothing is written.</li>
     * <li><em>If there is a Style tag, the Identifier is placed before the
     * Style tag</em></li> </ul>
     * @param currentLayer
     * @param idi
     * @param layer
     * @param doc
     * @throws XPathExpressionException 
     */
    private void writeIdentifierForLayer(InspireLayer currentLayer, InspireDomainInformation idi, Element layer, Document doc) throws XPathExpressionException {
        String msgKeyName = this.createLayerMsgKey(currentLayer, "authorityName");
        // The layer authority falls back to service.authorityName. The identifier is written
        // untrimmed, although it is tested trimmed.
        String authorityName = idi.getConfigMessage(msgKeyName, idi.getConfigMessage("service.authorityName", "")).trim();
        String msgKeyIdentifier = this.createLayerMsgKey(currentLayer, "identifier");
        String identifier = idi.getConfigMessage(msgKeyIdentifier, "");

        boolean identifierAvailable = identifier != null && identifier.trim().length() > 0;

        if (identifierAvailable && authorityName.length() > 0) {
            // write the node to domLayer
            Element identifierNode = createNode(doc, "Identifier");
            identifierNode.setAttribute("authority", authorityName);
            identifierNode.setTextContent(identifier);

            Node styleNode = getStyleNodeFailSafe(layer);
            layer.insertBefore(identifierNode, styleNode);

        }
    }

    /**
     *
     * @param doc
     * @param domLayer
     * @param inspireLayer
     * @param inspire
     * @param category
     * @param leafCount
     * @param styleNames
     * @throws XPathExpressionException
     */
    private void updateDefaultStyles(Document doc, Element domLayer, InspireLayer inspireLayer, boolean inspire, boolean category, int leafCount, NodeList styleNames) throws XPathExpressionException {
        if (inspire) {
            // Category layers without a "default" style get one. The name comparison in
            // containsElement ignores case.
            if (category & !containsElement("default", styleNames)) {
                createAndAddStyle(inspireLayer, "default", "ESRI WMS Default", leafCount, doc, domLayer);

            } else {
                // fixes "default" data set in the wms request

                Node oldDefaultStyle = getNode(domLayer,
                        isWms130 ? "wms130:Style/wms130:Name[text()='default']" : "Style/Name[text()='default']");

                // When a Style whose Name is exactly "default" exists, this branch renames the
                // style's title and rebuilds its legend URL.
                if (oldDefaultStyle != null) {
                    Node oldDefaultTitle = getNode(oldDefaultStyle.getParentNode(), getFullName("Title"));
                    oldDefaultTitle.setTextContent("ESRI WMS Default");
                }

                updateDefaultLegendUrl(doc, domLayer, inspireLayer, "default");
            }
        }
    }

    private void writeExternalStyles(NodeList availableStyleNames, InspireLayer inspireLayer, int leafCount, Document doc, Node currentLayer) throws XPathExpressionException {
        ExternalSLDStyleContainer container = this.getExternalSLDStyles().getForLayer(inspireLayer.getInspireName());
        // When external SLD styles are configured for the layer, only those not already present
        // are added. Otherwise INSPIRE layers get inspire_common:DEFAULT unless they already have
        // it.
        if (!container.isEmpty()) {
            // only add styles with other names             
            Iterable<String> styleNames = container.getStyleNames();
            for (String styleName : styleNames) {
                if (!containsElement(styleName, availableStyleNames)) {
                    SLDStyleInfo info = container.getForName(styleName).getItem();
                    createAndAddStyle(inspireLayer, info.getName(), info.getTitle(), leafCount, doc, currentLayer);
                }
            }
        } else {
            if (inspireLayer.isDefinedByInspire() && !containsElement("inspire_common:DEFAULT", availableStyleNames)) {
                createAndAddStyle(inspireLayer, "inspire_common:DEFAULT", "inspire_common:DEFAULT", leafCount, doc, currentLayer);
            }
        }
    }

    private void createAndAddStyle(InspireLayer inspireLayer, String styleName, String styleTitle, int leafCount, Document doc, Node currentLayer) throws XPathExpressionException {
        addStyle(currentLayer,
                createStyleNode(styleName,
                styleTitle,
                inspireLayer, leafCount, doc));
    }

    /**
     * This method adds a Style element. The position might vary:
     * <ul> <li>InsertBefore Style</li> <li>InsertBefore
     * MinScaleDenominator</li> <li>InsertBefore MaxScaleDenominator</li>
     * <li>InsertBefore Layer, if layers are existing</li> <li>Just append the
     * node.</li> </ul> And that in top-down order.
     * @param currentLayer - the current layer to be processed
     * @param style - not null element
     * @throws XPathExpressionException
     */
    private void addStyle(Node currentLayer, Element style) throws XPathExpressionException {
        Node sublayer = getNode(currentLayer, getFullName("Layer"));
        Node styleNode = getNode(currentLayer, getFullName("Style"));
        Node maxScaleDenominator = getNode(currentLayer, getFullName("MaxScaleDenominator"));
        Node minScaleDenominator = getNode(currentLayer, getFullName("MinScaleDenominator"));

        // getNode returns the first Style each time, so every new style goes in front of the
        // previous one. With an existing [A], adding X and then Y gives [Y, X, A]. The fallbacks
        // keep Style ahead of MinScaleDenominator, MaxScaleDenominator and sublayers.
        if (styleNode != null) {
            currentLayer.insertBefore(style, styleNode);
        } else if (minScaleDenominator != null) {
            currentLayer.insertBefore(style, minScaleDenominator);
        } else if (maxScaleDenominator != null) {
            currentLayer.insertBefore(style, maxScaleDenominator);
        } else if (sublayer != null) {
            currentLayer.insertBefore(style, sublayer);
        } else {
            currentLayer.appendChild(style);
        }
    }

    private Element createStyleNode(String styleName, String styleTitle, InspireLayer inspireLayer, int leafCount, Document doc) {
        Element style = createNode(doc, "Style");
        style.appendChild(createNode(doc, "Name")).setTextContent(styleName);
        style.appendChild(createNode(doc, "Title")).setTextContent(styleTitle);
        Element legendURL = (Element) style.appendChild(createNode(doc, "LegendURL"));
        legendURL.setAttribute("width", "16");
        // The legend is 16 pixels wide and 16 pixels high per leaf. A category with 3 leaves gets
        // a height of 48, and a leafCount of 0 gives a height of 0.
        legendURL.setAttribute("height", String.valueOf(leafCount * 16));
        legendURL.appendChild(createNode(doc, "Format")).setTextContent("image/png");
        Element onlineResource = (Element) legendURL.appendChild(createNode(doc, "OnlineResource"));
        String legendUrl = createLegendUrl(styleName,
                inspireLayer,
                getVirtualOutputDirectory(),
                inspireLayer.getInspireName(),
                currentRequestLanguage,
                langAwareServiceUrl);

        onlineResource.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:type", "simple");
        onlineResource.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", legendUrl);
        return style;
    }

    /**
     * Update the legend url of default styles
     * @param doc
     * @param currentLayer
     * @param inspireLayer
     * @param styleName
     * @throws XPathExpressionException 
     */
    private void updateDefaultLegendUrl(Document doc, Element currentLayer, InspireLayer inspireLayer, String styleName) throws XPathExpressionException {
        if (currentLayer == null) {
            return;
        }
        // Only the Style of the layer whose Name equals styleName is looked at.
        Node styleNode = getNode(currentLayer, getFullName("Style") + "[" + getFullName("Name") + "='" + styleName + "']");

        if (styleNode == null) {
            return;
        }

        Node legendUrlNd = getNode(styleNode, getFullName("LegendURL"));

        if (legendUrlNd == null) {
            return;
        }

        Node onlineResourceNd = getNode(legendUrlNd, getFullName("OnlineResource"));

        if (onlineResourceNd == null) {
            return;
        }

        String legendUrl = createLegendUrl(styleName,
                inspireLayer,
                getVirtualOutputDirectory(),
                inspireLayer.getInspireName(),
                currentRequestLanguage,
                langAwareServiceUrl);

        NamedNodeMap attributes = onlineResourceNd.getAttributes();
        Node hrefAttrNd = attributes.getNamedItem("xlink:href");

        hrefAttrNd.setNodeValue(legendUrl);
    }

    @Override
    protected String getNamespaceUri() {
        // Returns null for WMS 1.1.1, so XPaths and created nodes use unprefixed names.
        return isWms130 ? "http://www.opengis.net/wms" : null;
    }

    /**
     * Tests, if the crs element should be CRS or SRS.
     *
     * @return
     */
    private String getCrsElemName() {
        return isWms130 ? "CRS" : "SRS";
    }

    /**
     * Any namespace on the root element counts as WMS 1.3.0. WMS 1.1.1 roots have no namespace.
     */
    private boolean isWMS130CapDocument(Element capabilities) {
        String nsUri = capabilities.getNamespaceURI();

        this.isWms130 = nsUri != null;

        return isWms130;
    }

    private String getFullName(String elementName) {
        return this.isWms130 ? "wms130:" + elementName : elementName;
    }

    private boolean containsElement(String elemName, NodeList nodes) {
        int length = nodes.getLength();
        for (int i = 0; i < length; i++) {
            Element element = (Element) nodes.item(i);

            // Compares the text content ignoring case, so "Default" matches "default".
            if (elemName.equalsIgnoreCase(element.getTextContent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also tries the unprefixed name, in case the XPath with the version prefix finds nothing.
     */
    private Node getStyleNodeFailSafe(Element layer) throws XPathExpressionException {
        Node node = getNode(layer, this.getFullName("Style"));
        if (node == null) {
            node = getNode(layer, "Style");
        }
        return node;
    }

    /**
     * item(0) is null for an empty list, which makes the caller append instead of insert.
     */
    private Node getLayerNodeFailSafe(Element layer) throws XPathExpressionException {
        NodeList nodes = getNodeList(layer, this.getFullName("Layer"));
        if (nodes == null) {
            nodes = getNodeList(layer, "Layer");
        }
        return nodes.item(0);
    }

    private String createLayerMsgKey(InspireLayer currentLayer, String postFix) {
        return "layer." + currentLayer.getInspireName() + "." + postFix;
    }

    private void writeCRSElementForLayer(Document doc, CRSCode code, Element currentLayer, String crsElemName, Node referenceNode) throws XPathExpressionException {
        String fullCode = code.getFullCode();

        // A CRS/SRS that is already listed with the same code string is not added again.
        Boolean nodeExists = getBoolean(currentLayer, isWms130 ? "wms130:CRS[.='" + fullCode + "']" : "SRS[.='" + fullCode + "']");
        if (!nodeExists) {
            Element crs = createNodeWithValue(doc, crsElemName, fullCode);
            // insertBefore with a null reference appends the element.
            currentLayer.insertBefore(crs, referenceNode);
        }
    }

    /**
     * <ul><li>All POST endpoints have to be removed.<li></ul>
     * @param doc
     * @throws XPathExpressionException
     */
    private void removeHttpPOSTEndpoints(Document doc) throws XPathExpressionException {

        // Only the GET endpoints of the operations remain.
        String xPath = (this.isWms130 ? "//wms130:DCPType/wms130:HTTP/wms130:Post" : "//DCPType/HTTP/Post");

        removeNodesByMatchingXPath(doc, xPath);
    }

    /**
     * The client supports only following Exception formats:
     * <ul><li>XML<li></ul>
     * @param doc
     * @throws XPathExpressionException
     */
    private void removeNonNecessaryExceptionFormats(Document doc) throws XPathExpressionException {
        // After whitespace normalization only application/vnd.ogc.se_xml and text/xml remain as
        // exception formats.
        String xPath = (this.isWms130
                ? "//wms130:Exception/wms130:Format"
                + "["
                + "normalize-space(text()) != 'application/vnd.ogc.se_xml'"
                + "and normalize-space(text()) !='text/xml']"
                : "//Exception/Format"
                + "["
                + "normalize-space(text()) != 'application/vnd.ogc.se_xml'"
                + "and normalize-space(text()) !='text/xml']");

        removeNodesByMatchingXPath(doc, xPath);
    }

    /**
     * The client supports only following feature info formats:
     * <ul><li>XML<li><li>HTML<li></ul>
     * @param doc
     * @throws XPathExpressionException
     */
    private void removeNonNecessaryFeatureInfoFormats(Document doc) throws XPathExpressionException {
        // Only text/html and text/xml remain as GetFeatureInfo formats.
        String xPath = (this.isWms130
                ? "//wms130:GetFeatureInfo/wms130:Format"
                + "["
                + "normalize-space(text()) != 'text/html' and normalize-space(text()) !='text/xml']"
                : "//GetFeatureInfo/Format"
                + "["
                + "normalize-space(text()) != 'text/html' and normalize-space(text()) !='text/xml']");
        
        removeNodesByMatchingXPath(doc, xPath);
    }

    /**
     * Replaces the values of the mapped WMS capabilities XML properties with
     * the values from the configuration.
     * <p>
     * Every config property name is mapped to the XPaths of the WMS 1.3.0 and
     * 1.1.1 capabilities documents. The node found is updated with the
     * {@linkplain Node#getTextContent() text content} of the according
     * configuration property.
     * </p>
     *
     * @param doc The resulting WMS Capabilities document.
     * @throws XPathExpressionException
     */
    private void replaceValuesInTags(Document doc) throws XPathExpressionException {
        // Each key addresses its own node, so the iteration order of the map has no effect.
        Set<String> keys = this.paths.keySet();

        for (String property : keys) {
            WMSXpath path = this.paths.get(property);
            changeWMSNodeValue(doc, property, path);
        }
    }

    /**
     * Adds the necessary InspireVS Network Services namespace definition and a
     * xsi:schemaLocation attribute for the InspireVS schema.
     * @param capabilities
     */
    private void handleSchemaLocation(Element capabilities) {

        // WMS 1.1.1 documents are left unchanged here because they get the DTD reference on
        // serialization.
        if (isWms130) {
            capabilities.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:inspire_vs", "http://inspire.ec.europa.eu/schemas/inspire_vs/1.0");
            capabilities.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:inspire_common", "http://inspire.ec.europa.eu/schemas/common/1.0");
            // setAttributeNS replaces any schemaLocation that is already there, so only the
            // INSPIRE view-service location remains. The namespaces are declared on the root so
            // the ExtendedCapabilities elements serialize with these prefixes.
            capabilities.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation",
                    "http://inspire.ec.europa.eu/schemas/inspire_vs/1.0 " + this.outputUrl + "schema/networkservices/inspire_vs/1.0/inspire-wms-extension.xsd");
        }
    }

    /**
     * Catches all OnlineResource nodes in the WMS XML Capabilities and sets
     * their xlink:href value depending on the node's position:
     * <ul><li>GetFeatureInfo: the language aware GetFeatureInfo url</li>
     * <li>GetMap, GetStyles and legend urls: the language aware service
     * url</li> <li>otherwise: the service url</li></ul>
     * The query part of the original url is kept.
     * @param doc
     * @throws XPathExpressionException
     */
    private void handleOnlineResources(Document doc) throws XPathExpressionException {
        NodeList onlineResources = getNodeList(doc, isWms130 ? "//wms130:OnlineResource" : "//OnlineResource");
        int size = onlineResources.getLength();
        for (int i = 0; i < size; i++) {
            Element onlineResource = (Element) onlineResources.item(i);

            boolean isLegendUrl = getBoolean(onlineResource, "local-name(../.) = 'LegendURL'");
            String onlineResourceUrl;
            // Four steps up from OnlineResource (Get or Post, HTTP, DCPType) is the operation
            // element, for example GetMap in Request/GetMap/DCPType/HTTP/Get/OnlineResource.
            if (getBoolean(onlineResource, "local-name(../../../../.) = 'GetFeatureInfo'")) {
                onlineResourceUrl = this.langAwareGFIUrl;
            } else if (getBoolean(onlineResource, "local-name(../../../../.) = 'GetMap'") || getBoolean(onlineResource, "local-name(../../../../.) = 'GetStyles'") || isLegendUrl) {
                onlineResourceUrl = this.langAwareServiceUrl;
            } else {
                onlineResourceUrl = this.serviceUrl;
            }

            String currentUrl = onlineResource.getAttributeNS("http://www.w3.org/1999/xlink", "href");
            
            // Encoded ampersands are decoded first so the query part keeps its parameter
            // separators. The replace keeps everything from the first '?' onward and swaps only
            // the part before it. For example "<old base>?a=1" becomes "<new base>?a=1".
            String correctedCurrentUrl = currentUrl.replaceAll("%26", "&");
            // replace the base url, keep the query part
            onlineResourceUrl = XSLTFunctions.replace(correctedCurrentUrl, "^[^?]+(\\?.*)?$", onlineResourceUrl + "$1");

            // legend urls may carry a WMSServerrequest parameter without '?',
            // and a scheme without '//'
            if (isLegendUrl) {
                String legendUrl = onlineResource.getAttributeNS("http://www.w3.org/1999/xlink", "href");
                legendUrl = legendUrl.replaceAll("%26", "&");
                if (legendUrl.contains("WMSServerrequest") && legendUrl.indexOf("?") == -1) {
                    onlineResourceUrl = legendUrl.replace("WMSServerrequest", "WMSServer?request");
                }
                String llurl = onlineResourceUrl.toLowerCase();
                // Adds the missing '//' after a scheme written as "http:" or "https:". https is
                // tested first because "https:" does not contain "http:".
                if (llurl.indexOf("https:") > -1 && llurl.indexOf("https://") == -1) {
                    onlineResourceUrl = onlineResourceUrl.replace("https:", "https://");
                } else if (llurl.indexOf("http:") > -1 && llurl.indexOf("http://") == -1) {
                    onlineResourceUrl = onlineResourceUrl.replace("http:", "http://");
                }
            }
            onlineResource.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", onlineResourceUrl);
        }
    }

    /**
     * <ul> <li>Adds the ExtendedCapabilities node before the top layer.</li>
     * <li>For "scenario1", only the metadata url and the languages are
     * added.</li> <li>Otherwise adds the ResourceLocator, the ResourceType
     * (always "service"), temporal reference, conformity, point of contact,
     * metadata date, spatial data service type, keywords, languages and the
     * metadata url.</li> </ul>
     *
     * @throws XPathExpressionException
     */
    private void handleExtendedCapabilities(Document doc) throws XPathExpressionException {
        // ExtendedCapabilities becomes a child of Capability, placed directly before the top
        // layer.
        Node layer = getNode(doc, isWms130 ? "wms130:WMS_Capabilities/wms130:Capability/wms130:Layer" : "WMT_MS_Capabilities/Capability/Layer");
        Element extendedCapabilities = createNode(doc, "ExtendedCapabilities", "http://inspire.ec.europa.eu/schemas/inspire_vs/1.0");

        layer.getParentNode().insertBefore(extendedCapabilities, layer);
        String capScenario = idi.getConfigMessage("scenario", "");
        // The comparison ignores case. Any other value, including an empty one, gets the full set.
        // The order of the appends below is the order of the elements in the output.
        if (capScenario.equalsIgnoreCase("scenario1")) {
            createMetadataUrlForExtendedCapabilities(doc, extendedCapabilities);
            createLanguagesForExtendedCapabilities(doc, extendedCapabilities);
        } else {
            createResourceLocatorForExtendedCapabilities(doc, extendedCapabilities);
            extendedCapabilities.appendChild(createNode(doc, "ResourceType", "http://inspire.ec.europa.eu/schemas/common/1.0", "service"));
            createTemporalReferenceForExtendedCapabilities(doc, extendedCapabilities);
            createConformityForExtendedCapabilities(doc, extendedCapabilities);
            createPointOfContactForExtendedCapabilities(doc, extendedCapabilities);
            createMetadataDateForExtendedCapabilities(doc, extendedCapabilities);
            createSpatialDataServiceType(doc, extendedCapabilities);
            createMandatoryKeyword(doc, extendedCapabilities);
            createGemetKeywordsForExtendedCapabilities(doc, extendedCapabilities);
            createOtherKeywordForExtendedCapabilities(doc, extendedCapabilities);
            createLanguagesForExtendedCapabilities(doc, extendedCapabilities);
            createMetadataUrlForExtendedCapabilities(doc, extendedCapabilities);
        }



    }

    /**
     * <code>
     * &lt;inspire_common:ResourceLocator><br/>
     * &lt;inspire_common:URL><br/>
     * &lt;/inspire_common:URL><br/>
     * &lt;inspire_common:MediaType><br/>
     * &lt;/inspire_common:MediaType></br>
     * &lt;/inspire_common:ResourceLocator><br/>
     * </code>
     * @param doc
     * @param extendedCapabilities
     * @throws XPathExpressionException
     */
    private void createResourceLocatorForExtendedCapabilities(Document doc, Element extendedCapabilities) throws XPathExpressionException {
       
        Element resourceLocator = createNode(doc, "ResourceLocator", "http://inspire.ec.europa.eu/schemas/common/1.0");
        Element url = createNode(doc, "URL", "http://inspire.ec.europa.eu/schemas/common/1.0", this.serviceUrl);
       
       
        String value = getNodeValue(doc, isWms130
                ? "wms130:WMS_Capabilities/wms130:Capability/wms130:Request/wms130:GetCapabilities/wms130:Format"
                : "WMT_MS_Capabilities/Capability/Request/GetCapabilities/Format");
        // When the document has no GetCapabilities format, this media type is used.
        if (value == null || value.length() <= 0) {
            value = "application/vnd.ogc.wms_xml";
        }

        Element mediaType = createNode(doc, "MediaType", "http://inspire.ec.europa.eu/schemas/common/1.0", value);

        resourceLocator.appendChild(url);
        resourceLocator.appendChild(mediaType);
        extendedCapabilities.appendChild(resourceLocator);

    }

    /**
     * Updates the service keywords: removes empty and configured keywords
     * from the keyword list and appends the configured keywords, the ISO
     * keyword and the GEMET theme keywords.
     *
     * @param wmsCapabilities
     * @throws XPathExpressionException
     */
    private void handleServiceKeywords(Document wmsCapabilities) throws XPathExpressionException {
        // The entries are trimmed. An empty setting gives a single empty string, and trailing
        // empty entries are dropped, so "a, b," gives [a, b].
        String[] viewServiceKeywords = idi.getConfigMessage("service.keywords", "").trim().split("\\s*,\\s*");
        NodeList keywords = getNodeList(wmsCapabilities, isWms130
                ? "wms130:WMS_Capabilities/wms130:Service/wms130:KeywordList/wms130:Keyword"
                : "WMT_MS_Capabilities/Service/KeywordList/Keyword");
        int size = keywords.getLength();

        Node keywordList;

        if (size > 0) {
            keywordList = keywords.item(0).getParentNode();
        } else {
            keywordList = getNode(wmsCapabilities, isWms130
                    ? "wms130:WMS_Capabilities/wms130:Service/wms130:KeywordList"
                    : "WMT_MS_Capabilities/Service/KeywordList");
        }

        // Removes empty keywords and keywords that are configured. The configured ones are
        // appended again below, so they are not listed twice. Matching is exact and
        // case-sensitive.
        for (int i = 0; i < size; i++) {
            Element node = (Element) keywords.item(i);
            if (node.getTextContent().length() == 0) {
                node.getParentNode().removeChild(node);
            } else
            if (Arrays.asList(viewServiceKeywords).contains(node.getTextContent())) {
                node.getParentNode().removeChild(node);
            }
        }

        boolean isoKeywordHasBeenSet = false;
        for (String viewServiceKeyword : viewServiceKeywords) {
            String keyword = "Keyword";
            // infoMapAccessService is tagged with the ISO vocabulary. The other configured
            // keywords are skipped when the document has no KeywordList.
            if (viewServiceKeyword.equals("infoMapAccessService")) {
                createAndAppendNodeWithAttribute(wmsCapabilities, keywordList, keyword, viewServiceKeyword, "vocabulary", "ISO");
                isoKeywordHasBeenSet = true;
            } else if (keywordList != null && viewServiceKeyword.length() > 0) {
                createAndAppendNode(wmsCapabilities, keywordList, keyword, viewServiceKeyword);
            }
        }

        // the ISO keyword is always written
        if (!isoKeywordHasBeenSet) {
            // The ISO keyword is added even when it is not configured.
            createAndAppendNodeWithAttribute(wmsCapabilities, keywordList, "Keyword", "infoMapAccessService", "vocabulary", "ISO");
        }

        String[] gemetKeywords = idi.getConfigMessage("gemet.themes", "").split(",");

        for (String gemetKeywordKey : gemetKeywords) {
            // Empty entries such as the one in "a,,b" are skipped. Each key is resolved in the
            // locale of the request language.
            if (!gemetKeywordKey.equalsIgnoreCase("") && gemetKeywordKey.length() > 0) {
                String keyword = "Keyword";

                GemetKeywordResolver gemetKeywordResolver = new GemetKeywordResolver();
                String gemetKeyword = gemetKeywordResolver.getValue(gemetKeywordKey, LocaleUtil.getLocaleForISOCode(this.currentRequestLanguage));
                createAndAppendNodeWithAttribute(wmsCapabilities, keywordList, keyword, gemetKeyword, "vocabulary", "GEMET - INSPIRE themes");
            }
        }

    }

    private void changeWMSNodeValue(Document document, final String configProperty, final WMSXpath path) throws XPathExpressionException {
        String xPath = isWms130 ? path.getPath130() : path.getPath111();
        Node node = getNode(document, xPath);

        if (null != node) {
            // The current text is the default, so properties that are not configured keep their
            // text. Nodes that are missing are logged and not created.
            String textToSet = idi.getConfigMessage(configProperty, node.getTextContent());
            node.setTextContent(textToSet);
        } else {
            this.getLogger().debug("could not find node for property: " + configProperty);
        }
    }

    /**
     * Contains the XPATH for the different WMS version paths and an optional
     * default value.
     *
     */
    private static class WMSXpath {

        /**
         * path130 is used for WMS 1.3.0 documents and path111 for WMS 1.1.1 documents.
         */
        private String path130;
        private String path111;
        private String defaultValue = null;

        private WMSXpath(String path130, String path111) {
            this(path130, path111, null);
        }

        private WMSXpath(String path130, String path111, String defaultValue) {
            this.path130 = path130;
            this.path111 = path111;
            this.defaultValue = defaultValue;
        }

        public String getPath130() {
            return path130;
        }

        public String getPath111() {
            return path111;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }
}
