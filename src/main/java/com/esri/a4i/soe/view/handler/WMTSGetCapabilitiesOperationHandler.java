/*
 * Builds the WMTS GetCapabilities XML for an INSPIRE view service and answers other WMTS paths
 * with an empty HTML body. execute picks the path: the "service" operation is validated and then
 * answered with capabilities, any path outside the bare WMTS resource pattern is also answered
 * with capabilities, and the rest get an empty reply. Capabilities come either from a custom XML
 * file kept per service and language in an output directory, or from a bundled template that is
 * filled section by section: service identification, provider, operations metadata with INSPIRE
 * extended capabilities, contents, and service metadata URL. createGetCapabilitiesResponse sets
 * the shared state (domain information, request language, online resource, namespace context) that
 * every fill method reads, so it must run before them.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.CRSCode;
import com.esri.a4i.soe.common.CRSUtil;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.view.ViewServiceOperation;
import com.esri.arcgis.carto.ILODInfo;
import com.esri.arcgis.carto.ILODInfos;
import com.esri.arcgis.carto.ITileCacheInfo;
import com.esri.arcgis.carto.ITiledMapServer2;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObjectHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The business logic for the GetCapabilities operation of the INSPIRE View
 * service for the ESRI implementation of OGC WMTS.
 *
 */
public class WMTSGetCapabilitiesOperationHandler extends DOMOperationHandler {

    /**
     * Case-insensitive pattern for the bare WMTS resource: "WMTS", then an optional three-letter
     * segment, then an optional version segment, such as "wmts", "WMTS/eng" or "WMTS/eng/1.0.0".
     * String.matches needs the whole path to match, so a longer path such as
     * "WMTS/1.0.0/WMTSCapabilities.xml" fails the match and is served as capabilities.
     */
    private static final String NON_CAPABILITIES_WMTS_RESOURCE = "(?i:WMTS(/[a-z]{3})?(/1.0.0)?)";
    /**
     * The path to the template to be used for creating the XML response.
     */
    static final String WMTS_GETCAPABILITIES_TEMPLATE_PATH = "/templates/wmts-getcapabilities-response.xml";

    /**
     * Online resource URL of the extension, set in createGetCapabilitiesResponse before any
     * section is filled. The endpoint links below are made by string replacement on it, so it is
     * expected to contain "InspireView/service" (or "exts/InspireView/service"); if that text is
     * absent, the replace calls leave it unchanged.
     */
    private String onlineResource;

    @Override
    public void execute(ViewServiceOperation operation,
            SOERequestContext requestContext, SOEProcessContext soeProcessContext) throws Exception {

        // Only the KVP-style request, whose REST operation is "service", is validated; REST paths
        // reach capabilities without validation.
        if (serviceOperationIsRequested(requestContext)) {
            validate(requestContext);
            handleCapabilitiesResource(requestContext);
        } else if (isCapabilitiesSubResource(requestContext)) {
            // For example, the path "WMTS/1.0.0/WMTSCapabilities.xml" does not match the bare
            // resource pattern and lands here.
            handleCapabilitiesResource(requestContext);
        } else {
            // For example, "WMTS/1.0.0" matches the pattern and gets a zero-length HTML response.
            handleOtherWMTSResource(requestContext);
        }
    }

    private void validate(SOERequestContext requestContext) {
        // A new validator is created for each call, so it keeps no state between requests.
        WMTSRequestValidator requestValidator = new WMTSRequestValidator();
        requestValidator.validateCapabilitiesRequest(requestContext);
    }

    private boolean serviceOperationIsRequested(SOERequestContext requestContext) {
        String restOperationName = requestContext.getRestOperation();
        // The operation name is compared without regard to case, so "Service" and "SERVICE" also
        // select this path.
        return isEqual(restOperationName, "service");
    }

    private boolean isEqual(String actualValue, String expectedValue) {
        // The literal is the receiver, so a null actual value yields false from equalsIgnoreCase
        // instead of a NullPointerException.
        return expectedValue.equalsIgnoreCase(actualValue);
    }

    private boolean isCapabilitiesSubResource(SOERequestContext requestContext) {
        String requestPathInfo = requestContext.getRequestPathInfo();

        // The path info must be non-null here, because matches is called on it directly.
        boolean matchesNonCapabilitiesResource = requestPathInfo.matches(NON_CAPABILITIES_WMTS_RESOURCE);

        return !matchesNonCapabilitiesResource;
    }

    private void handleCapabilitiesResource(SOERequestContext requestContext)
            throws XPathExpressionException, IOException {

        // The XML content type is set on the context before the body, and both are carried by the
        // same request context.
        setContentTypeHeader(requestContext, "text/xml");
        createCapabilitiesAndWriteToOutputStream(requestContext);
    }

    private void setContentTypeHeader(SOERequestContext requestContext, String contentType) {
        requestContext.setResponseHeaders(ResponseUtil
                .createResponseHeaders("Content-Type", contentType));
    }

    private void createCapabilitiesAndWriteToOutputStream(SOERequestContext requestContext)
            throws XPathExpressionException, IOException {

        // The whole document is built and serialized into memory first, then stored as the
        // response body in one piece.
        requestContext.setResponse(createGetCapabilitiesResponse());
    }

    private void handleOtherWMTSResource(SOERequestContext requestContext) {

        setContentTypeHeader(requestContext, "text/html");
        // A zero-length body with an HTML content type is the reply for any WMTS resource that is
        // not a capabilities document.
        requestContext.setResponse(new byte[0]);
    }

    /**
     * Creates only the final path segment with mkdir and returns the File whether it was just
     * created or already existed; each branch only logs at info level.
     */
    private File getOrCreatePhysicalViewServiceCapabilitiesDirectory(String dirName) {

        File directory = new File(dirName);

        if (!directory.exists()) {
            if (getLogger().isInfoEnabled()) {
                getLogger().info(
                        "create dir {0}",
                        new Object[]{dirName});
            }

            directory.mkdir();
        } else {
            if (getLogger().isInfoEnabled()) {
                getLogger().info(
                        "dir already exists {0}",
                        new Object[]{dirName});
            }
        }
        return directory;
    }

    private String constructPhysicalViewServiceCapabilitiesDirectoryName()
            throws IOException {
        // Concatenates the physical output directory, the configuration name with "/" turned into
        // "_", the type name and "inspireview", joined by underscores. For example, directory
        // "/out/", configuration "folder/Map" and type "MapServer" give
        // "/out/folder_Map_MapServer_inspireview". No separator is added after the output
        // directory, so it must already end with one for the result to sit inside it.
        return getSOEProcessContext().getPhysicalOutputDirectory()
                + getSOEProcessContext().getServerObjectHelper()
                .getServerObject().getConfigurationName()
                .replace("/", "_")
                + "_"
                + getSOEProcessContext().getServerObjectHelper()
                .getServerObject().getTypeName()
                + "_"
                + "inspireview";
    }

    private String constructCustomGetCapabilitiesFilename(String version, String language) {
        // Strips the dots from the version and upper-cases the language, so version "1.0.0" and
        // language "eng" give "WMTSGetCapabilities100_ENG_custom.xml".
        return new StringBuilder().append("WMTSGetCapabilities").append(version.replace(".", ""))
                .append("_").append(language.toUpperCase())
                .append("_custom").append(".xml").toString();
    }

    private byte[] createGetCapabilitiesResponse()
            throws IOException, XPathExpressionException {

        //initialize the fields of this instance that will be needed in subsequent 'handle'
        //operations
        idi = getInspireDomainInformation();
        // The request language chooses the custom file name below and is later used to localize
        // the legend URL.
        currentRequestLanguage = idi.getCurrentRequestLanguage();
        onlineResource = getOnlineResource();
        namespaceContext = getNamespaceContext();

        // The directory is made on every capabilities request, even when the bundled template path
        // is taken.
        String physicalOutputDirectoryName = constructPhysicalViewServiceCapabilitiesDirectoryName();
        File directory = getOrCreatePhysicalViewServiceCapabilitiesDirectory(physicalOutputDirectoryName);

        //if custom capabilities document exists, just return the contents of that

        String customFileName = constructCustomGetCapabilitiesFilename("1.0.0", currentRequestLanguage);

        // The custom document is looked up only for version 1.0.0 and the current request
        // language, so each language has its own optional override.
        File capDocCustom = new File(directory, customFileName);
        boolean customCapabilitiesExist = capDocCustom.exists();

        // A custom document replaces the whole generated response; it is parsed and then
        // serialized again with the same settings used for the template path.
        if (customCapabilitiesExist) {
            InputStream template = new FileInputStream(capDocCustom);
            try {
                Document capabilities = XMLUtil.parse(template);
                return XMLUtil.serializeToBytes(capabilities, true, null);
            } finally {
                // Closed in finally so the file handle is released even when parsing or
                // serializing fails.
                template.close();
            }
        }

        // The template is loaded from the classpath and filled in place by the section handlers
        // below.
        InputStream template = getClass().getResourceAsStream(WMTS_GETCAPABILITIES_TEMPLATE_PATH);
        Document capabilities = XMLUtil.parse(template);

        // The sections are filled in document order; contents comes after operations metadata
        // because both read the online resource, and the tile matrix sets are appended to Contents
        // after the template's Layer.
        handleServiceIdentification(capabilities);
        handleServiceProviderSection(capabilities);
        handleOperationsMetadataSection(capabilities);
        handleContentsSection(capabilities);
        handleServiceMetadataURLSection(capabilities);

        return XMLUtil.serializeToBytes(capabilities, true, null);
    }

    private void handleServiceIdentification(Document capabilities)
            throws XPathExpressionException {

        // The XPath searches the whole document, and the "ows" prefix is resolved through the
        // namespace context set at the start of createGetCapabilitiesResponse.
        Node serviceIdentification = getNode(capabilities, "//ows:ServiceIdentification");

        setTitle(serviceIdentification);
        setAbstract(serviceIdentification);
        handleServiceKeywords(capabilities, serviceIdentification);
        setFees(serviceIdentification);
        setAccessConstraints(serviceIdentification);
    }

    private void setTitle(Node serviceIdentification)
            throws XPathExpressionException {

        // Passing null prefix and suffix adds nothing, so this call behaves like the
        // three-argument overload.
        setNodeValue(serviceIdentification, "ows:Title", "service.title", null, null);
    }

    private void setAbstract(Node serviceIdentification)
            throws XPathExpressionException {

        setNodeValue(serviceIdentification, "ows:Abstract", "service.abstract");
    }

    private void handleServiceKeywords(Document capabilities, Node serviceIdentification)
            throws XPathExpressionException {

        // The null check skips keyword handling when the template has no ServiceIdentification
        // node.
        if (serviceIdentification != null) {
            Node keywords = getNode(serviceIdentification, "ows:Keywords");
            // An absent key yields "" and split gives one empty string, which writeKeywordNodes
            // skips, so no Keyword nodes are added.
            String[] serviceKeywords = idi.getConfigMessage("service.keywords", "").split(",");
            writeKeywordNodes(capabilities, keywords, serviceKeywords);
        }
    }

    private void setFees(Node serviceIdentification)
            throws XPathExpressionException {

        setNodeValue(serviceIdentification, "ows:Fees", "service.fees");
    }

    private void setAccessConstraints(Node serviceIdentification)
            throws XPathExpressionException {

        setNodeValue(serviceIdentification, "ows:AccessConstraints", "service.accessConstraints");
    }

    private void setNodeValue(Node parent, String xpath, String configMessageKey)
            throws XPathExpressionException {

        setNodeValue(parent, xpath, configMessageKey, null, null);
    }

    private void setNodeValue(Node parent, String xpath, String configMessageKey, String prefix,
            String suffix)
            throws XPathExpressionException {

        // The target is found relative to the given parent; a missing config value becomes "", so
        // the template's text is cleared rather than kept.
        Node title = getNode(parent, xpath);
        String titleFromConfig = idi.getConfigMessage(configMessageKey, "");

        // Prefix and suffix are wrapped around the config value, so prefix "A " and value "B" give
        // "A B".
        if (prefix != null) {
            titleFromConfig = prefix + titleFromConfig;
        }

        if (suffix != null) {
            titleFromConfig = titleFromConfig + suffix;
        }

        // setTextContent replaces all existing children of the element with one text node.
        title.setTextContent(titleFromConfig);
    }

    private void handleServiceProviderSection(Document capabilities)
            throws XPathExpressionException {

        Node serviceProvider = getNode(capabilities, "//ows:ServiceProvider");

        setProviderName(serviceProvider);
        handleServiceContact(serviceProvider);
    }

    private void setProviderName(Node serviceProvider)
            throws XPathExpressionException {

        // The provider name is taken from the primary contact's organization setting.
        setNodeValue(serviceProvider, "ows:ProviderName", "contact.primaryContactPersonOrganization");
    }

    private void handleServiceContact(Node serviceProvider)
            throws XPathExpressionException {

        Node serviceContact = getNode(serviceProvider, "ows:ServiceContact");

        setIndividualName(serviceContact);
        setPositionName(serviceContact);
        handleContactInfo(serviceContact);
    }

    private void setIndividualName(Node serviceContact)
            throws XPathExpressionException {

        setNodeValue(serviceContact, "ows:IndividualName", "contact.primaryContactPersonName");
    }

    private void setPositionName(Node serviceContact)
            throws XPathExpressionException {

        setNodeValue(serviceContact, "ows:PositionName", "contact.primaryContactPersonPosition");
    }

    private void handleContactInfo(Node serviceContact)
            throws XPathExpressionException {

        Node contactInfo = getNode(serviceContact, "ows:ContactInfo");

        handlePhone(contactInfo);
        handleAddress(contactInfo);
    }

    private void handlePhone(Node contactInfo)
            throws XPathExpressionException {

        Node phone = getNode(contactInfo, "ows:Phone");

        setVoice(phone);
        setFacsimile(phone);
    }

    private void setVoice(Node phone)
            throws XPathExpressionException {

        setNodeValue(phone, "ows:Voice", "contact.primaryContactVoiceTelephone");
    }

    private void setFacsimile(Node phone)
            throws XPathExpressionException {

        setNodeValue(phone, "ows:Facsimile", "contact.primaryContactFacsimileTelephone");
    }

    private void handleAddress(Node contactInfo)
            throws XPathExpressionException {

        Node address = getNode(contactInfo, "ows:Address");

        setDeliveryPoint(address);
        setCity(address);
        setPostalCode(address);
        setCountry(address);
        setEmail(address);
    }

    private void setDeliveryPoint(Node address)
            throws XPathExpressionException {

        setNodeValue(address, "ows:DeliveryPoint", "contact.primaryContactAddressStreet");
    }

    private void setCity(Node address)
            throws XPathExpressionException {

        setNodeValue(address, "ows:City", "contact.primaryContactAddressCity");
    }

    private void setPostalCode(Node address)
            throws XPathExpressionException {

        setNodeValue(address, "ows:PostalCode", "contact.primaryContactAddressPostCode");
    }

    private void setCountry(Node address)
            throws XPathExpressionException {

        setNodeValue(address, "ows:Country", "contact.primaryContactAddressCountry");
    }

    private void setEmail(Node address)
            throws XPathExpressionException {

        setNodeValue(address, "ows:ElectronicMailAddress", "contact.primaryContactElectronicMailAddress");
    }

    private void handleOperationsMetadataSection(Document capabilities)
            throws XPathExpressionException {

        // The template's GetCapabilities operation must list two Get encodings in this order:
        // index 0 is RESTful and index 1 is KVP.
        NodeList getCapabilitiesEncodings = getNodeList(capabilities, "//ows:OperationsMetadata/ows:Operation[@name='GetCapabilities']/ows:DCP/ows:HTTP/ows:Get");

        Element restFulGetCapabilitiesEncoding = (Element) getCapabilitiesEncodings.item(0);
        // ".../MapServer/exts/InspireView/service" becomes
        // ".../MapServer/exts/InspireView/WMTS/1.0.0/WMTSCapabilities.xml".
        String restFulGetCapabilitiesOnlineResource = onlineResource.replace("InspireView/service",
                "InspireView/WMTS/1.0.0/WMTSCapabilities.xml");
        restFulGetCapabilitiesEncoding.setAttribute("xlink:href", restFulGetCapabilitiesOnlineResource);

        Element kvpGetCapabilitiesEncoding = (Element) getCapabilitiesEncodings.item(1);
        // The same base becomes ".../MapServer/exts/InspireView/WMTS/service?", the KVP endpoint
        // ready for query parameters.
        String kvpGetCapabilitiesOnlineResource = onlineResource.replace("InspireView/service",
                "InspireView/WMTS/service?");
        kvpGetCapabilitiesEncoding.setAttribute("xlink:href", kvpGetCapabilitiesOnlineResource);

        NodeList getTileEncodings = getNodeList(capabilities, "//ows:OperationsMetadata/ows:Operation[@name='GetTile']/ows:DCP/ows:HTTP/ows:Get");

        Element restFulGetTileEncoding = (Element) getTileEncodings.item(0);
        // GetTile replaces the longer "exts/InspireView/service" text, so tiles point to the map
        // server's own WMTS path: ".../MapServer/exts/InspireView/service" becomes
        // ".../MapServer/WMTS/tile/1.0.0/".
        String restFulGetTileOnlineResource = onlineResource.replace("exts/InspireView/service",
                "WMTS/tile/1.0.0/");
        restFulGetTileEncoding.setAttribute("xlink:href", restFulGetTileOnlineResource);

        Element kvpGetTileEncoding = (Element) getTileEncodings.item(1);
        // The KVP GetTile link becomes ".../MapServer/WMTS?", again bypassing the extension.
        String kvpGetTileOnlineResource = onlineResource.replace("exts/InspireView/service",
                "WMTS?");
        kvpGetTileEncoding.setAttribute("xlink:href", kvpGetTileOnlineResource);

        // Extended capabilities are appended after the operations have been set, so they become
        // the last child of OperationsMetadata.
        handleExtendedCapabilities(capabilities);
    }


    /**
     * Builds an OWS 1.1 ExtendedCapabilities wrapper around an INSPIRE view service
     * ExtendedCapabilities element and fills the inner element according to the configured
     * scenario.
     */
    private void handleExtendedCapabilities(Document capabilities) throws XPathExpressionException {

        String owsExtendedCapabilities = createFullQualifiedNodeName(
                "ExtendedCapabilities",
                "http://www.opengis.net/ows/1.1");
        Element owsExtendedCapabilitiesNd = createNode(capabilities, owsExtendedCapabilities);


        String qualifiedNameExtendedCapabilities = createFullQualifiedNodeName(
                "ExtendedCapabilities",
                "http://inspire.ec.europa.eu/schemas/inspire_vs/1.0");

        Element extendedCapabilities = createNode(capabilities, qualifiedNameExtendedCapabilities);
        owsExtendedCapabilitiesNd.appendChild(extendedCapabilities);
        Node operationMetadata = getNode(capabilities, "//ows:OperationsMetadata");

        // The wrapper is attached before its content is filled; later appends to the inner element
        // still show in the document because DOM nodes are live references.
        operationMetadata.appendChild(owsExtendedCapabilitiesNd);
        String capScenario = idi.getConfigMessage("scenario", "");
        // "scenario1" is matched without regard to case and emits only the metadata URL and then
        // languages. Any other value, including the "" returned for a missing key, emits the full
        // embedded metadata, with languages and the metadata URL last.
        if (capScenario.equalsIgnoreCase("scenario1")) {

            createMetadataUrlForExtendedCapabilities(capabilities, extendedCapabilities);
            createLanguagesForExtendedCapabilities(capabilities, extendedCapabilities);
        } else {
            createResourceLocatorForExtendedCapabilities(capabilities, extendedCapabilities);
            // The resource type is the literal "service" in the INSPIRE common namespace.
            extendedCapabilities.appendChild(
                    createNode(capabilities, "ResourceType",
                            "http://inspire.ec.europa.eu/schemas/common/1.0", "service"));


            createTemporalReferenceForExtendedCapabilities(capabilities, extendedCapabilities);
            createConformityForExtendedCapabilities(capabilities, extendedCapabilities);

            createPointOfContactForExtendedCapabilities(capabilities, extendedCapabilities);
            createMetadataDateForExtendedCapabilities(capabilities, extendedCapabilities);
            createSpatialDataServiceType(capabilities, extendedCapabilities);
            createMandatoryKeyword(capabilities, extendedCapabilities);
            createGemetKeywordsForExtendedCapabilities(capabilities, extendedCapabilities);
            createOtherKeywordForExtendedCapabilities(capabilities, extendedCapabilities);

            createLanguagesForExtendedCapabilities(capabilities, extendedCapabilities);
            createMetadataUrlForExtendedCapabilities(capabilities, extendedCapabilities);
        }
    }

    /**
     * Adds a ResourceLocator holding the RESTful capabilities URL, built by the same replacement
     * as in the operations metadata, and a media type.
     */
    private void createResourceLocatorForExtendedCapabilities(Document doc, Element extendedCapabilities)
            throws XPathExpressionException {

        Element resourceLocator = createNode(doc, "ResourceLocator",
                "http://inspire.ec.europa.eu/schemas/common/1.0");

        String restFulGetCapabilitiesOnlineResource = onlineResource.replace("InspireView/service",
                "InspireView/WMTS/1.0.0/WMTSCapabilities.xml");
        Element url = createNode(doc, "URL",
                "http://inspire.ec.europa.eu/schemas/common/1.0",
                restFulGetCapabilitiesOnlineResource);

        String value = "";
        if (value == null || value.length() <= 0) {
            value = "application/vnd.ogc.wms_xml";
        }
        Element mediaType = createNode(doc, "MediaType",
                "http://inspire.ec.europa.eu/schemas/common/1.0",
                value);

        // The URL is appended before MediaType so the children appear in that order.
        resourceLocator.appendChild(url);
        resourceLocator.appendChild(mediaType);
        extendedCapabilities.appendChild(resourceLocator);
    }

    private void handleContentsSection(Document capabilities)
            throws XPathExpressionException, AutomationException, IOException {

        // The configuration name serves as the default layer identifier and becomes part of the
        // tile resource URL.
        String configurationName = getSOEProcessContext().getServerObjectHelper()
                .getServerObject().getConfigurationName();

        // The layer is filled first, the tile matrix sets are then appended to Contents, and the
        // resource URL template is rewritten last.
        handleLayerSection(capabilities, configurationName);
        handleNativeTileMatrixSet(capabilities);

        handleResourceURLSection(capabilities, configurationName);
    }

    private void handleLayerSection(Document capabilities, String configurationName)
            throws XPathExpressionException, IOException {

        // The content layer is the second layer in iteration order and the bounding-box layer is
        // the first, so at least two INSPIRE layers are required; with fewer, Iterator.next throws
        // NoSuchElementException.
        InspireLayer inspireLayer = getContentLayer();
        InspireLayer fullServiceExtentLayer = getBboxLayer();
        Node layer = getNode(capabilities, "//wmts:Layer");

        setLayerTitle(layer, inspireLayer);
        setLayerAbstract(layer, inspireLayer);
        handleLayerKeywords(capabilities, layer, inspireLayer);
        setLayerIdentifier(layer, inspireLayer, configurationName);
        // Both bounding boxes come from the first layer, which holds the full service extent,
        // while the texts come from the content layer.
        handleBoundingBox(layer, fullServiceExtentLayer);
        handleWGS84BoundingBox(layer, fullServiceExtentLayer);
        setLayerMetadataUrl(layer, inspireLayer);
        handleStyleAndLegendSection(layer);
    }

    private void setLayerMetadataUrl(Node layer, InspireLayer inspireLayer)
            throws XPathExpressionException {
        Node metadata = getNode(layer, "ows:Metadata");
        // The href comes from the key "layer.<name>.metadataUrl" and defaults to "".
        updateNodeAttributeValueByConfig(inspireLayer, metadata, "http://www.w3.org/1999/xlink",
                "xlink:href",
                "metadataUrl", "");
    }

    private void updateNodeAttributeValueByConfig(
            InspireLayer currentLayer,
            Node node,
            String attributeNS,
            String attributeName,
            String postfix,
            String defaultValue) {
        // A null node is skipped silently; otherwise the attribute is set in the XLink namespace
        // with the qualified name as given.
        if (node != null) {
            String layerMsgKey = createLayerMsgKey(currentLayer, postfix);
            String value = idi.getConfigMessage(layerMsgKey, defaultValue);
            ((Element) node).setAttributeNS(attributeNS, attributeName, value);
        }
    }

    private InspireLayer getBboxLayer() {
        Iterator<InspireLayer> layerIterator = idi.getInspireLayers().iterator();
        // Returns the first element of getInspireLayers in its iteration order.
        return layerIterator.next();
    }

    private InspireLayer getContentLayer() {
        Iterator<InspireLayer> layerIterator = idi.getInspireLayers().iterator();
        // The first layer is skipped so the second one is returned.
        layerIterator.next();
        return layerIterator.next();
    }

    private void setLayerTitle(Node layer, InspireLayer inspireLayer)
            throws XPathExpressionException {

        Node title = getNode(layer, "ows:Title");

        // The title key is "layer.<name>.title", and the layer's INSPIRE name is used when that
        // key is missing.
        updateNodeValueByConfig(inspireLayer, title, "title",
                inspireLayer.getInspireName());
    }

    private void setLayerAbstract(Node layer, InspireLayer inspireLayer)
            throws XPathExpressionException {

        Node abstr = getNode(layer, "ows:Abstract");

        // The abstract defaults to "", so a missing key clears the template's text.
        updateNodeValueByConfig(inspireLayer, abstr, "abstract", "");
    }

    private void handleLayerKeywords(Document capabilities, Node layer, InspireLayer inspireLayer)
            throws XPathExpressionException {

        if (layer != null) {
            Node keywords = getNode(layer, "ows:Keywords");

            // A null default tells a missing key apart from an empty value; an empty value still
            // takes this branch and yields no keywords instead of falling back.
            String commaSeparatedKeywords = idi.getConfigMessage(
                    new StringBuilder().append("layer.").append(inspireLayer.getInspireName()).append(".").append("keywords").toString(), null);

            if (commaSeparatedKeywords != null) {
                String[] keywordList = commaSeparatedKeywords.split(",");
                writeKeywordNodes(capabilities, keywords, keywordList);
            } else {
                // Without configured keywords, the comma-separated keywords stored in the layer's
                // INSPIRE info are used; if that info or its keyword string is null, nothing is
                // added.
                generateKeywordsFromInspireInfo(capabilities, inspireLayer, keywords);
            }
        }
    }

    private void writeKeywordNodes(Document doc, Node keywordsNode, String[] keywords) {
        for (String keyword : keywords) {
            // Each entry is trimmed and blank entries are dropped, so " a, ,b " produces the
            // keywords "a" and "b".
            if (keyword.trim().length() > 0) {
                keywordsNode.appendChild(
                        createNodeWithValue(doc, "ows:Keyword", keyword.trim()));
            }
        }
    }

    private void generateKeywordsFromInspireInfo(Document capabilities, InspireLayer inspireLayer, Node keywords) {
        LayerInfoRow inspireInfo = inspireLayer.getInspireInfo();
        if (inspireInfo != null) {
            String inspireKeywords = inspireInfo.getKeywords();
            if (inspireKeywords != null) {
                String[] keywordList = inspireKeywords.split(",");
                writeKeywordNodes(capabilities, keywords, keywordList);
            }
        }
    }

    private void handleBoundingBox(Node layer, InspireLayer inspireLayer)
            throws XPathExpressionException, IOException {

        Element boundingBox = (Element) getNode(layer, "ows:BoundingBox");
        // The crs attribute is the URN of the extent's own spatial reference, with 3857 reported
        // as 102100.
        boundingBox.setAttribute("crs", getWmtsSpatialReference(inspireLayer.getExtent().getSpatialReference()));

        // 3857 is mapped to 102100 before the axis check, matching the code that
        // getWmtsSpatialReference reports.
        int epsgCode = inspireLayer.getExtent().getSpatialReference().getFactoryCode();
        if (epsgCode == 3857) {
            epsgCode = 102100;
        }
        CRSCode lCRSCode = CRSCode.create(Integer.toString(epsgCode));
        // When the CRS uses WMS 1.3.0 axis order, the corners are written with the two coordinates
        // swapped.
        boolean swapAxis = CRSUtil.isWMS130AxisSwapCRSCode(lCRSCode);

        // A null target CRS means the corners use the layer's native extent.
        setLowerCorner(boundingBox, inspireLayer, null, swapAxis);
        setUpperCorner(boundingBox, inspireLayer, null, swapAxis);
    }

    private void handleWGS84BoundingBox(Node layer, InspireLayer inspireLayer)
            throws XPathExpressionException, IOException {

        Node wgs84BoundingBox = getNode(layer, "ows:WGS84BoundingBox");
        // The WGS84 box is always taken from the extent projected to EPSG:4326 and written without
        // swapping, so longitude comes first.
        setLowerCorner(wgs84BoundingBox, inspireLayer, "EPSG:4326", false);
        setUpperCorner(wgs84BoundingBox, inspireLayer, "EPSG:4326", false);
    }

    private void setLowerCorner(Node wgs84BoundingBox, InspireLayer inspireLayer,
            String targetEpsgSytem, boolean swapAxis) throws IOException, XPathExpressionException {

        Node element = getNode(wgs84BoundingBox, "ows:LowerCorner");
        // The envelope is fetched separately for each corner, so the lower and upper corners use
        // two calls to the extent source.
        IEnvelope envelope = getEnvelopeForBoundingBox(inspireLayer, targetEpsgSytem);
        IPoint point = envelope.getLowerLeft();
        pointToString(element, point, swapAxis);
    }

    private void setUpperCorner(Node wgs84BoundingBox, InspireLayer inspireLayer,
            String targetEpsgSytem, boolean swapAxis) throws XPathExpressionException, IOException {

        Node element = getNode(wgs84BoundingBox, "ows:UpperCorner");
        IEnvelope envelope = getEnvelopeForBoundingBox(inspireLayer, targetEpsgSytem);
        IPoint point = envelope.getUpperRight();
        pointToString(element, point, swapAxis);
    }

    private void pointToString(Node element, IPoint point, boolean swapAxis) throws IOException {
        // With swapping, the point (10, 50) is written "50.0 10.0"; without it, "10.0 50.0", using
        // String.valueOf formatting for doubles.
        double x = swapAxis ? point.getY() : point.getX();
        double y = swapAxis ? point.getX() : point.getY();
        String coordinateString = String.valueOf(x) + " " + String.valueOf(y);
        element.setTextContent(coordinateString);
    }

    private IEnvelope getEnvelopeForBoundingBox(InspireLayer inspireLayer, String targetEpsgSytem) {

        IEnvelope envelope;
        // A target CRS string selects the layer's extent reprojected to it; null selects the
        // stored extent.
        if (null != targetEpsgSytem) {
            envelope = inspireLayer.getExtentForCRSString(targetEpsgSytem);
        } else {
            envelope = inspireLayer.getExtent();
        }
        return envelope;
    }

    private void updateNodeValueByConfig(
            InspireLayer currentLayer,
            Node node,
            String postfix,
            String defaultValue) {
        // A null node is skipped silently; otherwise the config value, or the default, replaces
        // the node's text.
        if (node != null) {
            String layerMsgKey = createLayerMsgKey(currentLayer, postfix);
            String value = idi.getConfigMessage(layerMsgKey, defaultValue);
            node.setTextContent(value);
        }
    }

    private String createLayerMsgKey(InspireLayer currentLayer, String suffix) {
        // For example, layer name "Rivers" and suffix "title" give "layer.Rivers.title".
        return "layer." + currentLayer.getInspireName() + "." + suffix;
    }

    private void setLayerIdentifier(Node layer, InspireLayer inspireLayer, String configurationName)
            throws XPathExpressionException {

        Node identifier = getNode(layer, "ows:Identifier");

        // The identifier defaults to the raw configuration name, slashes included, unlike the
        // resource URL, which replaces them.
        updateNodeValueByConfig(inspireLayer, identifier, "id", configurationName);
    }

    private void handleNativeTileMatrixSet(Document capabilities)
            throws AutomationException, IOException, XPathExpressionException {

        Element contents = (Element) getNode(capabilities, "//wmts:Contents");
        // The server object is used both as ITiledMapServer2 and as MapServer, so it must
        // implement both; the tile cache of its default map supplies every set.
        ITiledMapServer2 tiledMapServer = getTiledMapServerObject();
        String mapName = ((MapServer) tiledMapServer).getDefaultMapName();
        ITileCacheInfo tileCacheInfo = tiledMapServer.getTileCacheInfo(mapName);
        ILODInfos lodInfos = tileCacheInfo.getLODInfos();

        // Three sets are appended: default028mm with scales converted to the 0.28 mm pixel size,
        // nativeTileMatrixSet with the cache's raw scales, and INSPIRECRS84QUAD with converted
        // scales; all share the cache's CRS, origin and levels.
        Element ogc028mmmMatrixSet = createTileMatrixSet(capabilities, (MapServer) tiledMapServer, tileCacheInfo,
                lodInfos, "Default TileMatrix using 0.28mm",
                "The tile matrix set that has scale values calculated based on the dpi defined by OGC specification (dpi assumes 0.28mm as the physical distance of a pixel).",
                "default028mm", true);

        contents.appendChild(ogc028mmmMatrixSet);

        Element nativeTileMatrixSet = createTileMatrixSet(capabilities, (MapServer) tiledMapServer, tileCacheInfo,
                lodInfos, "Native TiledMapService TileMatrixSet",
                String.format("the tile matrix set that has scale values calculated"
                                + " based on the dpi defined by ArcGIS Server tiled map service. The current tile dpi is %s",
                        tileCacheInfo.getDpi()),
                "nativeTileMatrixSet", false);

        contents.appendChild(nativeTileMatrixSet);

        boolean isInspireCRS84QuadMatrixSet = true;
        if (isInspireCRS84QuadMatrixSet) {
            Element inspireCrs84MatrixSet = createTileMatrixSet(capabilities, (MapServer) tiledMapServer, tileCacheInfo,
                    lodInfos, "INSPIRECRS84QUAD", String.format(
                            "The INSPIRE View Service WMTS profile Tile matrix set."
                                    + " The current tile dpi is %s",
                            tileCacheInfo.getDpi()),
                    "INSPIRECRS84QUAD", true);

            contents.appendChild(inspireCrs84MatrixSet);

        }

        // When the cache does not meet the Google-compatible rules, the template's
        // GoogleMapsCompatible link and tile matrix set are removed, matched by the link's
        // TileMatrixSet text and by the set's Title text.
        boolean googleCompatibleTileMatrixSet = isGoogleCompatibleTileMatrixSet(tileCacheInfo);
        if (!googleCompatibleTileMatrixSet) {
            String setLink = "//wmts:TileMatrixSetLink[wmts:TileMatrixSet[text()='GoogleMapsCompatible']]";
            removeNodesByMatchingXPath(capabilities, setLink);

            String set = "//wmts:TileMatrixSet[ows:Title[text()='GoogleMapsCompatible']]";
            removeNodesByMatchingXPath(capabilities, set);

        }

    }

    private boolean isGoogleCompatibleTileMatrixSet(ITileCacheInfo tileCacheInfo)
            throws IOException {
        // Compatible means 96 dpi, 256 by 256 pixel tiles, and a spatial reference code listed in
        // isGoogleCompatibleFactoryCode.
        return tileCacheInfo.getDpi() == 96 && tileCacheInfo.getTileCols() == 256
                && tileCacheInfo.getTileRows() == 256
                && isGoogleCompatibleFactoryCode(
                tileCacheInfo.getSpatialReference().getFactoryCode());
    }

    private boolean isGoogleCompatibleFactoryCode(int factoryCode) {
        return factoryCode == 3857
                || factoryCode == 102100
                || factoryCode == 102113;
    }

    private Element createTileMatrixSet(Document capabilities, MapServer tiledMapServer, ITileCacheInfo tileCacheInfo,
            ILODInfos lodInfos, String matrixTitle, String matrixAbstract, String matrixIdentifier,
            boolean applyDpiConversion) throws IOException {

        // Children are appended in the order Title, Abstract, Identifier, SupportedCRS and then
        // one TileMatrix per level.
        Element tileMatrix = createNode(capabilities, "TileMatrixSet", null);
        tileMatrix.appendChild(createNode(capabilities, createFullQualifiedNodeName("Title",
                        "http://www.opengis.net/ows/1.1"),
                "http://www.opengis.net/ows/1.1", matrixTitle));
        tileMatrix.appendChild(createNode(capabilities, createFullQualifiedNodeName("Abstract",
                        "http://www.opengis.net/ows/1.1"),
                "http://www.opengis.net/ows/1.1", matrixAbstract));
        tileMatrix.appendChild(createNode(capabilities, createFullQualifiedNodeName("Identifier",
                        "http://www.opengis.net/ows/1.1"),
                "http://www.opengis.net/ows/1.1", matrixIdentifier));

        ISpatialReference spatialReference = tileCacheInfo.getSpatialReference();
        String crs = getWmtsSpatialReference(spatialReference);

        tileMatrix.appendChild(createNode(capabilities, createFullQualifiedNodeName("SupportedCRS",
                        "http://www.opengis.net/ows/1.1"),
                "http://www.opengis.net/ows/1.1", crs));

        addTileMatrixes(capabilities, tiledMapServer, tileCacheInfo, lodInfos, tileMatrix, applyDpiConversion);

        return tileMatrix;
    }

    /**
     * Turns a factory code into an EPSG URN, so 4258 gives "urn:ogc:def:crs:EPSG::4258", and 3857
     * is reported as 102100, giving "urn:ogc:def:crs:EPSG::102100".
     */
    private String getWmtsSpatialReference(ISpatialReference spatialReference) throws IOException {
        int epsgCode = spatialReference.getFactoryCode();
        if (epsgCode == 3857) {
            epsgCode = 102100;
        }

        return "urn:ogc:def:crs:EPSG::" + epsgCode;
    }

    private void addTileMatrixes(Document capabilities, MapServer tiledMapServer, ITileCacheInfo tileCacheInfo,
            ILODInfos lodInfos, Element nativeTileMatrixSet, boolean applyDpiConversion) throws IOException {
        // The axis-order check runs once for the cache CRS and applies to every TopLeftCorner
        // written in the loop.
        boolean wms130AxisSwapCRSCode = CRSUtil.isWMS130AxisSwapCRSCode(
                CRSUtil.getCRSCode(tileCacheInfo.getSpatialReference()));

        // One TileMatrix is emitted per LOD, in the order the cache lists them, with the level ID
        // as its identifier.
        for (int i = 0; i < lodInfos.getCount(); i++) {
            Element tileMatrix = createNode(capabilities, "TileMatrix", null);
            ILODInfo lodInfo = lodInfos.getElement(i);
            tileMatrix.appendChild(
                    createNode(capabilities, createFullQualifiedNodeName(
                                    "Identifier",
                                    "http://www.opengis.net/ows/1.1"),
                            "http://www.opengis.net/ows/1.1",
                            String.valueOf(lodInfo.getLevelID())));

            double scale = lodInfo.getScale();

            if (applyDpiConversion) {
                // Converts a scale at the cache dpi to the OGC 0.28 mm pixel: a scale of 1000 at
                // 96 dpi gives 1000 * 25.4 / (0.28 * 96) = 25400 / 26.88, about 944.94.
                scale = (scale * 25.4) / (0.28 * tileCacheInfo.getDpi());
            }
            tileMatrix.appendChild(
                    createNode(capabilities, "ScaleDenominator", null, String.valueOf(scale)));

            tileMatrix.appendChild(
                    createNode(capabilities, "TopLeftCorner", null,
                            getTopLeftCorner(tileCacheInfo, wms130AxisSwapCRSCode)));

            tileMatrix
                    .appendChild(createNode(capabilities, "TileWidth", null,
                            String.valueOf(tileCacheInfo.getTileCols())));
            tileMatrix
                    .appendChild(createNode(capabilities, "TileHeight", null,
                            String.valueOf(tileCacheInfo.getTileRows())));

            // The full extent of the default map is fetched again for each level and bounds that
            // level's tile range.
            IEnvelope extent = tiledMapServer.getServerInfo(tiledMapServer.getDefaultMapName()).getFullExtent();

            int[][] coords = calculateTileMatrixDimension(tileCacheInfo, extent, lodInfo);

            // A null result means the dimension calculation failed, and MatrixWidth and
            // MatrixHeight are then left out of this TileMatrix.
            if (coords != null) {
                // The array holds [firstRow, firstColumn] and [lastRow, lastColumn], so columns 2
                // through 5 give a width of 5 - 2 + 1 = 4.
                tileMatrix.appendChild(
                        createNode(capabilities, "MatrixWidth", null,
                                (coords[1][1] - coords[0][1] + 1) + ""));
                tileMatrix.appendChild(
                        createNode(capabilities, "MatrixHeight", null,
                                (coords[1][0] - coords[0][0] + 1) + ""));
            }

            nativeTileMatrixSet.appendChild(tileMatrix);
        }
    }

    private ITiledMapServer2 getTiledMapServerObject()
            throws IOException, AutomationException {

        IServerObjectHelper objectHelper = getSOEProcessContext().getServerObjectHelper();
        // The cast needs the server object to implement ITiledMapServer2; otherwise it throws
        // ClassCastException.
        return (ITiledMapServer2) objectHelper.getServerObject();
    }

    private String getTopLeftCorner(ITileCacheInfo tileCacheInfo, boolean swapAxisCode)
            throws AutomationException, IOException {

        IPoint origin = tileCacheInfo.getOrigin();
        String xValue = String.valueOf(origin.getX());
        String yValue = String.valueOf(origin.getY());
        // With swapping, the origin's Y value is written first, matching the axis order of the
        // CRS.
        return swapAxisCode ? yValue + " " + xValue : xValue + " " + yValue;
    }

    private void handleResourceURLSection(Document capabilities, String configurationName)
            throws XPathExpressionException, IOException {

        // The template's "template" attribute is treated as a path suffix and is prefixed with the
        // WMTS base, the version path and the configuration name.
        Element resourceURL = (Element) getNode(capabilities, "//wmts:Contents/wmts:Layer/wmts:ResourceURL");
        String tilePathFromTemplate = resourceURL.getAttribute("template");
        // The first replacement handles a URL ending in "/service", and the second handles one
        // ending at "InspireView"; both give ".../MapServer/WMTS".
        String wmtsURL = onlineResource.replace("/MapServer/exts/InspireView/service", "/MapServer/WMTS");
        wmtsURL = wmtsURL.replace("/MapServer/exts/InspireView", "/MapServer/WMTS");
        // Slashes become underscores, so "folder/Map" gives "folder_Map" in the tile path.
        configurationName = configurationName.replace("/", "_");
        // For example, this gives ".../MapServer/WMTS/tile/1.0.0/folder_Map" followed by the
        // suffix read from the template.
        String newTemplate = wmtsURL + "/tile/1.0.0/" + configurationName + tilePathFromTemplate;
        resourceURL.setAttribute("template", newTemplate);
    }

    private void handleServiceMetadataURLSection(Document capabilities)
            throws XPathExpressionException {
        Element serviceMetadataURL = (Element) getNode(capabilities, "//wmts:ServiceMetadataURL");
        // The service metadata URL is the same RESTful capabilities URL used in the operations
        // metadata and the resource locator.
        String capabilitiesXMLURL = onlineResource.replace("InspireView/service",
                "InspireView/WMTS/1.0.0/WMTSCapabilities.xml");
        serviceMetadataURL.setAttribute("xlink:href", capabilitiesXMLURL);
    }

    private void handleStyleAndLegendSection(Node layer)
            throws XPathExpressionException {

        // The legend link is on the template's Style/LegendURL under the layer, and the content
        // layer is looked up again as the second INSPIRE layer.
        Element legend = (Element) getNode(layer, "wmts:Style/wmts:LegendURL");
        InspireLayer inspireLayer = getContentLayer();
        // The local variable shadows the field and holds the online resource localized to the
        // request language, which is passed to createLegendUrl.
        String onlineResource = LanguageAwareUrlModifier.localizeServiceUrl(this.onlineResource, currentRequestLanguage);
        // The legend is built for the fixed style "inspire_common:DEFAULT" and the layer's INSPIRE
        // name, using the virtual output directory.
        String legendUrl = createLegendUrl("inspire_common:DEFAULT", inspireLayer,
                getVirtualOutputDirectory(), inspireLayer.getInspireName(), currentRequestLanguage,
                onlineResource);
        legend.setAttribute("xlink:href", legendUrl);
    }

    /**
     * Returns the tile index range that covers the extent as [[firstRow, firstColumn], [lastRow,
     * lastColumn]], with negative indices clamped to 0. Rows count downward from the origin's Y
     * and columns rightward from its X.
     */
    private int[][] calculateTileMatrixDimension(ITileCacheInfo tileCacheInfo, IEnvelope extent, ILODInfo lodInfo) {
        try {
            IPoint origin = tileCacheInfo.getOrigin();
            double xOrigin = origin.getX();
            double yOrigin = origin.getY();
            int rows = tileCacheInfo.getTileRows(); // height
            int cols = tileCacheInfo.getTileCols(); // width
            // A null LOD skips the calculation and falls through to return null.
            if (lodInfo != null) {
                double resolution = lodInfo.getResolution();
                // A tile's ground size is its pixel count times the level resolution, so 256
                // pixels at resolution 2 cover 512 map units.
                double tileMapWidth = cols * resolution;
                double tileMapHeight = rows * resolution;
                double xMin = extent.getXMin();
                double yMin = extent.getYMin();
                double xMax = extent.getXMax();
                double yMax = extent.getYMax();
                // With origin Y 100, extent Y from 40 to 80 and tile height 10, the first row is
                // floor(2) = 2 and the last row is floor(6) = 6, so the later MatrixHeight is 5.
                int firstRow = (int) Math.floor((yOrigin - yMax) / tileMapHeight);
                int firstColumn = (int) Math.floor((xMin - xOrigin) / tileMapWidth);
                int lastRow = (int) Math.floor((yOrigin - yMin) / tileMapHeight);
                int lastColumn = (int) Math.floor((xMax - xOrigin) / tileMapWidth);
                return new int[][]{
                        {firstRow < 0 ? 0 : firstRow, firstColumn < 0 ? 0 : firstColumn},
                        {lastRow < 0 ? 0 : lastRow, lastColumn < 0 ? 0 : lastColumn}};
            }
        } catch (Exception e) {
            // Any failure, including errors from the tile cache, is logged at info level and turns
            // into a null result.
            getLogger().info(
                    "tile matrix dimension could not be calculated: {0}",
                    new Object[]{e});
        }
        return null;
    }
}
