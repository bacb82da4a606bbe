/*
 * Serializes DOM nodes and XML strings through a JAXP Transformer with UTF-8 output, and evaluates
 * XPath expressions against nodes. Each XPath call compiles a fresh expression from one shared
 * XPathFactory and binds it to a fixed prefix set (gmd, gml, ows, ogc, wfs, wfs110), so queries
 * must use those prefixes. The attribute helpers read a node's attribute map directly, without
 * XPath.
 */
package com.esri.a4i.soe.common.xml;

import com.esri.a4i.soe.common.util.ValueUtil;
import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Provides utilities for creating, transforming, evaluating and querying
 * DOM source.
 *
 */
public class DOMUtil {

    protected static final String NS_GMD = "http://www.isotc211.org/2005/gmd";
    protected static final String NS_GCO = "http://www.isotc211.org/2005/gco";
    protected static final String NS_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    protected static final String NS_XLINK = "http://www.w3.org/1999/xlink";
    protected static final String NS_OWS = "http://www.opengis.net/ows/1.1";

    protected static final String NS_WFS = "http://www.opengis.net/wfs/2.0";
    protected static final String NS_WFS_11O = "http://www.opengis.net/wfs";

    /**
     * Created once at class load; the JDK-internal factory class is instantiated directly rather
     * than looked up through XPathFactory.newInstance.
     */
    private static XPathFactory XPATH_FAC = createXPathFactory();

    private static XPathFactory createXPathFactory() {
        return new XPathFactoryImpl();
    }

    /**
     * Builds a new context on every call. A prefix not added here maps to the empty namespace URI
     * instead of making the lookup fail.
     */
    protected static NamespaceContext getNamespaceContext() {
        final SimpleNamespaceContext ctx = new SimpleNamespaceContext();
        ctx.add("gmd", NS_GMD);
        ctx.add("gml", "http://www.opengis.net/gml");
        ctx.add("ows", NS_OWS);
        ctx.add("ogc", "http://www.opengis.net/ogc");
        ctx.add("wfs", NS_WFS);
        ctx.add("wfs110", NS_WFS_11O);
        return ctx;
    }

    /**
     * A new factory and transformer are made per call. With no stylesheet, newTransformer gives an
     * identity transform, so the source is copied to the result and changed only by the encoding
     * and the optional indentation.
     */
    public static void transform(Source source, Result result, boolean indent) throws TransformerException {
        final TransformerFactory factory = TransformerFactory.newInstance();
        // do not load external DTDs or entities from the input
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        final Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        if (indent) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        }
        transformer.transform(source, result);
    }

    public static String domToString(Document dom) throws TransformerException {
        final StringWriter result = new StringWriter();
        transform(new DOMSource(dom), new StreamResult(result), true);
        return ValueUtil.chkStr(result.toString());
    }

    /**
     * Attempts to convert a given node to a string.
     *
     * @param node the node to convert.
     * @return the string result.
     */
    public static String nodeToString(Node node) throws TransformerException {
        final StringWriter result = new StringWriter();
        transform(new DOMSource(node), new StreamResult(result), true);
        return ValueUtil.chkStr(result.toString());
    }

    /**
     * Attempts to pretty print the supplied input XML.
     *
     * @param xml the input XML (which should be well formatted).
     * @return the formatted (and pretty) XML.
     */
    public static String transform(String xml) throws TransformerException {
        // The BOM is removed because the StringReader supplies characters, not bytes, so a leading
        // BOM would otherwise reach the parser as a character ahead of the XML.
        xml = ValueUtil.removeBOM(ValueUtil.chkStr(xml));
        final StringReader reader = new StringReader(xml);
        final StringWriter writer = new StringWriter();
        transform(new StreamSource(reader), new StreamResult(writer), true);
        xml = ValueUtil.chkStr(writer.toString());
        return xml;
    }

    /**
     * Each call creates a new XPath object and compiles the expression again; nothing is cached,
     * so a repeated query pays the compile cost every time.
     */
    public static XPathExpression createXpathFromString(String xPath) throws XPathExpressionException {
        final XPath xpath = XPATH_FAC.newXPath();
        xpath.setNamespaceContext(getNamespaceContext());
        return xpath.compile(xPath);
    }

    public static NodeList getNodeList(Node node, String xPath) throws XPathExpressionException {
        // The XPathConstants argument selects the JAXP result type, and each helper's cast matches
        // it, for example NODESET gives a NodeList.
        return (NodeList) createXpathFromString(xPath).evaluate(node, XPathConstants.NODESET);
    }

    public static Node getNode(Node node, String xPath) throws XPathExpressionException {
        // NODE yields the first match in document order, or null when nothing matches.
        return (Node) createXpathFromString(xPath).evaluate(node, XPathConstants.NODE);
    }

    public static Boolean getBoolean(Node node, String xPath) throws XPathExpressionException {
        return (Boolean) createXpathFromString(xPath).evaluate(node, XPathConstants.BOOLEAN);
    }

    public static String getNodeValue(Node node, String xPath) throws XPathExpressionException {
        // STRING applies XPath string(), giving the text of the first matched node, or an empty
        // string if there is no match.
        return (String) createXpathFromString(xPath).evaluate(node, XPathConstants.STRING);
    }

    /**
     * Attribute names are compared ignoring case, and the first match in the map's order wins. A
     * null node, a node without attributes, or no match all return an empty string, so callers
     * cannot tell a missing attribute from an empty one.
     */
    public static String getNodeAttributeValue(Node node, String attributeName) {
        if (node != null) {
            NamedNodeMap nm = node.getAttributes();
            if (nm != null) {
                for (int i = 0; i < nm.getLength(); i++) {
                    Node nd = nm.item(i);
                    if (nd.getNodeName().equalsIgnoreCase(attributeName)) {
                        return nd.getNodeValue();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Collects every attribute whose name contains attributeName as a substring, each written as
     * name="value" followed by a space. For example, "xmlns" on a node declaring xmlns:gmd and
     * xmlns:gco yields two pairs. With no match, or no attributes, the result is an empty string.
     */
    public static String getNodeAttributes(Node node, String attributeName) {
        StringBuffer namespaces = new StringBuffer();
        if (node != null) {
            NamedNodeMap nm = node.getAttributes();
            if (nm != null) {
                for (int i = 0; i < nm.getLength(); i++) {
                    Node nd = nm.item(i);
                    if (nd.getNodeName().contains(attributeName)) {
                        namespaces.append(nd.getNodeName()).append("=\"").append(nd.getNodeValue()).append("\" ");
                    }
                }
                return namespaces.toString();
            }
        }
        return "";
    }

    public static Number getNodeNumber(Node node, String xPath) throws XPathExpressionException {
        // NUMBER yields a Double, and non-numeric text gives NaN rather than an exception.
        return (Number) createXpathFromString(xPath).evaluate(node, XPathConstants.NUMBER);
    }
}
