/*
 * Turns the capabilities XML that the WMS extension returns for a request into an INSPIRE
 * view-service capabilities document, then writes it to the response. The XML is parsed into a DOM
 * and edited in place. The root element's namespace selects one of two forms. The namespaced 1.3.0
 * form uses wms130-prefixed XPath, CRS elements and a schemaLocation. The un-namespaced
 * WMT_MS_Capabilities form uses SRS elements and a DTD reference. createGetCapabilitiesResponse
 * first fills per-document instance fields: version flag, namespace context, service and language
 * URLs, request language and sorted CRS codes. It then runs the rewrite steps in a fixed order.
 * Texts come from configuration messages keyed as "service.*" or "layer.<inspire name>.*", and the
 * text already in the document serves as the default.
 */
package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.LocaleUtil;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.common.CRSCode;
import com.esri.a4i.ifc.soe.common.CRSUtil;
import com.esri.a4i.ifc.soe.common.GemetKeywordResolver;
import com.esri.a4i.ifc.soe.common.LayerInfoRow;
import com.esri.a4i.ifc.soe.common.ResponseUtil;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.common.domain.InspireLayer;
import com.esri.a4i.ifc.soe.common.schema.ConformityEnumeration;
import com.esri.a4i.ifc.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.ifc.soe.common.xml.XMLUtil;
import com.esri.a4i.ifc.soe.common.xml.XSLTFunctions;
import com.esri.a4i.ifc.soe.view.CustomLegendGraphic;
import com.esri.a4i.ifc.soe.view.ExternalSLDStyleContainer;
import com.esri.a4i.ifc.soe.view.Operation;
import com.esri.a4i.ifc.soe.view.SLDStyleInfo;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.server.IServerObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMGetCapabilitiesOperationHandler extends AbstractOperationHandler {

    /**
     * Maps each configuration key to the paths of one service-level element in both document
     * forms. It is filled once when the class loads. replaceValuesInTags uses each key both to
     * find the element and as the configuration message key for its new text.
     */
    private static HashMap<String, WMSXpath> paths;
    static {
        paths = fillMap();
    }

    /**
     * These namespaces serve two purposes. getNamespaceContext binds them to prefixes for XPath
     * evaluation. createNode uses them to build qualified names for the elements it adds.
     */
    private static final String NS_INSPIRE_VS = "http://inspire.ec.europa.eu/schemas/inspire_vs/1.0";
    private static final String NS_WMS = "http://www.opengis.net/wms";
    private static final String NS_INSPIRE_COMMON = "http://inspire.ec.europa.eu/schemas/common/1.0";
    private static final String NS_GMD = "http://www.isotc211.org/2005/gmd";
    private static final String NS_GCO = "http://www.isotc211.org/2005/gco";
    private static final String NS_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String NS_XLINK = "http://www.w3.org/1999/xlink";

    /**
     * Style names and titles that updateDefaultStyles and writeExternalStyles compare against the
     * existing Style/Name texts, or use when they add a new style.
     */
    public static final String STYLE_NAME_DEFAULT = "default";
    public static final String STYLE_NAME_INSPIRE_COMMON_DEFAULT = "inspire_common:DEFAULT";
    public static final String STYLE_TITLE_ESRI_WMS_DEFAULT = "ESRI WMS Default";

    /**
     * Per-document state. Every call of createGetCapabilitiesResponse overwrites these fields
     * before any rewrite step runs, and the XPath and node helpers read them.
     */
    private String currentRequestLanguage;
    private InspireDomainInformation idi;
    private ArrayList<CRSCode> crsCodes;
    private String langAwareServiceUrl;
    private String langAwareGFIUrl;
    private String crsElemName;
    private boolean isWms130;
    private String outputUrl;
    private String serviceUrl;
    private NamespaceContext namespaceContext;

    /**
     * Registers the service and contact elements whose text may be overridden from configuration.
     * A lookup path for each document form sits under the same key. For example, "service.fees"
     * resolves to wms130:WMS_Capabilities/wms130:Service/wms130:Fees in a 1.3.0 document and to
     * WMT_MS_Capabilities/Service/Fees otherwise.
     */
    private static HashMap<String, WMSXpath> fillMap() {
        paths = new HashMap<String, DOMGetCapabilitiesOperationHandler.WMSXpath>(50);
        paths.put("service.title",
                new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:Title","WMT_MS_Capabilities/Service/Title"));

        paths.put("service.abstract", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:Abstract","WMT_MS_Capabilities/Service/Abstract"));

        paths.put("service.fees",
                new WMSXpath("wms130:WMS_Capabilities/wms130:Service/wms130:Fees","WMT_MS_Capabilities/Service/Fees","no conditions apply"));

        paths.put("service.accessConstraints", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:AccessConstraints","WMT_MS_Capabilities/Service/AccessConstraints","None"));

        paths.put("contact.primaryContactPersonName", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactPersonPrimary/wms130:ContactPerson",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactPersonPrimary/ContactPerson"));

        paths.put("contact.primaryContactPersonOrganization", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactPersonPrimary/wms130:ContactOrganization",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactPersonPrimary/ContactOrganization"));

        paths.put("contact.primaryContactPersonPosition", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactPosition",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactPosition"));

        paths.put("contact.primaryContactAddressType", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:AddressType",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/AddressType","postal"));

        paths.put("contact.primaryContactAddressStreet", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:Address",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/Address"));

        paths.put("contact.primaryContactAddressCity", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:City",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/City"));

        paths.put("contact.primaryContactAddressStateOrProvince", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:StateOrProvince",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/StateOrProvince"));

        paths.put("contact.primaryContactAddressPostCode", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:PostCode",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/PostCode"));

        paths.put("contact.primaryContactAddressCountry", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactAddress/wms130:Country",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactAddress/Country"));

        paths.put("contact.primaryContactVoiceTelephone", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactVoiceTelephone",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactVoiceTelephone"));

        paths.put("contact.primaryContactFacsimileTelephone", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactFacsimileTelephone",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactFacsimileTelephone"));

        paths.put("contact.primaryContactElectronicMailAddress", new WMSXpath(
                "wms130:WMS_Capabilities/wms130:Service/wms130:ContactInformation/wms130:ContactElectronicMailAddress",
                "WMT_MS_Capabilities/Service/ContactInformation/ContactElectronicMailAddress"));

        return paths;
    }

    /**
     * Forwards the request's query parameters to the WMS extension and buffers its whole reply in
     * memory. The reply's content type is copied onto the response. The buffered bytes are then
     * rewritten straight into the response output stream inside the callback. The base URL and the
     * IFC virtual output directory become the service URL and the prefix for the schema and DTD
     * references.
     */
    @Override
    public void execute(final Operation operation, Request request, Response response) throws Exception {
        final InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(request.getRequestQueryParams());
        response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", wmsExtResponse.getContentType()));
        final String baseUrl = getBaseUrl(request);

        ResponseUtil.doWithOutputStream(response.getResponseOutputStream(), new Callback<OutputStream>() {
            @Override
            public void doWith(OutputStream out) throws Exception {
                createGetCapabilitiesResponse(baseUrl, getSOEProcessContext().getIFCVirtualOutputDirectory(), new ByteArrayInputStream(wmsExtResponse.getBytes()),out);
            }
        });
    }

    /**
     * Runs the complete rewrite of one capabilities document. Each step after the field setup
     * edits the same DOM. The output is serialized with indentation, together with a DTD reference
     * for the older form.
     */
    protected void createGetCapabilitiesResponse(String configuredBaseUrl, String outputURL, InputStream in, OutputStream out)
            throws XPathExpressionException, IOException {

        Document doc = XMLUtil.parse(in);
        Element capabilities = doc.getDocumentElement();

        // This must run first. The isWms130 field it sets selects every XPath, element name and
        // attribute choice made afterwards.
        isWMS130CapDocument(capabilities);

        // Every XPath helper compiles its expressions against this context. Without it the wms130
        // prefix in the 1.3.0 paths would not resolve.
        namespaceContext = getNamespaceContext();
        this.serviceUrl = configuredBaseUrl;
        outputUrl = outputURL;
        idi = getInspireDomainInformation();

        currentRequestLanguage = idi.getCurrentRequestLanguage();
        // The language code is appended as an extra path segment. For example, service URL S and
        // language eng give S/eng.
        langAwareServiceUrl = serviceUrl + "/" + currentRequestLanguage;
        // A configured external GetFeatureInfo service replaces the service URL as the base. The
        // language segment is added in either case.
        langAwareGFIUrl = idi.getConfigMessage(
                "service.external.getfeatureinfoservice", serviceUrl) + "/" + currentRequestLanguage;

        crsElemName = getCrsElemName();

        Set<CRSCode> codes = idi.getInspireCRSCodes();
        crsCodes = new ArrayList<CRSCode>(codes);
        // The sort fixes the order in which bounding boxes and CRS entries are added to each
        // layer.
        Collections.sort(crsCodes, new EpsgCodeComparator());

        // Order matters here. handleOnlineResources rewrites only the OnlineResource elements that
        // already exist. The legend, metadata, data and authority links that handleLayers adds
        // later keep the URLs built for them. handleExtendedCapabilities must run before
        // handleLayers sees the document, because it inserts its block relative to the top-level
        // Layer.
        handleSchemaLocation(capabilities);
        replaceValuesInTags(doc);
        handleServiceKeywords(doc);
        handleOnlineResources(doc);
        removeNonNecessaryFeatureInfoFormats(doc);
        removeNonNecessaryExceptionFormats(doc);
        removeHttpPOSTEndpoints(doc);
        handleExtendedCapabilities(doc);
        handleLayers(doc);
        // A 1.3.0 document gets no DTD because handleSchemaLocation has already added an
        // xsi:schemaLocation. The older form points at the INSPIRE capabilities DTD under the
        // output URL.
        out.write(XMLUtil.serializeToBytes(doc, true, isWms130 ? null
                : outputUrl + "schema/networkservices/inspire_vs/1.0/WMS_MS_INSPIRE_Capabilities.dtd"));
    }

    private String getCrsElemName() {
        return isWms130 ? "CRS" : "SRS";
    }

    /**
     * Any namespace on the root element counts as the 1.3.0 form. An un-namespaced root is handled
     * as WMT_MS_Capabilities. The result is stored in isWms130.
     */
    private boolean isWMS130CapDocument(Element capabilities) {
        String nsUri = capabilities.getNamespaceURI();
        isWms130 = nsUri != null;
        return isWms130;
    }

    /**
     * Adds the wms130 prefix only for 1.3.0 documents, so one element name works as an XPath step
     * in both forms.
     */
    private String getFullName(String elementName) {
        return isWms130 ? "wms130:" + elementName : elementName;
    }

    /**
     * Compares the text of each node case-insensitively. For example, "Default" matches a listed
     * style name "default". Every item in the list must be an Element.
     */
    private boolean containsElement(String elemName, NodeList nodes) {
        int length = nodes.getLength();
        for (int i = 0; i < length; i++) {
            Element element = (Element) nodes.item(i);
            if (elemName.equalsIgnoreCase(element.getTextContent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Elements added here through createNode carry no namespace. In a 1.3.0 document a Style
     * created earlier is therefore found only by the un-prefixed path. The lookup returns the
     * first Style in document order, or null, and inserting before null appends at the end.
     */
    private Node getStyleNodeFailSafe(Element layer) throws XPathExpressionException {
        Node node = getNode(layer, getFullName("Style"));
        if (node == null) { // fallback in case the prefix is missing
            node = getNode(layer, "Style");
        }
        return node;
    }

    /**
     * Visits every Layer in document order. Each visible layer gets its name, title, abstract and
     * keywords, extra bounding boxes and CRS entries, styles, and authority, identifier, metadata
     * and data links. Hidden layers are only collected. Moves and removals wait until after the
     * loop, so the layer count and the indexes that getInspireLayer computes stay unchanged while
     * the loop runs.
     */
    private void handleLayers(Document doc) throws XPathExpressionException {
        NodeList layers = getNodeList(doc, isWms130 ? "//wms130:Layer" : "//Layer");
        int layerSize = layers.getLength();
        List<Element> layersToBeRemoved = new ArrayList<Element>();
        List<Element> layersToBeMoved = new ArrayList<Element>();
        for (int i = 0; i < layerSize; i++) {
            Element domLayer = (Element) layers.item(i);

            // Looks up the layer's INSPIRE description from its document position. No Layer
            // elements are added or removed inside the loop, so the positions remain valid.
            InspireLayer inspireLayer = getInspireLayer(domLayer);
            boolean isInspire = inspireLayer.isDefinedByInspire();
            boolean isCategory = inspireLayer.isCategoryLayer();
            boolean isHidden = inspireLayer.isHidden();
            // The leaf count sets the height of every legend this layer's styles get.
            int leafCount = idi.getLeafCount(inspireLayer);

            if (!isHidden) {

                // INSPIRE category layers are marked queryable, so their GetFeatureInfo endpoint
                // is advertised on the layer.
                if (inspireLayer.isDefinedByInspire() && inspireLayer.isCategoryLayer()) {
                    domLayer.setAttribute("queryable", "1");
                }

                setLayerName(doc, domLayer, inspireLayer);
                setLayerTitle(domLayer, inspireLayer);
                setLayerAbstractDynamically(doc, domLayer, inspireLayer);
                setLayerKeywordsDynamically(doc, domLayer, inspireLayer);

                // Both reference nodes are taken before anything is inserted. New bounding boxes
                // go in front of the first original BoundingBox, and new CRS entries go in front
                // of the geographic box. If either node is missing, insertBefore with null appends
                // at the end of the layer.
                Node exGeographicBoundingBox = getNode(domLayer, isWms130 ? "wms130:EX_GeographicBoundingBox" : "LatLonBoundingBox");
                Node boundingBox = getNode(domLayer, isWms130 ? "wms130:BoundingBox" : "BoundingBox");

                List<CRSCode> skipCodes = new ArrayList<CRSCode>();
                // A code whose extent cannot be computed gets no bounding box. It is also left out
                // of the CRS list below, so each advertised CRS has a matching box.
                for (CRSCode code : crsCodes) {
                    boolean success = calculateAndWriteBoundingBoxes(doc, code, domLayer, inspireLayer, boundingBox);
                    if (!success)
                        skipCodes.add(code);
                }

                // Each code is inserted before the same reference node, so the new CRS elements
                // keep the sorted order of crsCodes.
                for (CRSCode code : crsCodes) {
                    if (!skipCodes.contains(code))
                        writeCRSElementForLayer(doc, code, domLayer, crsElemName, exGeographicBoundingBox);
                }

                // The style name list is read once and shared by both style steps. Styles added in
                // this pass are looked up again only through the checks each step makes.
                NodeList styleNames = getNodeList(domLayer, isWms130
                        ? "wms130:Style/wms130:Name" : "Style/Name");

                // Default style handling runs before the external styles, so a layer's styles are
                // added in that order.
                updateDefaultStyles(doc, domLayer, inspireLayer, isInspire, isCategory, leafCount, styleNames);

                writeExternalStyles(styleNames, inspireLayer, leafCount, doc, domLayer);

                // Index 0 is the first Layer in document order, which is the top-level root layer.
                // It receives the service-level authority. Every later index uses the layer's own
                // configuration. Authority, identifier, metadata and data links are each inserted
                // before the first Style, so they end up in this call order.
                writeAuthorityUrl(inspireLayer, idi, domLayer, doc, i);
                writeIdentifierForLayer(inspireLayer, idi, domLayer, doc);
                writeMetadataURL(inspireLayer, idi, domLayer, doc, isWms130);
                writeDataURL(inspireLayer, idi, domLayer, doc, isWms130);

                // Parents come before their children in document order, so a hidden parent is
                // already in layersToBeRemoved here. After the loop the visible child is moved up
                // to its grandparent, where it is appended, so it survives when the parent is
                // removed.
                if (layersToBeRemoved.contains(domLayer.getParentNode())) {
                    layersToBeMoved.add(domLayer);
                }
            } else {
                layersToBeRemoved.add(domLayer);
            }
        }

        // Appending to the grandparent puts the child after its former parent's following
        // siblings. The moves run before the removals, so the child is already detached when its
        // hidden parent is deleted.
        for (Element element : layersToBeMoved) {
            element.getParentNode().getParentNode().appendChild(element);
        }

        // Removing a hidden layer also drops any hidden or unmoved descendants it still holds.
        for (Element element : layersToBeRemoved) {
            element.getParentNode().removeChild(element);
        }
    }

    /**
     * The XPath counts the Layers that come before this one plus its Layer ancestors, minus one.
     * The root Layer gives 0 + 0 - 1 = -1. Its first child gives 0 + 1 - 1 = 0. A nested
     * grandchild after one earlier leaf gives 1 + 2 - 1 = 2. The result is the document-order
     * position offset by one, and its decimal string is the lookup id.
     */
    private InspireLayer getInspireLayer(Element domLayer) throws XPathExpressionException {
        Number wmsIndex = getNodeNumber(domLayer, isWms130 ? "count(preceding::wms130:Layer) + count(ancestor::wms130:Layer) - 1"
                : "count(preceding::Layer) + count(ancestor::Layer) - 1");
        String layerId = String.valueOf(wmsIndex.intValue());
        return idi.getInspireLayerByInternalNameOrWmsId(layerId);
    }

    /**
     * An existing Abstract has its text replaced by the configuration message, and the current
     * text is kept when no message is set. A missing Abstract is created only when "layer.<inspire
     * name>.abstract" has a value. It is placed before the first CRS or SRS element, or at the end
     * when the layer has none.
     */
    private void setLayerAbstractDynamically(Document doc, Element layer, InspireLayer currentLayer)
            throws XPathExpressionException {
        Node abstractNode = getNode(layer, isWms130 ? "wms130:Abstract" : "Abstract");
        if (abstractNode == null) {
            String value = idi.getConfigMessage("layer." + currentLayer.getInspireName() + "." + "abstract", null);
            if (value != null) {
                // add the missing abstract node if a config message is available
                Node crsNode = getNode(layer, isWms130 ? "wms130:CRS" : "SRS");
                layer.insertBefore(createNodeWithValue(doc, "Abstract", value), crsNode);
            }
        } else {
            updateNodeValueByConfig(currentLayer, abstractNode, "abstract");
        }
    }

    /**
     * Updates an existing Abstract only. It never creates one, and handleLayers uses
     * setLayerAbstractDynamically instead.
     */
    private void setLayerAbstract(Element layer, InspireLayer currentLayer) throws XPathExpressionException {
        Node abstractNode = getNode(layer, isWms130 ? "wms130:Abstract" : "Abstract");
        updateNodeValueByConfig(currentLayer, abstractNode, "abstract");
    }

    /**
     * The node's current text is passed as the default. A missing configuration key therefore
     * leaves the text unchanged, and a null node is ignored.
     */
    private void updateNodeValueByConfig(InspireLayer currentLayer, Node node, String postfix) {
        // node exists
        if (node != null) {
            String value = idi.getConfigMessage(createLayerMsgKey(currentLayer, postfix), node.getTextContent());
            node.setTextContent(value);
        }
    }

    /**
     * The title is overridden by "layer.<inspire name>.title" when that key is configured.
     */
    private void setLayerTitle(Element layer, InspireLayer currentLayer) throws XPathExpressionException {
        Node titleNode = getNode(layer, isWms130 ? "wms130:Title" : "Title");
        String title = "title";
        updateNodeValueByConfig(currentLayer, titleNode, title);
    }

    /**
     * An existing Name always gets the INSPIRE name, even when the layer is not INSPIRE-defined. A
     * missing Name is added only for INSPIRE category layers, directly before their Title, so
     * those layers can be addressed by name.
     */
    private void setLayerName(Document doc, Element layer, InspireLayer currentLayer) throws XPathExpressionException {
        String inspireName = currentLayer.getInspireName();
        Node nameNode = getNode(layer, isWms130 ? "wms130:Name" : "Name");

        // nameNode != null: node exists
        if (nameNode != null) {
            nameNode.setTextContent(inspireName);
            // node does not exist and the layer is an INSPIRE category layer
        } else if (currentLayer.isDefinedByInspire() && currentLayer.isCategoryLayer()) {
            // the name is inserted before the title node
            Node titleNode = getNode(layer, isWms130 ? "wms130:Title" : "Title");
            layer.insertBefore(createNodeWithValue(doc, "Name", inspireName), titleNode);
        }
    }

    /**
     * The configuration message "layer.<inspire name>.keywords" wins over the keywords stored in
     * the layer's info row. Either source is appended to an existing KeywordList, so the original
     * keywords stay. When there is no KeywordList, one is created before the first CRS or SRS
     * element. A null layer does nothing.
     */
    private void setLayerKeywordsDynamically(Document doc, Element layer, InspireLayer inspireLayer)
            throws XPathExpressionException {
        if (layer != null) {
            Node keywordListNode = getNode(layer, isWms130 ? "wms130:KeywordList" : "KeywordList");
            String keywordValues = idi.getConfigMessage("layer." + inspireLayer.getInspireName() + "." + "keywords", null);
            if (keywordValues != null) {
                // Splitting on commas and trimming in writeKeywordNodes turns "roads, rivers" into
                // two Keyword elements, "roads" and "rivers". The length check skips inputs such
                // as "," that split into an empty array.
                String[] keywords = keywordValues.split(",");
                if (keywordListNode != null) {
                    writeKeywordNodes(doc, keywordListNode, keywords);
                } else {
                    if (keywords.length > 0) {
                        keywordListNode = createNodeWithValue(doc, "KeywordList", null);
                        writeKeywordNodes(doc, keywordListNode, keywords);
                        Node crsNode = getNode(layer, isWms130 ? "wms130:CRS" : "SRS");
                        layer.insertBefore(keywordListNode, crsNode);
                    }
                }
            } else {
                // Used only when no keyword configuration message exists. A layer without an info
                // row, or with null keywords, gets no changes.
                LayerInfoRow inspireInfo = inspireLayer.getInspireInfo();
                if (inspireInfo != null) {
                    String inspireKeywords = inspireInfo.getKeywords();
                    if (inspireKeywords != null) {
                        String[] keywords = inspireKeywords.split(",");
                        if (keywordListNode != null) {
                            writeKeywordNodes(doc, keywordListNode, keywords);
                        } else {
                            if (keywords.length > 0) {
                                keywordListNode = createNode(doc, "KeywordList");
                                writeKeywordNodes(doc, keywordListNode, keywords);
                                Node crsNode = getNode(layer, isWms130 ? "wms130:CRS" : "SRS");
                                layer.insertBefore(keywordListNode, crsNode);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the info-row keywords only and ignores configuration messages. handleLayers calls
     * setLayerKeywordsDynamically instead.
     */
    private void setLayerKeywords(Document doc, Element layer, InspireLayer inspireLayer) throws XPathExpressionException {
        LayerInfoRow inspireInfo = inspireLayer.getInspireInfo();
        if (inspireInfo != null) {
            String inspireKeywords = inspireInfo.getKeywords();
            if (inspireKeywords != null) {
                String[] keywords = inspireKeywords.split(",");
                Node keywordListNode = getNode(layer, isWms130 ? "wms130:KeywordList" : "KeywordList");
                if (keywordListNode != null) {
                    writeKeywordNodes(doc, keywordListNode, keywords);
                } else {
                    if (keywords.length > 0) {
                        keywordListNode = createNode(doc, "KeywordList");
                        writeKeywordNodes(doc, keywordListNode, keywords);
                        Node crsNode = getNode(layer, isWms130 ? "wms130:CRS" : "SRS");
                        layer.insertBefore(keywordListNode, crsNode);
                    }
                }
            }
        }
    }

    /**
     * Each keyword is trimmed and appended as its own Keyword element after any that are already
     * in the list.
     */
    private void writeKeywordNodes(Document doc, Node keywordListNode, String[] keywords) {
        for (String keyword : keywords) {
            keywordListNode.appendChild(createNodeWithValue(doc, "Keyword", keyword.trim()));
        }
    }

	/**
	 * Ensures the layer has a BoundingBox for one CRS code. It returns true when a box is already
	 * there or has just been added. It returns false when the extent cannot be obtained, and the
	 * caller then leaves that CRS out of the layer.
	 */
	private boolean calculateAndWriteBoundingBoxes(Document doc, CRSCode crsCode, Element domLayer,
			InspireLayer inspireLayer, Node bboxNode) throws XPathExpressionException {

		String fullCode = crsCode.getFullCode();

		// This matches a CRS or SRS attribute equal to the full code, for example EPSG:4258. An
		// original box for that code is kept and not recomputed.
		Boolean nodeExists = getBoolean(domLayer, isWms130 ? "wms130:BoundingBox/@CRS[.='" + fullCode + "']"
				: "BoundingBox/@SRS[.='" + fullCode + "']");

		if (!nodeExists) {

			try {

				// The layer returns its extent already expressed in the requested CRS. Any I/O,
				// state or runtime failure here is caught below.
				IEnvelope env = inspireLayer.getExtentForCRSString(fullCode);

				Element extentNode = createNode(doc, "BoundingBox");
				extentNode.setAttribute(crsElemName, fullCode);
				// In a 1.3.0 document, for CRS codes whose axis order is swapped in WMS 1.3.0, the
				// envelope's X values go into the y attributes and the Y values into the x
				// attributes. For example, XMin=5 and YMin=47 give minx=47 and miny=5.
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

				// Boxes are inserted before the first original BoundingBox, or appended when the
				// layer has none.
				domLayer.insertBefore(extentNode, bboxNode);
				return true;

			} catch (IOException e) {
				getLogger().warn("IOException while performing bbox transformation: {0}", new Object[] { e.getMessage() });
			} catch (IllegalStateException e) {
				getLogger().warn("IllegalStateException while performing bbox transformation: {0}",
						new Object[] { e.getMessage() });
			} catch (RuntimeException e) {
				getLogger().warn("RuntimeException while performing bbox transformation: {0}",
						new Object[] { e.getMessage() });
			}
			// Reached only after a logged failure. The false result makes handleLayers skip the
			// CRS element for this code.
			return false;
		}

		return true;
	}

    /**
     * Acts only on INSPIRE-defined layers. A category layer without a "default" style gets one
     * with the STYLE_TITLE_ESRI_WMS_DEFAULT title. Otherwise an existing style named exactly
     * "default" has its title replaced by that constant. The lookup here is case-sensitive, while
     * containsElement is not.
     */
    private void updateDefaultStyles(Document doc, Element domLayer, InspireLayer inspireLayer,
            boolean inspire, boolean category, int leafCount, NodeList styleNames)
                    throws XPathExpressionException {
        if (inspire) {
            if (category & !containsElement(STYLE_NAME_DEFAULT, styleNames)) {
                createAndAddStyle(inspireLayer, STYLE_NAME_DEFAULT, STYLE_TITLE_ESRI_WMS_DEFAULT, leafCount, doc, domLayer);
            } else {
                Node oldDefaultStyle = getNode(domLayer, isWms130 ? "wms130:Style/wms130:Name[text()='"
                        + STYLE_NAME_DEFAULT + "']" : "Style/Name[text()='"
                                + STYLE_NAME_DEFAULT + "']");
                if (oldDefaultStyle != null) {
                    Node oldDefaultTitle = getNode(oldDefaultStyle.getParentNode(), getFullName("Title"));
                    oldDefaultTitle.setTextContent(STYLE_TITLE_ESRI_WMS_DEFAULT);
                }
            }
        }
    }

    /**
     * External SLD styles configured for the layer's INSPIRE name are added when their names are
     * not already listed. Layers with no external styles that are INSPIRE-defined get an
     * inspire_common:DEFAULT style, which uses the name as its title, unless one is already
     * present.
     */
    private void writeExternalStyles(NodeList availableStyleNames, InspireLayer inspireLayer,
            int leafCount, Document doc, Node currentLayer) throws XPathExpressionException {
        ExternalSLDStyleContainer container = getExternalSLDStyles().getForLayer(inspireLayer.getInspireName());
        if (!container.isEmpty()) {
            Iterable<String> styleNames = container.getStyleNames();
            for (String styleName : styleNames) {
                if (!containsElement(styleName, availableStyleNames)) {
                    SLDStyleInfo info = container.getForName(styleName)
                            .getItem();
                    createAndAddStyle(inspireLayer, info.getName(), info.getTitle(), leafCount, doc, currentLayer);
                }
            }
        } else if (inspireLayer.isDefinedByInspire() && !containsElement(STYLE_NAME_INSPIRE_COMMON_DEFAULT, availableStyleNames)) {
            createAndAddStyle(inspireLayer, STYLE_NAME_INSPIRE_COMMON_DEFAULT,
                    STYLE_NAME_INSPIRE_COMMON_DEFAULT, leafCount, doc, currentLayer);
        }
    }

    private void createAndAddStyle(InspireLayer inspireLayer, String styleName, String styleTitle,
            int leafCount, Document doc, Node currentLayer) throws XPathExpressionException {
        addStyle(currentLayer,
                createStyleNode(styleName, styleTitle, inspireLayer, leafCount, doc));
    }

    /**
     * Places the new Style before MinScaleDenominator, else before MaxScaleDenominator, else
     * before the first child Layer, else at the end. This keeps styles ahead of the scale limits
     * and the nested layers.
     */
    private void addStyle(Node currentLayer, Element style) throws XPathExpressionException {
        Node sublayer = getNode(currentLayer, isWms130 ? "wms130:Layer" : "Layer");
        Node maxScaleDenominator = getNode(currentLayer, isWms130 ? "wms130:MaxScaleDenominator"
                : "MaxScaleDenominator");
        Node minScaleDenominator = getNode(currentLayer, isWms130 ? "wms130:MinScaleDenominator"
                : "MinScaleDenominator");
        if (minScaleDenominator != null) {
            currentLayer.insertBefore(style, minScaleDenominator);
        } else if (maxScaleDenominator != null) {
            currentLayer.insertBefore(style, maxScaleDenominator);
        } else if (sublayer != null) {
            currentLayer.insertBefore(style, sublayer);
        } else {
            currentLayer.appendChild(style);
        }
    }

    /**
     * Builds a Style with a Name, a Title and a PNG LegendURL whose link comes from
     * createLegendUrl with the language-aware service URL.
     */
    private Element createStyleNode(String styleName, String styleTitle, InspireLayer inspireLayer, int leafCount, Document doc) {
        Element style = createNode(doc, "Style");
        style.appendChild(createNode(doc, "Name")).setTextContent(styleName);
        style.appendChild(createNode(doc, "Title")).setTextContent(styleTitle);
        Element legendURL = (Element) style.appendChild(createNode(doc, "LegendURL"));
        legendURL.setAttribute("width", "16");
        // The legend is 16 pixels wide and 16 pixels high per leaf. For example, a layer with 5
        // leaves gets height 80.
        legendURL.setAttribute("height", String.valueOf(leafCount * 16));
        legendURL.appendChild(createNode(doc, "Format")).setTextContent("image/png");
        Element onlineResource = (Element) legendURL.appendChild(createNode(doc,
                "OnlineResource"));
        String legendUrl = createLegendUrl(styleName, inspireLayer, inspireLayer.getInspireName(), currentRequestLanguage, langAwareServiceUrl);
        onlineResource.setAttributeNS(NS_XLINK, "xlink:type", "simple");
        onlineResource.setAttributeNS(NS_XLINK, "xlink:href", legendUrl);
        return style;
    }

    /**
     * Adds a zip DataURL only when "layer.<inspire name>.dataurl" is configured and not blank. It
     * goes before the first Style, or at the end when the layer has no Style.
     */
    private void writeDataURL(InspireLayer currentLayer, InspireDomainInformation idi, Element layer, Document doc, boolean wms130) throws XPathExpressionException {
        String msgKey = createLayerMsgKey(currentLayer, "dataurl");
        String dataUrl = idi.getConfigMessage(msgKey, "");
        if (dataUrl != null && dataUrl.trim().length() > 0) {
            Element dataURL = createNode(doc, "DataURL");
            dataURL.appendChild(createNode(doc, "Format")).setTextContent("application/zip");
            Element onlineResource = (Element) dataURL.appendChild(createNode(doc, "OnlineResource"));
            onlineResource.setAttributeNS(NS_XLINK, "xlink:type","simple");
            onlineResource.setAttributeNS(NS_XLINK, "xlink:href",dataUrl);
            Node styleNode = getStyleNodeFailSafe(layer);
            layer.insertBefore(dataURL, styleNode);
        }
    }

    /**
     * Adds a text/xml MetadataURL only for a non-blank "layer.<inspire name>.metadataurl". The
     * type attribute is ISO19115 in 1.3.0 documents and TC211 in the older form.
     */
    private void writeMetadataURL(InspireLayer currentLayer, InspireDomainInformation idi, Element layer,
            Document doc, boolean isWms130) throws XPathExpressionException {
        String msgKey = createLayerMsgKey(currentLayer, "metadataurl");
        String metadataUrl = idi.getConfigMessage(msgKey, "");
        if (metadataUrl != null && metadataUrl.trim().length() > 0) {
            Element mdURL = createNode(doc, "MetadataURL");
            mdURL.setAttribute("type", isWms130 ? "ISO19115" : "TC211");
            mdURL.appendChild(createNode(doc, "Format")).setTextContent("text/xml");
            Element onlineResource = (Element) mdURL.appendChild(createNode(doc, "OnlineResource"));
            onlineResource.setAttributeNS(NS_XLINK, "xlink:type","simple");
            onlineResource.setAttributeNS(NS_XLINK, "xlink:href",metadataUrl);
            Node styleNode = getStyleNodeFailSafe(layer);
            layer.insertBefore(mdURL, styleNode);
        }
    }

    /**
     * For the root layer (layerid 0), the service keys are used and the AuthorityURL goes before
     * the first child Layer. For any other layer, both the layer-level name and the layer-level
     * URL must be non-blank, otherwise nothing is written. That AuthorityURL goes before the first
     * Style. A missing configuration key resolves to an empty string, so the trim calls get a
     * string as long as getConfigMessage returns its default.
     */
    private void writeAuthorityUrl(InspireLayer inspireLayer, InspireDomainInformation idi, Element domLayer, Document doc, int layerid) throws XPathExpressionException {
        String authorityUrl = null;
        String authorityName = null;

        if (layerid == 0) {
            // service level
            authorityName = idi.getConfigMessage("service.authorityname", "").trim();
            authorityUrl = idi.getConfigMessage("service.authorityurl", "").trim();
        } else {
            // layer level
            String msgKeyName = createLayerMsgKey(inspireLayer, "authorityname");
            String msgKeyUrl = createLayerMsgKey(inspireLayer, "authorityurl");
            authorityName = idi.getConfigMessage(msgKeyName, "").trim();
            authorityUrl = idi.getConfigMessage(msgKeyUrl, "").trim();
            if (authorityName.length() == 0 || authorityUrl.length() == 0) {
                return;
            }
        }

        if ((authorityUrl != null) && (authorityUrl.length() > 0)
                && (authorityName != null) && (authorityName.length() > 0)) {
            Element authorityUrlNode = createNode(doc, "AuthorityURL");
            authorityUrlNode.setAttribute("name", authorityName);
            Element onlineResource = (Element) authorityUrlNode.appendChild(createNode(doc,
                    "OnlineResource"));
            onlineResource.setAttributeNS(NS_XLINK, "xlink:type", "simple");
            onlineResource.setAttributeNS(NS_XLINK, "xlink:href", authorityUrl);
            if (layerid == 0) {
                domLayer.insertBefore(authorityUrlNode, getNode(domLayer, isWms130 ? "wms130:Layer"
                        : "Layer"));
            } else {
                Node styleNode = getStyleNodeFailSafe(domLayer);
                domLayer.insertBefore(authorityUrlNode, styleNode);
            }
        }
    }

    /**
     * The authority is the layer's authority name, with the service authority name as fallback. An
     * Identifier is written only when both the authority and the layer's identifier are non-blank.
     * It goes before the first Style.
     */
    private void writeIdentifierForLayer(InspireLayer currentLayer, InspireDomainInformation idi,
            Element layer, Document doc) throws XPathExpressionException {
        String msgKeyName = createLayerMsgKey(currentLayer, "authorityname");
        String authorityName = idi.getConfigMessage(msgKeyName, idi.getConfigMessage(
                "service.authorityname", "")).trim();
        String msgKeyIdentifier = createLayerMsgKey(currentLayer, "identifier");
        String identifier = idi.getConfigMessage(msgKeyIdentifier, "");
        boolean identifierAvailable = identifier != null && identifier.trim().length() > 0;
        if (identifierAvailable && authorityName.length() > 0) {
            Element identifierNode = createNode(doc, "Identifier");
            identifierNode.setAttribute("authority", authorityName);
            identifierNode.setTextContent(identifier);
            Node styleNode = getStyleNodeFailSafe(layer);
            layer.insertBefore(identifierNode, styleNode);
        }
    }

    /**
     * For example, INSPIRE name "TN.RoadTransportNetwork" and postfix "title" give
     * "layer.TN.RoadTransportNetwork.title".
     */
    private String createLayerMsgKey(InspireLayer currentLayer, String postFix) {
        return "layer." + currentLayer.getInspireName() + "." + postFix;
    }


    /**
     * Skips codes the layer already lists in a CRS or SRS element. New entries go before the
     * geographic bounding box, or at the end when there is none.
     */
    private void writeCRSElementForLayer(Document doc, CRSCode code, Element currentLayer,
            String crsElemName, Node referenceNode) throws XPathExpressionException {
        String fullCode = code.getFullCode();
        Boolean nodeExists = getBoolean(currentLayer, isWms130 ? "wms130:CRS[.='"
                + fullCode + "']" : "SRS[.='" + fullCode + "']");
        if (!nodeExists) {
            Element crs = createNodeWithValue(doc, crsElemName, fullCode);
            currentLayer.insertBefore(crs, referenceNode);
        }
    }

    /**
     * Removes every Post endpoint, so each operation advertises only its Get endpoint.
     */
    private void removeHttpPOSTEndpoints(Document doc) throws XPathExpressionException {
        String xPath = isWms130 ? "//wms130:DCPType/wms130:HTTP/wms130:Post"
                : "//DCPType/HTTP/Post";
        removeNodesByMatchingXPath(doc, xPath);
    }

    /**
     * Keeps only application/vnd.ogc.se_xml and text/xml as exception formats. Surrounding
     * whitespace is ignored when comparing.
     */
    private void removeNonNecessaryExceptionFormats(Document doc) throws XPathExpressionException {
        String xPath = isWms130 ? "//wms130:Exception/wms130:Format[normalize-space(text()) != 'application/vnd.ogc.se_xml'"
                + "and normalize-space(text()) !='text/xml']"
                : "//Exception/Format[normalize-space(text()) != 'application/vnd.ogc.se_xml'"
                        + "and normalize-space(text()) !='text/xml']";
        removeNodesByMatchingXPath(doc, xPath);
    }

    /**
     * Keeps only text/html and text/xml as GetFeatureInfo formats and drops every other Format
     * under that operation.
     */
    private void removeNonNecessaryFeatureInfoFormats(Document doc)
            throws XPathExpressionException {
        String xPath = isWms130 ? "//wms130:GetFeatureInfo/wms130:Format[normalize-space(text()) != 'text/html' "
                + "and normalize-space(text()) !='text/xml']"
                : "//GetFeatureInfo/Format[normalize-space(text()) != 'text/html' and "
                        + "normalize-space(text()) !='text/xml']";
        removeNodesByMatchingXPath(doc, xPath);
    }

    /**
     * Detaches every element the XPath matches. Matches nested inside an element removed earlier
     * are detached from that element instead, and they are also left out of the output.
     */
    private void removeNodesByMatchingXPath(Document doc, String xPath) throws XPathExpressionException {
        NodeList nodes = getNodeList(doc, xPath);
        int nodesLength = nodes.getLength();
        for (int i = 0; i < nodesLength; i++) {
            Element element = (Element) nodes.item(i);
            element.getParentNode().removeChild(element);
        }
    }

    /**
     * Each entry is independent, so the unordered iteration of the map does not change the result.
     */
    private void replaceValuesInTags(Document doc)
            throws XPathExpressionException {
        Set<String> keys = paths.keySet();
        for (String property : keys) {
            WMSXpath path = paths.get(property);
            changeNodeValue(doc, property, path);
        }
    }

    /**
     * Only 1.3.0 documents get the inspire_vs and inspire_common namespace declarations and an
     * xsi:schemaLocation pointing at the INSPIRE WMS extension schema under the output URL. The
     * older form relies on the DTD added during serialization.
     */
    private void handleSchemaLocation(Element capabilities) {
        if (isWms130) {
            capabilities.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:inspire_vs",
                    NS_INSPIRE_VS);
            capabilities.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                    "xmlns:inspire_common",
                    NS_INSPIRE_COMMON);
            capabilities.setAttributeNS(NS_SCHEMA_INSTANCE, "xsi:schemaLocation",
                    NS_INSPIRE_VS + " " + this.outputUrl
                    + "schema/networkservices/inspire_vs/1.0/inspire-wms-extension.xsd");
        }
    }

    /**
     * Points every existing OnlineResource at this service. GetFeatureInfo endpoints get the
     * language-aware GFI URL. GetMap, GetStyles and LegendURL links get the language-aware service
     * URL. Everything else, such as the service link and the GetCapabilities endpoints, gets the
     * plain service URL.
     */
    private void handleOnlineResources(Document doc) throws XPathExpressionException {
        NodeList onlineResources = getNodeList(doc,
                isWms130 ? "//wms130:OnlineResource" : "//OnlineResource");
        int size = onlineResources.getLength();
        for (int i = 0; i < size; i++) {
            Element onlineResource = (Element) onlineResources.item(i);
            String onlineResourceUrl;
            // An operation endpoint sits at Operation/DCPType/HTTP/Get/OnlineResource, so four
            // steps up reach the operation element. local-name compares without a prefix, so the
            // same test works in both document forms.
            if (getBoolean(onlineResource, "local-name(../../../../.) = 'GetFeatureInfo'")) {
                onlineResourceUrl = this.langAwareGFIUrl;
            } else if (getBoolean(onlineResource, "local-name(../../../../.) = 'GetMap'")
                    || getBoolean(onlineResource, "local-name(../../../../.) = 'GetStyles'")
                    || getBoolean(onlineResource, "local-name(../.) = 'LegendURL'")) {
                onlineResourceUrl = this.langAwareServiceUrl;
            } else {
                onlineResourceUrl = this.serviceUrl;
            }
            String currentUrl = onlineResource.getAttributeNS(NS_XLINK, "href");
            // do not depend on encoded content of path
            String correctedCurrentUrl = currentUrl.replaceAll("%26", "&");
            // Encoded ampersands are decoded first. The pattern then captures the query part from
            // the first '?' as $1, so only the part before it is swapped. For example,
            // A?request=GetMap becomes the new URL followed by ?request=GetMap. A URL with no '?'
            // becomes just the new URL.
            onlineResource.setAttributeNS(
                    NS_XLINK,
                    "xlink:href",
                    XSLTFunctions.replace(correctedCurrentUrl, "^[^?]+(\\?.*)?$",
                            onlineResourceUrl + "$1"));
        }
    }

    /**
     * Builds the inspire_vs:ExtendedCapabilities block and places it as a sibling just before the
     * top-level Layer. It always runs against the root Capability/Layer, so that Layer must be
     * present.
     */
    private void handleExtendedCapabilities(Document doc) throws XPathExpressionException {
        Node layer = getNode(doc,
                isWms130 ? "wms130:WMS_Capabilities/wms130:Capability/wms130:Layer"
                        : "WMT_MS_Capabilities/Capability/Layer");

        Element extendedCapabilities = createNode(doc, "ExtendedCapabilities", NS_INSPIRE_VS);
        layer.getParentNode().insertBefore(extendedCapabilities, layer);
        String capScenario = idi.getConfigMessage("service.caps.scenario", "");

        // With "scenario1" (any case), only a metadata URL and the languages are written. Any
        // other value, including an unset key, writes the full metadata block. The append order
        // below fixes the child order in the output.
        if (capScenario.equalsIgnoreCase("scenario1")) {
            createMetadataUrlForExtendedCapabilities(doc, extendedCapabilities);
            createLanguagesForExtendedCapabilities(doc, extendedCapabilities);
        } else {
            createResourceLocatorForExtendedCapabilities(doc, extendedCapabilities);
            extendedCapabilities.appendChild(createNode(doc, "ResourceType",
                    NS_INSPIRE_COMMON, "service"));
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
     * Uses the same splitting as handleServiceKeywords. infoMapAccessService is skipped because
     * createMandatoryKeyword already writes it, and empty entries are dropped.
     */
    private void createOtherKeywordForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        String[] keywords = idi.getConfigMessage("service.keywords", "").trim().split("\\s*,\\s*");
        for (String keyword : keywords) {
            if (keyword.length() > 0 && !keyword.equalsIgnoreCase("infoMapAccessService")) {
                Element keywordElem = createNode(doc, "Keyword", NS_INSPIRE_COMMON);
                keywordElem.appendChild(createNode(doc, "KeywordValue", NS_INSPIRE_COMMON, keyword));
                extendedCapabilities.appendChild(keywordElem);
            }
        }
    }

    /**
     * Each non-empty theme key is resolved to its label in the request language. The label is
     * written as an INSPIRE theme keyword whose xsi:type ends in the lowercased language code, for
     * example inspireTheme_eng. Keys are not trimmed, so "a, b" passes " b" with its leading space
     * to the resolver.
     */
    private void createGemetKeywordsForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        String[] gemetKeywords = idi.getConfigMessage("service.gemet.themes", "").split(",");
        for (String gemetKeywordKey : gemetKeywords) {
            if (!gemetKeywordKey.equalsIgnoreCase("") && gemetKeywordKey.length() > 0) {
                Element gemetKeywordElem = createNode(doc, "Keyword", NS_INSPIRE_COMMON);
                gemetKeywordElem.setAttributeNS(NS_SCHEMA_INSTANCE, "xsi:type",
                        "inspire_common:inspireTheme_" + currentRequestLanguage.toLowerCase());

                GemetKeywordResolver gemetKeywordResolver = new GemetKeywordResolver();
                Element originatingVocabulary = (Element) gemetKeywordElem.appendChild(createNode(
                        doc, "OriginatingControlledVocabulary", NS_INSPIRE_COMMON));
                originatingVocabulary.appendChild(
                        createNode(doc, "Title", NS_INSPIRE_COMMON, "GEMET - INSPIRE themes"));
                originatingVocabulary.appendChild(
                        createNode(doc, "DateOfPublication", NS_INSPIRE_COMMON, "2008-06-01"));
                String gemetValue = gemetKeywordResolver.getValue(
                        gemetKeywordKey,
                        LocaleUtil.getLocaleForISOCode(currentRequestLanguage));
                gemetKeywordElem.appendChild(
                        createNode(doc, "KeywordValue", NS_INSPIRE_COMMON, gemetValue));
                extendedCapabilities.appendChild(gemetKeywordElem);
            }
        }
    }

    private void createMandatoryKeyword(Document doc, Element extendedCapabilities) {
        Element mandatoryKeyword = createNode(doc, "MandatoryKeyword", NS_INSPIRE_COMMON);
        mandatoryKeyword.appendChild(createNode(doc, "KeywordValue", NS_INSPIRE_COMMON,
                "infoMapAccessService"));
        extendedCapabilities.appendChild(mandatoryKeyword);
    }

    /**
     * A blank or unset "service.metadatadate" is replaced by a fixed date, preceded by an XML
     * comment that marks the value as generated.
     */
    private void createMetadataDateForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        String metadataDate = idi.getConfigMessage("service.metadatadate", "");
        if (metadataDate.trim().length() == 0) {
            extendedCapabilities.appendChild(doc
                    .createComment("For schema compliance reasons this node has been created automatically."));
            extendedCapabilities.appendChild(createNode(doc, "MetadataDate", NS_INSPIRE_COMMON, "2011-01-01"));
        } else {
            extendedCapabilities.appendChild(createNode(doc, "MetadataDate", NS_INSPIRE_COMMON, metadataDate));
        }
    }

    /**
     * Both the organisation name and the email address are always written. Blank configuration
     * values are replaced by placeholder texts, each preceded by a generated-value comment.
     */
    private void createPointOfContactForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        String metadataContactOrganisation = idi.getConfigMessage("service.metadata_contact_organisation", "");
        String metadataContactMail = idi.getConfigMessage("service.metadata_contact_email", "");
        Node mdPointOfContact = extendedCapabilities.appendChild(createNode(doc,
                "MetadataPointOfContact", NS_INSPIRE_COMMON));
        if (metadataContactOrganisation.trim().length() == 0) {
            mdPointOfContact.appendChild(doc.createComment("For schema compliance reasons this node has been created automatically."));
            mdPointOfContact.appendChild(createNode(doc, "OrganisationName", NS_INSPIRE_COMMON, "put your organization here"));
        } else {
            mdPointOfContact.appendChild(createNode(doc, "OrganisationName", NS_INSPIRE_COMMON, metadataContactOrganisation));
        }
        if (metadataContactMail.trim().length() == 0) {
            mdPointOfContact.appendChild(doc.createComment("For schema compliance reasons this node has been created automatically."));
            mdPointOfContact.appendChild(createNode(doc, "EmailAddress", NS_INSPIRE_COMMON, "you@company.com"));
        } else {
            mdPointOfContact.appendChild(createNode(doc, "EmailAddress", NS_INSPIRE_COMMON, metadataContactMail));
        }
    }

    /**
     * The three service dates are each written only when configured. An individual date gets one
     * TemporalExtent. A begin and end pair gets a second TemporalExtent holding an
     * IntervalOfDates. Setting all three extent keys therefore yields two TemporalExtent elements.
     */
    private void createTemporalReferenceForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        Element temporalReference = (Element) extendedCapabilities.appendChild(createNode(doc,
                "TemporalReference", NS_INSPIRE_COMMON));

        String creationDate = idi.getConfigMessage("service.dateofcreation", null);
        String revisionDate = idi.getConfigMessage("service.dateoflastrevision", null);
        String publicationDate = idi.getConfigMessage("service.dateofpublication", null);

        String beginExtent = idi.getConfigMessage("service.temporalextentbegin", null);
        String endExtent = idi.getConfigMessage("service.temporalextentend", null);

        String individualDate = idi.getConfigMessage("service.temporalextentindividual", null);

        createAndAttachNodeWithValue(doc, temporalReference, "DateOfCreation", creationDate);
        createAndAttachNodeWithValue(doc, temporalReference, "DateOfLastRevision", revisionDate);
        createAndAttachNodeWithValue(doc, temporalReference, "DateOfPublication", publicationDate);
        // Nothing is added when there is no individual date and at least one of begin or end is
        // missing. A begin date without an end date is thus dropped.
        if (!(individualDate != null) && (!(beginExtent != null && endExtent != null))) {
            // do nothing
        } else {
            if (individualDate != null) {
                Element temporalExtent = createNode(doc, "TemporalExtent", NS_INSPIRE_COMMON);
                temporalReference.appendChild(temporalExtent);
                createAndAttachNodeWithValue(doc, temporalExtent, "IndividualDate", individualDate);
            }
            if (beginExtent != null && endExtent != null) {
                Element temporalExtent = createNode(doc, "TemporalExtent", NS_INSPIRE_COMMON);
                temporalReference.appendChild(temporalExtent);
                Element intervalOfDates = createNode(doc, "IntervalOfDates", NS_INSPIRE_COMMON);
                temporalExtent.appendChild(intervalOfDates);
                createAndAttachNodeWithValue(doc, intervalOfDates, "StartingDate", beginExtent);
                createAndAttachNodeWithValue(doc, intervalOfDates, "EndDate", endExtent);
            }
        }
    }

    /**
     * A null value writes no element, so unset configuration keys leave their elements out.
     */
    private void createAndAttachNodeWithValue(Document doc, Element parentNode,
            String nodeName, String value) {
        if (value != null) {
            parentNode.appendChild(createNode(doc, nodeName, NS_INSPIRE_COMMON, value));
        }
    }

    private void createSpatialDataServiceType(Document doc, Element extendedCapabilities) {
        extendedCapabilities.appendChild(createNode(doc, "SpatialDataServiceType",
                NS_INSPIRE_COMMON, "view"));
    }

    /**
     * Writes the default language, each supported language and the current request language as the
     * response language. Every code is lowercased.
     */
    private void createLanguagesForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        Element supportedLanguagesElem = createNode(doc, "SupportedLanguages", NS_INSPIRE_COMMON);
        extendedCapabilities.appendChild(supportedLanguagesElem);
        Element defLang = createNode(doc, "DefaultLanguage", NS_INSPIRE_COMMON);
        defLang.appendChild(createNode(doc, "Language", NS_INSPIRE_COMMON, idi.getDefaultRequestLanguage().toLowerCase()));
        supportedLanguagesElem.appendChild(defLang);
        Set<String> supportedLanguages = idi.getSupportedRequestLanguages();
        for (String language : supportedLanguages) {
            Element langElem = (Element) supportedLanguagesElem.appendChild(createNode(doc, "SupportedLanguage", NS_INSPIRE_COMMON));
            langElem.appendChild(createNode(doc, "Language", NS_INSPIRE_COMMON,
                    language.toLowerCase()));
        }
        Element responseLanguageElem = (Element) extendedCapabilities.appendChild(
                createNode(
                        doc,
                        "ResponseLanguage",
                        NS_INSPIRE_COMMON));
        String responseLanguage = currentRequestLanguage.toLowerCase();
        responseLanguageElem.appendChild(
                createNode(
                        doc,
                        "Language",
                        NS_INSPIRE_COMMON,
                        responseLanguage));
    }

    /**
     * The conformity degree defaults to "conformant". A statement configured as blank leaves out
     * the whole Conformity element. The title, date, URI and document URL come from the regulation
     * texts for the request language.
     */
    private void createConformityForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        String conformityStatement = idi.getConfigMessage("service.conformitystatement", "conformant");

        if (conformityStatement.trim().length() > 0) {

            ConformityEnumeration conformity = idi.getConformityTexts(currentRequestLanguage
                    .toLowerCase());

            String conformityTitle = conformity.getRegulationTitle();
            String conformityMediaUrl = conformity.getResourceLocator();
            String conformityURI = conformity.getRegulationUri();
            String conformityDateOfPublication = conformity.getDateOfPublication();

            Node conformityNode = extendedCapabilities.appendChild(createNode(doc, "Conformity",
                    NS_INSPIRE_COMMON));
            Element specification = (Element) conformityNode.appendChild(createNode(doc,
                    "Specification", NS_INSPIRE_COMMON));
            specification.setAttributeNS(NS_SCHEMA_INSTANCE, "xsi:type",
                    "inspire_common:citationInspireInteroperabilityRegulation_"
                    + currentRequestLanguage.toLowerCase());
            specification.appendChild(createNode(doc, "Title", NS_INSPIRE_COMMON,
                    conformityTitle));
            specification.appendChild(createNode(doc, "DateOfPublication", NS_INSPIRE_COMMON,
                    conformityDateOfPublication));
            specification.appendChild(createNode(doc, "URI", NS_INSPIRE_COMMON, conformityURI));
            Element resourceLocator = (Element) specification.appendChild(createNode(doc,
                    "ResourceLocator", NS_INSPIRE_COMMON));
            resourceLocator
            .appendChild(createNode(doc, "URL", NS_INSPIRE_COMMON, conformityMediaUrl));
            resourceLocator
            .appendChild(createNode(doc, "MediaType", NS_INSPIRE_COMMON, "application/pdf"));
            conformityNode.appendChild(createNode(doc, "Degree", NS_INSPIRE_COMMON,
                    conformityStatement));
        }
    }

    /**
     * Always writes a MetadataUrl, even when "service.metadataurl" is unset. In that case its URL
     * element is empty.
     */
    private void createMetadataUrlForExtendedCapabilities(Document doc,
            Element extendedCapabilities) {
        String metadataUrl = idi.getConfigMessage("service.metadataurl", "");
        Element mdUrl = createNode(doc, "MetadataUrl", NS_INSPIRE_COMMON);
        Element url = createNode(doc, "URL", NS_INSPIRE_COMMON, metadataUrl);
        Element mediaType = createNode(doc, "MediaType", NS_INSPIRE_COMMON,
                "application/vnd.iso.19139+xml");
        // Appending the same element again only moves it to the end of the block, where it already
        // is. The result is one MetadataUrl holding URL and then MediaType.
        extendedCapabilities.appendChild(mdUrl).appendChild(url);
        extendedCapabilities.appendChild(mdUrl).appendChild(mediaType);
    }

    /**
     * The locator URL is the plain service URL. Its media type is the first GetCapabilities Format
     * in the document.
     */
    private void createResourceLocatorForExtendedCapabilities(Document doc, Element extendedCapabilities)
            throws XPathExpressionException {
        Element resourceLocator = createNode(doc, "ResourceLocator",
                NS_INSPIRE_COMMON);
        Element url = createNode(doc, "URL", NS_INSPIRE_COMMON, serviceUrl);
        String value = getNodeValue(doc, isWms130
                ? "wms130:WMS_Capabilities/wms130:Capability/wms130:Request/wms130:GetCapabilities/wms130:Format"
                        : "WMT_MS_Capabilities/Capability/Request/GetCapabilities/Format");
        // XPath string evaluation yields an empty string when no Format matches, and that case
        // falls back to application/vnd.ogc.wms_xml.
        if (value == null || value.length() <= 0) {
            value = "application/vnd.ogc.wms_xml";
        }

        Element mediaType = createNode(doc, "MediaType", NS_INSPIRE_COMMON, value);
        resourceLocator.appendChild(url);
        resourceLocator.appendChild(mediaType);
        extendedCapabilities.appendChild(resourceLocator);
    }

    private void createAndAppendNode(Document wmsCapabilities, Node parentNode, String nodeName) {
        createAndAppendNode(wmsCapabilities, parentNode, nodeName, null);
    }

    /**
     * Appends a new element with an optional text. A null text leaves the element empty.
     */
    private void createAndAppendNode(Document wmsCapabilities, Node parentNode, String nodeName, String textContent) {
        Element newElement = createNodeWithValue(wmsCapabilities, nodeName, textContent);
        parentNode.appendChild(newElement);
    }

    private Element createNode(Document document, String nodeName, String nodeUri) {
        return createNode(document, nodeName, nodeUri, null);
    }

    private Element createNode(Document document, String nodeName) {
        return createNode(document, nodeName, null, null);
    }

    private Element createNodeWithValue(Document document, String nodeName, String textContent) {
        return createNode(document, nodeName, null, textContent);
    }

    /**
     * With a namespace URI, the element is created namespaced and prefixed, for example
     * inspire_common:Keyword. Without one, createElement gives an element with no namespace, even
     * in a 1.3.0 document. Text is set only when it is not null.
     */
    private Element createNode(Document document, String nodeName, String nodeUri,
            String textContent) {
        Element newElement = nodeUri == null ? document.createElement(nodeName) : document
                .createElementNS(nodeUri, createFullQualifiedNodeName(nodeName, nodeUri));
                if (null != textContent) {
                    newElement.setTextContent(textContent);
                }
                return newElement;
    }

    /**
     * The prefix is looked up in the context built by getNamespaceContext. Only the URIs
     * registered there get one of the prefixes defined in it.
     */
    private String createFullQualifiedNodeName(String nodeName, String nodeUri) {
        String prefix = namespaceContext.getPrefix(nodeUri);
        return prefix + ":" + nodeName;
    }

    /**
     * Overrides the text of one service or contact element with its configuration message, keeping
     * the current text when none is set. A missing element is only logged, and no element is
     * created for it.
     */
    private void changeNodeValue(Document document, String configProperty, WMSXpath path)
            throws XPathExpressionException {
        String xPath = isWms130 ? path.getPath130() : path.getPath111();
        Node node = getNode(document, xPath);
        if (null != node) {
            String textToSet = idi.getConfigMessage(configProperty, node.getTextContent());
            node.setTextContent(textToSet);
        } else {
            getLogger().debug("could not find node for property: " + configProperty, new Object[0]);
        }
    }

    /**
     * Returns the first match in document order, or null when nothing matches.
     */
    private Node getNode(Node node, String xPath) throws XPathExpressionException {
        return (Node) createXpathFromString(xPath)
                .evaluate(node, XPathConstants.NODE);
    }

    private NodeList getNodeList(Node node, String xPath) throws XPathExpressionException {
        return (NodeList) createXpathFromString(xPath)
                .evaluate(node, XPathConstants.NODESET);
    }

    /**
     * A node-set expression yields true when at least one node matches. Comparisons and local-name
     * tests are evaluated directly.
     */
    private Boolean getBoolean(Node node, String xPath) throws XPathExpressionException {
        return (Boolean) createXpathFromString(xPath)
                .evaluate(node, XPathConstants.BOOLEAN);
    }

    private String getNodeValue(Node node, String xPath) throws XPathExpressionException {
        return (String) createXpathFromString(xPath).evaluate(node,
                XPathConstants.STRING);
    }

    private Number getNodeNumber(Node node, String xPath) throws XPathExpressionException {
        return (Number) createXpathFromString(xPath).evaluate(node,
                XPathConstants.NUMBER);
    }

    /**
     * Rebuilds the service KeywordList. Existing keywords that are empty or equal to a configured
     * keyword are removed. The comparison is case-sensitive. Configured keywords are then
     * appended, and infoMapAccessService is tagged with vocabulary ISO. That keyword is added even
     * when it is not configured. Finally, GEMET theme labels in the request language are appended.
     */
    private void handleServiceKeywords(Document wmsCapabilities) throws XPathExpressionException {
        // Trimming and splitting on commas with surrounding whitespace turns " a , b,c " into a, b
        // and c. An unset key gives a single empty entry, which the loop below skips.
        String[] viewServiceKeywords = idi.getConfigMessage("service.keywords", "").trim().split("\\s*,\\s*");
        NodeList keywords = getNodeList(wmsCapabilities,
                isWms130 ? "wms130:WMS_Capabilities/wms130:Service/wms130:KeywordList/wms130:Keyword"
                        : "WMT_MS_Capabilities/Service/KeywordList/Keyword");
        int size = keywords.getLength();
        Node keywordList;
        // The list is taken from the first keyword's parent, or looked up directly when the
        // document has no keywords.
        if (size > 0) {
            keywordList = keywords.item(0).getParentNode();
        } else {
            keywordList = getNode(wmsCapabilities, isWms130 ? "wms130:WMS_Capabilities/wms130:Service/wms130:KeywordList"
                    : "WMT_MS_Capabilities/Service/KeywordList");
        }
        for (int i = 0; i < size; i++) {
            Element node = (Element) keywords.item(i);
            if (node.getTextContent().length() == 0) {
                node.getParentNode().removeChild(node);
            } else if (Arrays.asList(viewServiceKeywords).contains(node.getTextContent())) {
                node.getParentNode().removeChild(node);
            }
        }
        // Tracks whether the configured keywords already included infoMapAccessService, so that it
        // is written exactly once.
        boolean isoKeywordHasBeenSet = false;
        for (String viewServiceKeyword : viewServiceKeywords) {
            String keyword = "Keyword";
            if (viewServiceKeyword.length() == 0) {
                continue;
            }
            if (viewServiceKeyword.equals("infoMapAccessService")) {
                createAndAppendNodeWithAttribute(wmsCapabilities, keywordList, keyword,
                        viewServiceKeyword, "vocabulary", "ISO");
                isoKeywordHasBeenSet = true;
            } else {
                createAndAppendNode(wmsCapabilities, keywordList, keyword, viewServiceKeyword);
            }
        }
        if (!isoKeywordHasBeenSet) {
            createAndAppendNodeWithAttribute(wmsCapabilities, keywordList, "Keyword",
                    "infoMapAccessService", "vocabulary", "ISO");
        }
        String[] gemetKeywords = idi.getConfigMessage("service.gemet.themes", "").split(",");
        for (String gemetKeywordKey : gemetKeywords) {
            if (!gemetKeywordKey.equalsIgnoreCase("") && gemetKeywordKey.length() > 0) {
                String keyword = "Keyword";
                GemetKeywordResolver gemetKeywordResolver = new GemetKeywordResolver();
                String gemetKeyword = gemetKeywordResolver.getValue(gemetKeywordKey,
                        LocaleUtil.getLocaleForISOCode(currentRequestLanguage));
                createAndAppendNodeWithAttribute(wmsCapabilities, keywordList, keyword, gemetKeyword, "vocabulary",
                        "GEMET - INSPIRE themes");
            }
        }
    }

    /**
     * Appends a keyword with a vocabulary-style attribute. The element is created without a
     * namespace.
     */
    private void createAndAppendNodeWithAttribute(Document wmsCapabilities, Node keywordList,
            String nodeName, String keyword, String attributeKey, String attributeValue) {
        Element newElement = createNodeWithValue(wmsCapabilities, nodeName, keyword);
        newElement.setAttribute(attributeKey, attributeValue);
        keywordList.appendChild(newElement);
    }

    /**
     * Builds a new factory and compiles the expression on each call. The namespaceContext field
     * must already be set, otherwise the wms130 prefixes in the paths cannot be resolved.
     */
    private XPathExpression createXpathFromString(String xPath)
            throws XPathExpressionException {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();
        xpath.setNamespaceContext(namespaceContext);
        return xpath.compile(xPath);
    }

    /**
     * A configured custom legend graphic for this style and language takes priority. If there is
     * none, or its URL cannot be built, a GetLegendGraphic request on the given endpoint is used.
     */
    protected String createLegendUrl(String styleName, InspireLayer inspireLayer, String layerName, String language, String serviceEndpoint) {
        String legendUrl = null;
        if (inspireLayer.hasCustomLegendGraphicFor(styleName, language)) {
            legendUrl = createCustomLegendGraphicUrl(layerName, styleName, language);
        }
        if (legendUrl == null) {
            legendUrl = createGetLegendGraphicUrl(layerName, styleName, serviceEndpoint);
        }
        return legendUrl;
    }

    /**
     * The legend is identified by layer, language, style, virtual output directory and the server
     * object's configuration and type names. An IOException is logged and returns null, which
     * makes createLegendUrl fall back to GetLegendGraphic.
     */
    private String createCustomLegendGraphicUrl(String layerName,
            String styleName, String currentRequestLanguage) {
        IServerObject serverObject = (IServerObject) getSOEProcessContext().getServerObject();
        CustomLegendGraphic customLegendGraphic = null;
        try {
            customLegendGraphic = new CustomLegendGraphic(layerName,
                    currentRequestLanguage, styleName, getVirtualOutputDirectory(),
                    serverObject.getConfigurationName(), serverObject.getTypeName());
            return customLegendGraphic.getUrlStylePath();
        } catch (IOException e) {
            getLogger().warn("IOException while creating custom legend graphic: {0}", new Object[] { e.getMessage() });
            return null;
        }
    }

    /**
     * Builds endpoint?request=GetLegendGraphic&version=1.3.0&format=image/png with the URL-encoded
     * layer and style appended. The version is 1.3.0 for both document forms.
     */
    private String createGetLegendGraphicUrl(String layerName, String styleNameLink, String langAwareServiceUrl) {
        return langAwareServiceUrl + "?request=GetLegendGraphic"
        + "&version=1.3.0" + "&format=image/png" + "&layer="
        + XSLTFunctions.urlEncode(layerName) + "&style="
        + XSLTFunctions.urlEncode(styleNameLink);
    }

    String getVirtualOutputDirectory() {
        return getSOEProcessContext().getVirtualOutputDirectory();
    }

    /**
     * Binds the prefixes that the XPath paths and createFullQualifiedNodeName use. wms130 maps to
     * the WMS namespace, so wms130:Layer matches namespaced 1.3.0 Layer elements.
     */
    private NamespaceContext getNamespaceContext() {
        SimpleNamespaceContext ctx = new SimpleNamespaceContext();
        ctx.add("gmd", NS_GMD);
        ctx.add("gco", NS_GCO);
        ctx.add("xlink", NS_XLINK);
        ctx.add("wms130", NS_WMS);
        ctx.add("inspire_vs", NS_INSPIRE_VS);
        ctx.add("inspire_common", NS_INSPIRE_COMMON);
        ctx.add("gml", "http://www.opengis.net/gml");
        ctx.add("ows", "http://www.opengis.net/ows/1.1");
        ctx.add("ogc", "http://www.opengis.net/ogc");
        return ctx;
    }

    /**
     * Holds one element's path for the 1.3.0 form and for the WMT_MS_Capabilities form. It can
     * also carry an optional default text.
     */
    private static class WMSXpath {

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
