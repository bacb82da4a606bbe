/* Stand-in for the external WFS engine (not host API): the COM object behind the engine's CLSID, answering WFS 2.0.0 and 1.1.0 from its feature types and the workspace's tables. */
package com.esri.arcgis.standin.wfs;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.Gdb;
import com.esri.arcgis.system.ILog;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The engine keeps what the init calls give it (service, properties, feature types, CRSs, default
 * language, workspace, logger, configuration file); initEnd reads the configuration file, in which
 * {@code ${key}} stands for the property of that key. Each processRequest leaves its answer (or its
 * OWS error code, message and locator) for getNextChunkFromResponse to hand out to the calling
 * thread; a thread that asked for none (a caller's helper thread) reads the latest answer asked for.
 * Stored queries created through it are kept per service, one file each, until they are dropped: they
 * outlive the process, as in the real engine.
 */
public class WFSEngine {

    /** The CLSID the engine is registered under. */
    public static final String CLSID = "efadb181-abf1-4871-bc27-319bbe4544af";

    static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String WFS20 = "http://www.opengis.net/wfs/2.0";
    private static final String WFS110 = "http://www.opengis.net/wfs";
    private static final String GET_FEATURE_BY_ID = "urn:ogc:def:query:OGC-WFS::GetFeatureById";
    private static final String[] OPERATIONS_20 = {"GetCapabilities", "DescribeFeatureType", "GetFeature", "GetPropertyValue",
        "ListStoredQueries", "DescribeStoredQueries", "CreateStoredQuery", "DropStoredQuery"};
    private static final String[] OPERATIONS_110 = {"GetCapabilities", "DescribeFeatureType", "GetFeature"};

    /** The folder of the created stored queries: a folder per service, a file per StoredQueryDefinition. */
    private static final File STORED_QUERIES = new File("target/wfs/stored-queries");

    private String m_service = "";
    private final Map<String, String> m_properties = new HashMap<String, String>();
    private final List<String> m_featureTypes = new ArrayList<String>();
    private final List<Integer> m_crs = new ArrayList<Integer>();
    private String m_language = "en";
    private IWorkspace m_workspace;
    private ILog m_log;
    private int m_logCode;
    private String m_configFile;
    private Element m_config;
    private FeatureStore m_store;
    private final List<String> m_logBuffer = new ArrayList<String>();
    /** The answer pending for each calling thread, and the latest one asked for. */
    private final ThreadLocal<Pending> m_pending = new ThreadLocal<Pending>();
    private Pending m_latest = new Pending();

    /** An answer and how much of it was handed out. */
    private static final class Pending {
        String text = "";
        int position;
    }

    public WFSEngine() {
    }

    public void initStart(String serviceName, String soeName) {
        m_service = serviceName;
    }

    public void initSubstProperty(String key, String value) {
        m_properties.put(key, value == null ? "" : value);
    }

    public void initAddFeatureType(String ns, String ftName) {
        m_featureTypes.add(ns + ":" + ftName);
    }

    /** success[0] is 1 when the CRS is known (proj4j), else 0. The data's CRS comes first: it is the default. */
    public void initAddCrs(String crs, int[] success) {
        int code = Geo.epsg(crs);
        success[0] = code > 0 && Geo.isKnown(code) ? 1 : 0;
        if (success[0] == 1 && !m_crs.contains(code)) {
            m_crs.add(code == Gdb.SHAPE_SRID ? 0 : m_crs.size(), code);
        }
    }

    public void initSetDefaultLanguage(String language) {
        m_language = language;
    }

    public void initSetWorkspace(IWorkspace workspace) {
        m_workspace = workspace;
    }

    public void initSetLogger(ILog logger, int errorCodeBase) {
        m_log = logger;
        m_logCode = errorCodeBase;
    }

    public void initSetConfigFilePath(String configFilePath) {
        m_configFile = configFilePath;
    }

    /** Reads the configuration file with the properties put in, and opens the feature types' tables. */
    public synchronized void initEnd() throws IOException {
        if (m_workspace == null || m_configFile == null) {
            throw new AutomationException(new IllegalStateException("initEnd without workspace or configuration file"));
        }
        String text = new String(Files.readAllBytes(new File(m_configFile).toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
        StringBuffer config = new StringBuffer();
        while (m.find()) {
            String value = m_properties.get(m.group(1));
            m.appendReplacement(config, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(config);
        try {
            m_config = WfsRequest.parse(config.toString()).getDocumentElement();
        } catch (WfsException e) {
            throw new AutomationException(new IOException(m_configFile + ": " + e.getMessage()));
        }
        m_store = new FeatureStore(m_config, m_featureTypes, m_workspace, m_logBuffer);
        m_logBuffer.add("service " + m_service + " started with feature types " + m_store.types.keySet() + " and CRSs " + m_crs);
    }

    public synchronized void shutdown() {
        m_store = null;
    }

    /** Writes the buffered log messages to the logger (the console without one). */
    public synchronized void dumpLogBuffer() throws IOException {
        for (String message : m_logBuffer) {
            if (m_log != null) {
                m_log.addMessage(3, m_logCode, message);
            } else {
                System.out.println("WFS engine: " + message);
            }
        }
        m_logBuffer.clear();
    }

    /** Answers a request (GET: KVP, POST: XML); errorCode[0] is empty on success. */
    public synchronized void processRequest(String request, String requestMethod, String responseFormat,
            String[] errorCode, String[] errorMessage, String[] errorLocator, String soeName) {
        Pending pending = new Pending();
        m_pending.set(pending);
        m_latest = pending;
        errorCode[0] = "";
        errorMessage[0] = "";
        errorLocator[0] = "";
        try {
            if (m_store == null) {
                throw new WfsException("NoApplicableCode", "The WFS engine is not initialized", "");
            }
            pending.text = answer("POST".equalsIgnoreCase(requestMethod) ? WfsRequest.xml(request) : WfsRequest.kvp(request));
        } catch (WfsException e) {
            errorCode[0] = e.code;
            errorMessage[0] = e.getMessage();
            errorLocator[0] = e.locator;
        } catch (IOException | RuntimeException e) {
            errorCode[0] = "NoApplicableCode";
            errorMessage[0] = String.valueOf(e);
        }
        if (!errorCode[0].isEmpty()) {
            m_logBuffer.add(soeName + ": " + errorCode[0] + " (" + errorLocator[0] + ") " + errorMessage[0]);
        }
    }

    /** Hands out the next at most maxChar characters of the answer; nChar[0] is 0 at the end. */
    public synchronized void getNextChunkFromResponse(int maxChar, int[] nChar, String[] chunk) {
        Pending pending = m_pending.get() != null ? m_pending.get() : m_latest;
        String response = pending.text;
        int end = Math.min(response.length(), pending.position + Math.max(maxChar, 1));
        if (end < response.length() && Character.isHighSurrogate(response.charAt(end - 1)) && end - 1 > pending.position) {
            end--;
        }
        chunk[0] = response.substring(pending.position, end);
        nChar[0] = chunk[0].length();
        pending.position = end;
    }

    private String answer(WfsRequest r) throws WfsException, IOException {
        if (r.service != null && !r.service.equalsIgnoreCase("WFS")) {
            throw new WfsException("InvalidParameterValue", "The service " + r.service + " is not offered; use WFS", "service");
        }
        if (r.operation == null || r.operation.isEmpty()) {
            throw new WfsException("MissingParameterValue", "The parameter REQUEST is missing", "request");
        }
        if (r.operation.equalsIgnoreCase("GetCapabilities")) {
            return capabilities(r);
        }
        String version = r.version == null ? "2.0.0" : r.version;
        if (!version.equals("2.0.0") && !version.equals("1.1.0")) {
            throw new WfsException("InvalidParameterValue", "The version " + version + " is not supported", "version");
        }
        boolean v2 = version.equals("2.0.0");
        for (String operation : v2 ? OPERATIONS_20 : OPERATIONS_110) {
            if (operation.equalsIgnoreCase(r.operation)) {
                return operation(operation, r, v2);
            }
        }
        throw new WfsException("OperationNotSupported", "The operation " + r.operation + " is not supported in version " + version, r.operation);
    }

    private String operation(String operation, WfsRequest r, boolean v2) throws WfsException, IOException {
        String wfs = "xmlns:wfs=\"" + (v2 ? WFS20 : WFS110) + "\"";
        switch (operation) {
        case "DescribeFeatureType":
            List<FeatureStore.Type> types = new ArrayList<FeatureStore.Type>();
            for (String name : r.typeNames) {
                types.add(type(name, v2));
            }
            return m_store.describe(types.isEmpty() ? new ArrayList<FeatureStore.Type>(m_store.types.values()) : types, v2,
                    m_properties.getOrDefault("serviceURL", ""));
        case "GetFeature":
        case "GetPropertyValue":
            return features(operation.equals("GetFeature"), r, v2);
        case "ListStoredQueries":
            StringBuilder list = new StringBuilder(XML_DECLARATION).append("<wfs:ListStoredQueriesResponse ").append(wfs)
                    .append(m_store.namespaceDeclarations()).append('>');
            for (Map.Entry<String, Element> query : storedQueries().entrySet()) {
                list.append("<wfs:StoredQuery id=\"").append(escape(query.getKey())).append("\"><wfs:Title>")
                        .append(escape(title(query.getValue()))).append("</wfs:Title>");
                for (String type : returnTypes(query.getValue())) {
                    list.append("<wfs:ReturnFeatureType>").append(type).append("</wfs:ReturnFeatureType>");
                }
                list.append("</wfs:StoredQuery>");
            }
            return list.append("</wfs:ListStoredQueriesResponse>").toString();
        case "DescribeStoredQueries":
            StringBuilder descriptions = new StringBuilder(XML_DECLARATION).append("<wfs:DescribeStoredQueriesResponse ").append(wfs)
                    .append(" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"").append(m_store.namespaceDeclarations()).append('>');
            Map<String, Element> queries = storedQueries();
            for (String id : r.storedQueryIds.isEmpty() ? new ArrayList<String>(queries.keySet()) : r.storedQueryIds) {
                descriptions.append("<wfs:StoredQueryDescription id=\"").append(escape(id)).append("\">")
                        .append(content(storedQuery(queries, id))).append("</wfs:StoredQueryDescription>");
            }
            return descriptions.append("</wfs:DescribeStoredQueriesResponse>").toString();
        case "CreateStoredQuery":
            if (r.definitions.isEmpty()) {
                throw new WfsException("MissingParameterValue", "CreateStoredQuery needs a StoredQueryDefinition (XML, POST)", "StoredQueryDefinition");
            }
            synchronized (STORED_QUERIES) {
                for (Element definition : r.definitions) {
                    String id = definition.getAttribute("id");
                    if (storedQueries().containsKey(id)) {
                        throw new WfsException("DuplicateStoredQueryIdValue", "The stored query " + id + " exists already", id);
                    }
                    for (String type : returnTypes(definition)) {
                        type(type, true);
                    }
                }
                for (Element definition : r.definitions) {
                    save(definition);
                }
            }
            return XML_DECLARATION + "<wfs:CreateStoredQueryResponse " + wfs + " status=\"OK\"/>";
        default: // DropStoredQuery
            synchronized (STORED_QUERIES) {
                if (r.storedQueryId == null || !storedQueryFile(r.storedQueryId).delete()) {
                    throw new WfsException("InvalidParameterValue", "There is no stored query " + r.storedQueryId + " to drop", "id");
                }
            }
            return XML_DECLARATION + "<wfs:DropStoredQueryResponse " + wfs + " status=\"OK\"/>";
        }
    }

    /** GetFeature (or GetPropertyValue with its value reference) over the request's queries or stored query. */
    private String features(boolean getFeature, WfsRequest r, boolean v2) throws WfsException, IOException {
        List<WfsRequest.Query> queries = r.queries;
        boolean byId = GET_FEATURE_BY_ID.equals(r.storedQueryId);
        if (r.storedQueryId != null) {
            queries = storedQueryQueries(storedQuery(storedQueries(), r.storedQueryId), r.parameters);
        } else if (queries.isEmpty()) {
            throw new WfsException("MissingParameterValue", "The request names no feature type (TYPENAMES) and no stored query", v2 ? "typeNames" : "typeName");
        }
        if (!getFeature && (r.valueReference == null || r.valueReference.isEmpty())) {
            throw new WfsException("MissingParameterValue", "The parameter VALUEREFERENCE is missing", "valueReference");
        }
        int crs = m_crs.isEmpty() ? Gdb.SHAPE_SRID : m_crs.get(0);
        List<FeatureStore.Feature> matched = new ArrayList<FeatureStore.Feature>();
        for (WfsRequest.Query query : queries) {
            if (query.srsName != null && !query.srsName.isEmpty()) {
                crs = Geo.epsg(query.srsName);
                if (!m_crs.contains(crs)) {
                    throw new WfsException("InvalidParameterValue", "The CRS " + query.srsName + " is not offered", "srsName");
                }
            }
            for (String name : query.typeNames) {
                FeatureStore.Type type = type(name, v2);
                m_store.checkProperties(type, query.filter, getFeature ? null : r.valueReference);
                for (FeatureStore.Feature feature : m_store.features(type)) {
                    if ((query.resourceIds == null || query.resourceIds.contains(feature.id))
                            && (query.filter == null || FeatureStore.matches(feature, query.filter))
                            && (getFeature || FeatureStore.hasProperty(feature, r.valueReference))) {
                        matched.add(feature);
                    }
                }
            }
        }
        int returned = r.count < 0 ? matched.size() : Math.min(r.count, matched.size());
        StringBuilder out = new StringBuilder(XML_DECLARATION);
        if (byId) {
            if (matched.isEmpty()) {
                throw new WfsException("InvalidParameterValue", "There is no feature " + r.parameters.get("ID"), "ID");
            }
            m_store.write(out, matched.get(0), v2, crs);
            return out.insert(out.indexOf(" ", XML_DECLARATION.length()), " xmlns:gml=\"" + FeatureStore.GML32 + "\"" + m_store.namespaceDeclarations()).toString();
        }
        String root = getFeature ? "wfs:FeatureCollection" : "wfs:ValueCollection";
        out.append('<').append(root).append(" xmlns:wfs=\"").append(v2 ? WFS20 : WFS110).append("\" xmlns:gml=\"")
                .append(v2 ? FeatureStore.GML32 : FeatureStore.GML311).append('"').append(m_store.namespaceDeclarations())
                .append(" timeStamp=\"").append(Instant.now()).append('"');
        out.append(v2 ? " numberMatched=\"" + matched.size() + "\" numberReturned=\"" : " numberOfFeatures=\"").append(returned).append("\">");
        for (FeatureStore.Feature feature : matched.subList(0, returned)) {
            out.append(v2 ? "<wfs:member>" : "<gml:featureMember>");
            if (getFeature) {
                m_store.write(out, feature, v2, crs);
            } else {
                FeatureStore.writeValue(out, feature, r.valueReference, v2, crs);
            }
            out.append(v2 ? "</wfs:member>" : "</gml:featureMember>");
        }
        return out.append("</").append(root).append('>').toString();
    }

    /** The queries of a stored query with its parameters put in; GetFeatureById queries every type by ID. */
    private List<WfsRequest.Query> storedQueryQueries(Element definition, Map<String, String> parameters) throws WfsException {
        List<WfsRequest.Query> queries = new ArrayList<WfsRequest.Query>();
        Map<String, String> values = new HashMap<String, String>();
        for (Element parameter : WfsRequest.children(definition, "Parameter")) {
            String name = parameter.getAttribute("name");
            if (parameters.get(name) == null) {
                throw new WfsException("MissingParameterValue", "The stored query parameter " + name + " is missing", name);
            }
            values.put(name, parameters.get(name));
        }
        if (definition.getAttribute("id").equals(GET_FEATURE_BY_ID)) {
            WfsRequest.Query query = new WfsRequest.Query();
            query.typeNames.addAll(m_store.types.keySet());
            query.resourceIds = new ArrayList<String>();
            query.resourceIds.add(values.get("ID"));
            queries.add(query);
        }
        for (Element text : WfsRequest.children(definition, "QueryExpressionText")) {
            for (Element query : WfsRequest.children(text, "Query")) {
                Element bound = (Element) query.cloneNode(true);
                bind(bound, values);
                queries.add(WfsRequest.query(bound));
            }
        }
        return queries;
    }

    /** Replaces ${name} in the texts and attributes below a node by the parameter values. */
    private static void bind(Node node, Map<String, String> values) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.ATTRIBUTE_NODE) {
            String text = node.getNodeValue();
            for (Map.Entry<String, String> value : values.entrySet()) {
                text = text.replace("${" + value.getKey() + "}", value.getValue());
            }
            node.setNodeValue(text);
        }
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            bind(attributes.item(i), values);
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            bind(child, values);
        }
    }

    /** The stored queries of this service: GetFeatureById, then those created. */
    private Map<String, Element> storedQueries() throws WfsException, IOException {
        Map<String, Element> queries = new LinkedHashMap<String, Element>();
        StringBuilder types = new StringBuilder();
        for (String type : m_store.types.keySet()) {
            types.append(types.length() == 0 ? "" : " ").append(type);
        }
        queries.put(GET_FEATURE_BY_ID, WfsRequest.parse("<wfs:StoredQueryDefinition xmlns:wfs=\"" + WFS20 + "\" id=\"" + GET_FEATURE_BY_ID
                + "\"><wfs:Title>Get feature by identifier</wfs:Title><wfs:Parameter name=\"ID\" type=\"xs:string\"/>"
                + "<wfs:QueryExpressionText returnFeatureTypes=\"" + types + "\" language=\"urn:ogc:def:queryLanguage:OGC-WFS::WFS_QueryExpression\" isPrivate=\"true\"/>"
                + "</wfs:StoredQueryDefinition>").getDocumentElement());
        synchronized (STORED_QUERIES) {
            File[] files = new File(STORED_QUERIES, m_service).listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    Element definition = WfsRequest.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getDocumentElement();
                    queries.put(definition.getAttribute("id"), definition);
                }
            }
        }
        return queries;
    }

    private File storedQueryFile(String id) throws IOException {
        return new File(new File(STORED_QUERIES, m_service), URLEncoder.encode(id, "UTF-8") + ".xml");
    }

    /** Writes a created stored query to its file. */
    private void save(Element definition) throws IOException {
        File file = storedQueryFile(definition.getAttribute("id"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml(definition).getBytes(StandardCharsets.UTF_8));
    }

    private static Element storedQuery(Map<String, Element> queries, String id) throws WfsException {
        Element definition = queries.get(id);
        if (definition == null) {
            throw new WfsException("InvalidParameterValue", "There is no stored query " + id, "STOREDQUERY_ID");
        }
        return definition;
    }

    private static String title(Element definition) {
        List<Element> titles = WfsRequest.children(definition, "Title");
        return titles.isEmpty() ? definition.getAttribute("id") : titles.get(0).getTextContent().trim();
    }

    private static List<String> returnTypes(Element definition) {
        List<String> types = new ArrayList<String>();
        for (Element text : WfsRequest.children(definition, "QueryExpressionText")) {
            for (String type : text.getAttribute("returnFeatureTypes").trim().split("\\s+")) {
                if (!type.isEmpty() && !types.contains(type)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    /** The children of a definition as XML text. */
    private static String content(Element definition) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Element child : WfsRequest.children(definition, null)) {
            out.append(xml(child));
        }
        return out.toString();
    }

    /** An element as XML text. */
    private static String xml(Element element) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private FeatureStore.Type type(String name, boolean v2) throws WfsException {
        FeatureStore.Type type = m_store.type(name);
        if (type == null) {
            throw new WfsException("InvalidParameterValue", "iiWFSSyntaxErrors: the feature type " + name + " is not offered", v2 ? "typeNames" : "typeName");
        }
        return type;
    }

    /** The capabilities of the version asked (VERSION or the first supported of ACCEPTVERSIONS; 2.0.0 without either). */
    private String capabilities(WfsRequest r) throws WfsException, IOException {
        List<String> asked = r.acceptVersions.isEmpty() && r.version != null ? List.of(r.version) : r.acceptVersions;
        String version = asked.isEmpty() ? "2.0.0" : null;
        for (String v : asked) {
            if (version == null && (v.equals("2.0.0") || v.equals("1.1.0"))) {
                version = v;
            }
        }
        if (version == null) {
            throw new WfsException("VersionNegotiationFailed", "None of the versions " + asked + " is supported (2.0.0, 1.1.0)", "AcceptVersions");
        }
        boolean v2 = version.equals("2.0.0");
        String ows = v2 ? "http://www.opengis.net/ows/1.1" : "http://www.opengis.net/ows";
        Element service = WfsRequest.children(m_config, "service").get(0);
        Element provider = WfsRequest.children(m_config, "provider").get(0);
        StringBuilder out = new StringBuilder(XML_DECLARATION);
        out.append("<wfs:WFS_Capabilities version=\"").append(version).append("\" xmlns:wfs=\"").append(v2 ? WFS20 : WFS110)
                .append("\" xmlns:ows=\"").append(ows).append("\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:gml=\"")
                .append(v2 ? FeatureStore.GML32 : FeatureStore.GML311).append("\" xmlns:")
                .append(v2 ? "fes=\"http://www.opengis.net/fes/2.0\"" : "ogc=\"http://www.opengis.net/ogc\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"").append(m_store.namespaceDeclarations())
                .append(" xsi:schemaLocation=\"").append(v2 ? WFS20 + " http://schemas.opengis.net/wfs/2.0/wfs.xsd"
                        : WFS110 + " http://schemas.opengis.net/wfs/1.1.0/wfs.xsd").append("\">");
        out.append("<ows:ServiceIdentification>").append(element("ows:Title", service.getAttribute("title")))
                .append(element("ows:Abstract", service.getAttribute("abstract"))).append("<ows:Keywords>");
        for (String keyword : service.getAttribute("keywords").split(",")) {
            out.append(element("ows:Keyword", keyword.trim()));
        }
        out.append("</ows:Keywords><ows:ServiceType>WFS</ows:ServiceType><ows:ServiceTypeVersion>2.0.0</ows:ServiceTypeVersion>")
                .append("<ows:ServiceTypeVersion>1.1.0</ows:ServiceTypeVersion>")
                .append(element("ows:AccessConstraints", service.getAttribute("accessConstraints"))).append("</ows:ServiceIdentification>");
        out.append("<ows:ServiceProvider>").append(element("ows:ProviderName", provider.getAttribute("name")))
                .append("<ows:ProviderSite xlink:href=\"").append(escape(provider.getAttribute("site"))).append("\"/><ows:ServiceContact>")
                .append(element("ows:IndividualName", provider.getAttribute("individual")))
                .append(element("ows:PositionName", provider.getAttribute("position"))).append("<ows:ContactInfo><ows:Phone>")
                .append(element("ows:Voice", provider.getAttribute("voice"))).append(element("ows:Facsimile", provider.getAttribute("facsimile")))
                .append("</ows:Phone><ows:Address>").append(element("ows:City", provider.getAttribute("city")))
                .append(element("ows:AdministrativeArea", provider.getAttribute("area")))
                .append(element("ows:PostalCode", provider.getAttribute("postCode"))).append(element("ows:Country", provider.getAttribute("country")))
                .append(element("ows:ElectronicMailAddress", provider.getAttribute("email")))
                .append("</ows:Address></ows:ContactInfo></ows:ServiceContact></ows:ServiceProvider>");
        out.append("<ows:OperationsMetadata>");
        for (String operation : v2 ? OPERATIONS_20 : OPERATIONS_110) {
            out.append("<ows:Operation name=\"").append(operation).append("\"><ows:DCP><ows:HTTP><ows:Get xlink:href=\"")
                    .append(escape(service.getAttribute("getUrl"))).append("\"/><ows:Post xlink:href=\"")
                    .append(escape(service.getAttribute("postUrl"))).append("\"/></ows:HTTP></ows:DCP></ows:Operation>");
        }
        if (v2) {
            for (String constraint : new String[] {"ImplementsBasicWFS", "ManageStoredQueries"}) {
                out.append("<ows:Constraint name=\"").append(constraint)
                        .append("\"><ows:NoValues/><ows:DefaultValue>TRUE</ows:DefaultValue></ows:Constraint>");
            }
        }
        out.append("</ows:OperationsMetadata><wfs:FeatureTypeList>");
        for (FeatureStore.Type type : m_store.types.values()) {
            out.append("<wfs:FeatureType>").append(element("wfs:Name", type.qname())).append(element("wfs:Title", type.title));
            for (int i = 0; i < m_crs.size(); i++) {
                out.append(element(v2 ? (i == 0 ? "wfs:DefaultCRS" : "wfs:OtherCRS") : (i == 0 ? "wfs:DefaultSRS" : "wfs:OtherSRS"),
                        Geo.srsName(m_crs.get(i), v2)));
            }
            double[] extent = m_store.extent(type);
            out.append("<ows:WGS84BoundingBox>").append(element("ows:LowerCorner", Geo.number(extent[0]) + " " + Geo.number(extent[1])))
                    .append(element("ows:UpperCorner", Geo.number(extent[2]) + " " + Geo.number(extent[3])))
                    .append("</ows:WGS84BoundingBox></wfs:FeatureType>");
        }
        out.append("</wfs:FeatureTypeList>");
        out.append(v2 ? "<fes:Filter_Capabilities><fes:Conformance><fes:Constraint name=\"ImplementsResourceId\"><ows:NoValues/>"
                + "<ows:DefaultValue>TRUE</ows:DefaultValue></fes:Constraint></fes:Conformance></fes:Filter_Capabilities>"
                : "<ogc:Filter_Capabilities><ogc:Spatial_Capabilities><ogc:GeometryOperands><ogc:GeometryOperand>gml:Envelope"
                + "</ogc:GeometryOperand></ogc:GeometryOperands><ogc:SpatialOperators><ogc:SpatialOperator name=\"BBOX\"/>"
                + "</ogc:SpatialOperators></ogc:Spatial_Capabilities><ogc:Id_Capabilities><ogc:FID/></ogc:Id_Capabilities>"
                + "</ogc:Filter_Capabilities>");
        return out.append("</wfs:WFS_Capabilities>").toString();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    /** Escapes text for XML content and attributes. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
