/*
 * Handles the WMS GetStyles operation. It rewrites the LAYERS parameter from INSPIRE names to WMS
 * extension ids and forwards the request. It then parses the returned SLD document and, for each
 * sld:NamedLayer, adds NamedStyle entries for configured external styles the layer lacks. It also
 * replaces the layer name with its INSPIRE name before serializing. The namespaceContext and doc
 * fields are set by filterGetStyles, or by the test variant, and are read by the XPath helpers and
 * writers. Those methods must therefore run afterwards, and concurrent calls on one instance would
 * share the same document.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.view.ExternalSLDStyleContainer;
import com.esri.a4i.soe.view.ViewServiceOperation;
import com.esri.arcgis.server.ResponseStreamer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

/**
 * INSPIRE Get Styles Operation Handler.
 * <p/>
 * This handler modifies the standard WMS GetStyles response by adding missing
 * external SLD styles and replacing the layer names with INSPIRE layer names.
 */
public class DOMGetStylesOperationHandler extends AbstractOperationHandler {

    /**
     * Prefix bindings used by every XPath compiled in createXpathFromString; assigned before the
     * document is parsed.
     */
    private NamespaceContext namespaceContext;
    /**
     * The parsed GetStyles response, modified in place and later serialized by the writer methods.
     */
    private Document doc;

    @Override
    public void execute(final ViewServiceOperation operation,
                        final SOERequestContext requestContext,
                        final SOEProcessContext soeProcessContext) throws Exception {

        // The map returned here receives the rewritten LAYERS value and is then forwarded as the
        // upstream query.
        Map<String, String> params = requestContext.getRequestQueryParams();

        // remove all parent layers and styles with hidden children
        // replace layer entries with handles (wms ids) instead of inspire names
        List<String> layers = filterLayersParameter(requestContext);
        replaceParentLayerNamesAndStylesWithHiddenChildren(layers, new ArrayList<>());
        replaceInspireLayerNamesWithWMSExtensionIds(layers);

        // The adjusted names are joined with commas: the list [a, b] becomes "a,b".
        params.put("LAYERS", MessageUtil.toSeparatedItems(layers, ','));

        final InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);


        // mark that response is available and has specified content / media type
        markResponseAvailability(requestContext, wmsExtResponse);

        final String baseUrl = getOnlineResource(requestContext);
        filterResponseAndWriteToOutputStream(requestContext, wmsExtResponse, baseUrl, soeProcessContext);

    }

    private List<String> filterLayersParameter(final SOERequestContext requestContext) {
        return MessageUtil.parseSeparatedItemsToList(requestContext.getRequestQueryParam("LAYERS"), ',', false);
    }

    private void markResponseAvailability(final SOERequestContext requestContext,
                                          final InMemoryBinaryResponse wmsExtResponse) {
        requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type",wmsExtResponse.getContentType()));
    }

    private void filterResponseAndWriteToOutputStream(SOERequestContext requestContext,
                                                      InMemoryBinaryResponse wmsExtResponse,
                                                      final String baseUrl,
                                                      final SOEProcessContext soeProcessContext) throws XPathExpressionException,
                                                                                                        IOException {

        filterGetStyles(baseUrl, getSOEProcessContext().getA4IVirtualOutputDirectory(),
                new ByteArrayInputStream(wmsExtResponse.getBytes()));
        requestContext.setResponse(writeResponseToOutputStream());
    }

    protected void filterGetStyles(final String baseUrl,
                                   final String a4IVirtualOutputDirectory,
                                   final InputStream in
    ) throws IOException, XPathExpressionException {

            namespaceContext = getNamespaceContext();
            doc = XMLUtil.parse(in);

            // "//" selects NamedLayer elements at any depth. Each one is expected to have a direct
            // sld:Name child whose text maps to a known INSPIRE layer.
            NodeList namedLayers = getNodeList(doc, "//sld:NamedLayer");

            for (int i = 0; i < namedLayers.getLength(); i++) {
                final Node namedLayer = namedLayers.item(i);
                final Node name = getNode(namedLayer, "./sld:Name");

                String inspireLayerName = getInspireLayerName(name);

                // External styles are looked up by the INSPIRE name, which is why the lookup
                // happens before the name node is overwritten.
                final ExternalSLDStyleContainer	externalLayerStyles = getExternalSLDStylesForLayer(inspireLayerName);
                if (externalLayerStylesForLayerAreNotEmpty(externalLayerStyles)) {
                    addExternalNotExistingStylesToResponse(namedLayer, externalLayerStyles);
                }

                replaceLayerWithInspireName(name, inspireLayerName);
            }

    }

    /**
     * Same filtering as filterGetStyles, with the serialized document written to a
     * ResponseStreamer instead of returned.
     */
    protected void filterGetStylesResponseStream(final String baseUrl,
                                           final String a4IVirtualOutputDirectory,
                                           final InputStream in,
                                           final ResponseStreamer out) throws IOException, XPathExpressionException {

        filterGetStyles(baseUrl, a4IVirtualOutputDirectory, in);
        writeResponseToOutputStream(out);

    }

    protected byte[] filterGetStylesResponse(final String baseUrl,
                                           final String a4IVirtualOutputDirectory,
                                           final InputStream in) throws IOException, XPathExpressionException {
        filterGetStyles(baseUrl, a4IVirtualOutputDirectory, in);
        return writeResponseToOutputStream();

    }

    /**
     * Repeats the filterGetStyles steps inline and writes the serialized bytes to a plain
     * OutputStream.
     */
    protected void filterGetStylesResponseTest(final String baseUrl,
                                           final String a4IVirtualOutputDirectory,
                                           final InputStream in,
                                           final OutputStream out) throws IOException, XPathExpressionException {

        namespaceContext = getNamespaceContext();
        doc = XMLUtil.parse(in);

        NodeList namedLayers = getNodeList(doc, "//sld:NamedLayer");

        for (int i = 0; i < namedLayers.getLength(); i++) {
            final Node namedLayer = namedLayers.item(i);
            final Node name = getNode(namedLayer, "./sld:Name");

            String inspireLayerName = getInspireLayerName(name);

            final ExternalSLDStyleContainer	externalLayerStyles = getExternalSLDStylesForLayer(inspireLayerName);
            if (externalLayerStylesForLayerAreNotEmpty(externalLayerStyles)) {
                addExternalNotExistingStylesToResponse(namedLayer, externalLayerStyles);
            }

            replaceLayerWithInspireName(name, inspireLayerName);
        }
        byte[] response = XMLUtil.serializeToBytes(doc, true, null);
        out.write(response);
    }

    //######################################## XPATH UTIL METHODS ###############################################

    /**
     * Gets NodeList from specified node for given xpath
     */
    private NodeList getNodeList(final Node node, final String xPath) throws XPathExpressionException {
        // Evaluated relative to the given node, so paths starting with "./" stay within that
        // element.
        return (NodeList) createXpathFromString(xPath).evaluate(node, XPathConstants.NODESET);
    }

    /**
     * Creates XpathExpression from string
     */
    private XPathExpression createXpathFromString(final String xPath) throws XPathExpressionException {
        // A new factory and compiled expression are created on every call, each using the current
        // namespaceContext field, so that field must be set first.
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();
        xpath.setNamespaceContext(namespaceContext);
        return xpath.compile(xPath);
    }

    /**
     * Gets node for xpath from specified node
     */
    private Node getNode(final Node node, final String xPath) throws XPathExpressionException {
        // Returns the first matching node in document order, or null when nothing matches.
        return (Node) createXpathFromString(xPath).evaluate(node, XPathConstants.NODE);
    }

    //################################################## BUSINESS METHODS ##############################################

    private String getInspireLayerName(final Node layerNameNode) {
        // The text of the sld:Name node may be either an internal layer name or a WMS id; both
        // resolve to the same INSPIRE layer.
        final InspireDomainInformation inspireDomainInformation = getInspireDomainInformation();
        final String layerName = layerNameNode.getTextContent();
        final InspireLayer inspireLayer = inspireDomainInformation.getInspireLayerByInternalNameOrWmsId(layerName);
        return inspireLayer.getInspireName();
    }

    private ExternalSLDStyleContainer getExternalSLDStylesForLayer(final String inspireLayerName) {
        return getExternalSLDStyles().getForLayer(inspireLayerName);
    }

    private boolean externalLayerStylesForLayerAreNotEmpty(final ExternalSLDStyleContainer _externalLayerStyles) {
        return !_externalLayerStyles.isEmpty();
    }

    private void addExternalNotExistingStylesToResponse(final Node namedLayer, final ExternalSLDStyleContainer _externalLayerStyles) throws XPathExpressionException {


        Iterable<String> externalStyleNames = _externalLayerStyles.getStyleNames();
        Iterator<String> externalStyleNamesIterator = externalStyleNames.iterator();

        // <sld:NamedStyle><sld:Name>raster</sld:Name></sld:NamedStyle>
        NodeList existingStyles = getNodeList(namedLayer, "./sld:NamedStyle/sld:Name | ./sld:UserStyle/sld:Name");
        // Names of both NamedStyle and UserStyle children count as existing, so an external style
        // is skipped if either kind already uses its name.
        List<String> existingStylesList = toList(existingStyles);
        while (externalStyleNamesIterator.hasNext()) {
            String externalStyleName = externalStyleNamesIterator.next();
            // The comparison is exact and case-sensitive. existingStylesList is not updated inside
            // this loop, so a name returned twice by getStyleNames would be appended twice.
            if (!existingStylesList.contains(externalStyleName)) {
                // createElement is given the prefixed name as a plain qualified name, so the new
                // elements carry the "sld:" prefix text rather than a namespace URI.
                Element newStyle = doc.createElement("sld:NamedStyle");
                Element newStyleName  = doc.createElement("sld:Name");
                newStyleName.setTextContent(externalStyleName);
                newStyle.appendChild(newStyleName);
                // Each new style is appended as the last child of the NamedLayer, after the styles
                // that were already present.
                namedLayer.appendChild(newStyle);
            }
        }
    }

    private List<String> toList(NodeList existingStyles) {
        List<String> existingStylesList = new ArrayList<String>();
        for (int i = 0; i < existingStyles.getLength(); i++) {
            existingStylesList.add(existingStyles.item(i).getTextContent());
        }
        return existingStylesList;
    }

    private void replaceLayerWithInspireName(final Node name, final String inspireLayerName) {
        name.setTextContent(inspireLayerName);
    }

    private void writeResponseToOutputStream(final ResponseStreamer out) throws IOException {
        byte[] response = XMLUtil.serializeToBytes(doc, true, null);
        out.write(response);
    }

    private byte[] writeResponseToOutputStream() throws IOException {
        return XMLUtil.serializeToBytes(doc, true, null);
    }

    /**
     * Only the sld prefix is used by the expressions in this class. The gml and ogc bindings are
     * registered alongside it.
     */
    private NamespaceContext getNamespaceContext() {
        SimpleNamespaceContext ctx = new SimpleNamespaceContext();
        ctx.add("gml", "http://www.opengis.net/gml");
        ctx.add("ogc", "http://www.opengis.net/ogc");
        ctx.add("sld", "http://www.opengis.net/sld");
        return ctx;
    }

}
