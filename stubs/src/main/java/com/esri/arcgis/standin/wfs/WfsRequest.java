/* Part of the WFS engine stand-in (not host API): a WFS request read from its KVP (GET) or XML (POST) encoding. */
package com.esri.arcgis.standin.wfs;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The parts of a request the engine answers from; absent parts are null or empty. */
final class WfsRequest {

    /** One query: the feature types, the filter (an fes/ogc Filter element), the output CRS. */
    static final class Query {
        final List<String> typeNames = new ArrayList<String>();
        Element filter;
        List<String> resourceIds;
        String srsName;
    }

    String operation;
    String service;
    String version;
    List<String> acceptVersions = new ArrayList<String>();
    int count = -1;
    String valueReference;
    String storedQueryId;
    /** Stored query parameters (KVP: every parameter), by name ignoring case. */
    final Map<String, String> parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    final List<Query> queries = new ArrayList<Query>();
    final List<String> typeNames = new ArrayList<String>();
    final List<String> storedQueryIds = new ArrayList<String>();
    final List<Element> definitions = new ArrayList<Element>();

    /** Reads name=value pairs (values URL-encoded) joined by '&'. */
    static WfsRequest kvp(String request) throws WfsException {
        WfsRequest r = new WfsRequest();
        for (String pair : request.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                r.parameters.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        Map<String, String> p = r.parameters;
        r.operation = p.get("REQUEST");
        r.service = p.get("SERVICE");
        r.version = p.get("VERSION");
        r.acceptVersions = list(p.get("ACCEPTVERSIONS"));
        r.count = count(p.containsKey("COUNT") ? p.get("COUNT") : p.get("MAXFEATURES"));
        r.valueReference = p.get("VALUEREFERENCE");
        r.storedQueryId = p.get("STOREDQUERY_ID");
        r.storedQueryIds.addAll(list(r.storedQueryId));
        r.typeNames.addAll(list(p.containsKey("TYPENAMES") ? p.get("TYPENAMES") : p.get("TYPENAME")));
        Element filter = p.containsKey("FILTER") ? parse(p.get("FILTER")).getDocumentElement() : null;
        List<String> ids = list(p.containsKey("RESOURCEID") ? p.get("RESOURCEID") : p.get("FEATUREID"));
        for (String typeName : r.typeNames) {
            Query query = new Query();
            query.typeNames.add(typeName);
            query.filter = filter;
            query.resourceIds = ids.isEmpty() ? null : ids;
            query.srsName = p.get("SRSNAME");
            r.queries.add(query);
        }
        return r;
    }

    /** Reads the request element: its name is the operation, its children the queries and other parts. */
    static WfsRequest xml(String request) throws WfsException {
        Element root = parse(request).getDocumentElement();
        resolvePrefixes(root);
        WfsRequest r = new WfsRequest();
        r.operation = root.getLocalName();
        r.service = attribute(root, "service");
        r.version = attribute(root, "version");
        r.count = count(root.hasAttribute("count") ? root.getAttribute("count") : attribute(root, "maxFeatures"));
        r.valueReference = attribute(root, "valueReference");
        r.storedQueryId = attribute(root, "id");
        for (Element child : children(root, null)) {
            String name = child.getLocalName();
            if (name.equals("Query")) {
                r.queries.add(query(child));
            } else if (name.equals("StoredQuery")) {
                r.storedQueryId = child.getAttribute("id");
                for (Element parameter : children(child, "Parameter")) {
                    r.parameters.put(parameter.getAttribute("name"), parameter.getTextContent().trim());
                }
            } else if (name.equals("TypeName")) {
                r.typeNames.add(child.getTextContent().trim());
            } else if (name.equals("StoredQueryId")) {
                r.storedQueryIds.add(child.getTextContent().trim());
            } else if (name.equals("StoredQueryDefinition")) {
                r.definitions.add(child);
            } else if (name.equals("AcceptVersions")) {
                for (Element version : children(child, "Version")) {
                    r.acceptVersions.add(version.getTextContent().trim());
                }
            }
        }
        return r;
    }

    /** A wfs:Query element (typeNames in 2.0.0, typeName in 1.1.0). */
    static Query query(Element element) {
        Query query = new Query();
        String names = element.hasAttribute("typeNames") ? element.getAttribute("typeNames") : element.getAttribute("typeName");
        query.typeNames.addAll(list(names));
        query.srsName = attribute(element, "srsName");
        List<Element> filters = children(element, "Filter");
        query.filter = filters.isEmpty() ? null : filters.get(0);
        return query;
    }

    static Document parse(String xml) throws WfsException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new WfsException("OperationParsingFailed", "iiWFSSyntaxErrors: the request is no well-formed XML: " + e.getMessage(), "");
        }
    }

    /** The prefixes of the type names (Query) and property names (ValueReference, PropertyName) below an element must be declared. */
    private static void resolvePrefixes(Element element) throws WfsException {
        String local = element.getLocalName();
        String names = local.equals("Query") ? element.getAttribute(element.hasAttribute("typeNames") ? "typeNames" : "typeName")
                : local.equals("ValueReference") || local.equals("PropertyName") ? element.getTextContent() : "";
        for (String name : list(names)) {
            int colon = name.indexOf(':');
            if (colon > 0 && element.lookupNamespaceURI(name.substring(0, colon)) == null) {
                throw new WfsException("InvalidParameterValue", "namespace resolution failed: the prefix " + name.substring(0, colon)
                        + " of " + name + " is not declared", local.equals("Query") ? "typeNames" : "valueReference");
            }
        }
        for (Element child : children(element, null)) {
            resolvePrefixes(child);
        }
    }

    /** The element children of a parent, all or those of a local name. */
    static List<Element> children(Element parent, String localName) {
        List<Element> children = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                children.add((Element) n);
            }
        }
        return children;
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static int count(String value) throws WfsException {
        try {
            return value == null || value.isEmpty() ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new WfsException("InvalidParameterValue", "COUNT must be an integer, not " + value, "count");
        }
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<String>();
        if (value != null) {
            for (String item : Arrays.asList(value.replace(")(", ",").replace("(", "").replace(")", "").split("[,\\s]+"))) {
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
