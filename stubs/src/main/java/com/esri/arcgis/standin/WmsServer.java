/* Part of the map server's stand-in (not host API): the map service's own WMS, the extension "WMSServer" (IWMSServer), over the map's layers and tables. */
package com.esri.arcgis.standin;

import com.esri.arcgis.carto.IMapLayerInfo;
import com.esri.arcgis.carto.IMapLayerInfos;
import com.esri.arcgis.carto.IMapServerInfo;
import com.esri.arcgis.carto.IMapTableInfo3;
import com.esri.arcgis.carto.IWMSServer;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.geodatabase.IFeature;
import com.esri.arcgis.geodatabase.IFeatureCursor;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.geodatabase.IRow;
import com.esri.arcgis.geodatabase.QueryFilter;
import com.esri.arcgis.geodatabase.esriFieldType;
import com.esri.arcgis.geometry.Envelope;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IGeographicCoordinateSystem;
import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.geometry.SpatialReferenceEnvironment;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectHelper;
import com.esri.arcgis.server.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WMS 1.1.1 and 1.3.0 of the map service. Its layers are the map's layers, listed top-down in
 * reverse drawing order (the map's last top-level layer first, and so on inside group layers) and
 * named by their position in that list ("0", "1", …); a request may also name a layer by its map
 * layer name. GetMap and GetLegendGraphic give a blank image of the asked size and format (no
 * renderer), GetFeatureInfo the rows of the queried layers' tables whose shapes are at the pixel,
 * GetStyles an SLD with the default style of each layer, GetSchemaExtension a small schema. Errors
 * are service exception reports.
 */
public class WmsServer implements IServerObjectExtension, IWMSServer {

    private static final String NS_WMS = "http://www.opengis.net/wms";
    private static final String NS_SLD = "http://www.opengis.net/sld";
    private static final String NS_OGC = "http://www.opengis.net/ogc";
    private static final String NS_XLINK = "http://www.w3.org/1999/xlink";
    private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";
    private static final String NS_XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String[] IMAGE_FORMATS = {"image/png", "image/jpeg", "image/gif", "image/bmp"};
    private static final int MAX_SIZE = 4096;
    /** Pixels around the asked one in which GetFeatureInfo finds features. */
    private static final int TOLERANCE = 3;

    private final MapServer m_map;

    public WmsServer(MapServer map) {
        m_map = map;
    }

    /**
     * The helper is ignored and the map comes from the constructor. An extension under ArcGIS
     * Server gets its server object from the helper passed to init.
     */
    public void init(IServerObjectHelper soh) {
    }

    public void shutdown() {
    }

    /** The request of a query string: its parameters, names upper-cased and values URL-decoded, as a JSON object. */
    public String getToPost(String query) {
        JSONObject request = new JSONObject();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                request.put(decode(eq < 0 ? pair : pair.substring(0, eq)).toUpperCase(Locale.ROOT), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return request.toString();
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return value; // not URL-encoded
        }
    }

    /** Answers a request of getToPost; mimeType[0] gets the content type of the answer. */
    public byte[] getData(String capabilities, String request, String[] mimeType) throws IOException {
        JSONObject params = new JSONObject(request);
        boolean v130 = !"1.1.1".equals(param(params, "VERSION", "1.3.0"));
        try {
            String operation = required(params, "REQUEST");
            switch (operation.toLowerCase(Locale.ROOT)) {
            case "getcapabilities":
                return capabilities(v130, mimeType);
            case "getmap":
                return map(params, v130, mimeType);
            case "getlegendgraphic":
                return legend(params, mimeType);
            case "getfeatureinfo":
                return featureInfo(params, v130, mimeType);
            case "getstyles":
                return styles(params, mimeType);
            case "getschemaextension":
                return schemaExtension(mimeType);
            default:
                throw new WmsException("OperationNotSupported", "unknown REQUEST " + operation);
            }
        } catch (WmsException e) {
            return report(e, v130, mimeType);
        }
    }

    // ---- GetCapabilities

    private byte[] capabilities(boolean v130, String[] mimeType) throws IOException {
        Document doc = newDocument();
        String ns = v130 ? NS_WMS : null;
        Element root = (Element) doc.appendChild(doc.createElementNS(ns, v130 ? "WMS_Capabilities" : "WMT_MS_Capabilities"));
        root.setAttribute("version", v130 ? "1.3.0" : "1.1.1");
        root.setAttributeNS(NS_XMLNS, "xmlns:xlink", NS_XLINK);
        if (v130) {
            root.setAttributeNS(NS_XMLNS, "xmlns:sld", NS_SLD);
            root.setAttributeNS(NS_XMLNS, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation",
                    NS_WMS + " http://schemas.opengis.net/wms/1.3.0/capabilities_1_3_0.xsd");
        }
        String url = serviceURL();
        Element service = el(root, "Service", null);
        el(service, "Name", v130 ? "WMS" : "OGC:WMS");
        el(service, "Title", m_map.getConfigurationName());
        el(service, "Abstract", "");
        el(service, "KeywordList", null);
        link(el(service, "OnlineResource", null), url);
        Element contact = el(service, "ContactInformation", null);
        Element primary = el(contact, "ContactPersonPrimary", null);
        el(primary, "ContactPerson", "");
        el(primary, "ContactOrganization", "");
        el(contact, "ContactPosition", "");
        Element address = el(contact, "ContactAddress", null);
        for (String name : new String[] {"AddressType", "Address", "City", "StateOrProvince", "PostCode", "Country"}) {
            el(address, name, "");
        }
        el(contact, "ContactVoiceTelephone", "");
        el(contact, "ContactFacsimileTelephone", "");
        el(contact, "ContactElectronicMailAddress", "");
        el(service, "Fees", "");
        el(service, "AccessConstraints", "");
        if (v130) {
            el(service, "MaxWidth", String.valueOf(MAX_SIZE));
            el(service, "MaxHeight", String.valueOf(MAX_SIZE));
        }
        Element capability = el(root, "Capability", null);
        Element request = el(capability, "Request", null);
        operation(request, ns, ns, "GetCapabilities", url, v130 ? "text/xml" : "application/vnd.ogc.wms_xml");
        operation(request, ns, ns, "GetMap", url, IMAGE_FORMATS);
        operation(request, ns, ns, "GetFeatureInfo", url, "text/xml", "text/html");
        operation(request, v130 ? NS_SLD : null, ns, "GetLegendGraphic", url, IMAGE_FORMATS);
        operation(request, v130 ? NS_SLD : null, ns, "GetStyles", url, "application/vnd.ogc.sld+xml");
        Element exception = el(capability, "Exception", null);
        for (String format : v130 ? new String[] {"application/vnd.ogc.se_xml", "text/xml", "XML"} : new String[] {"application/vnd.ogc.se_xml"}) {
            el(exception, "Format", format);
        }
        IMapServerInfo info = m_map.getServerInfo("");
        Element top = el(capability, "Layer", null);
        el(top, "Title", m_map.getDefaultMapName());
        ISpatialReference sr = info.getFullExtent().getSpatialReference();
        for (String crs : v130 ? new String[] {"EPSG:" + sr.getFactoryCode(), "CRS:84", "EPSG:4326"} : new String[] {"EPSG:" + sr.getFactoryCode(), "EPSG:4326"}) {
            el(top, v130 ? "CRS" : "SRS", crs);
        }
        bounds(top, info.getFullExtent(), v130);
        appendLayers(top, topLevel(), new int[1], url, v130);
        return serialize(doc, v130 ? null : "http://schemas.opengis.net/wms/1.1.1/WMS_MS_Capabilities.dtd", mimeType, v130 ? "text/xml" : "application/vnd.ogc.wms_xml");
    }

    private void operation(Element request, String ns, String contentNs, String name, String url, String... formats) {
        Element operation = el(request, ns, (NS_SLD.equals(ns) ? "sld:" : "") + name, null);
        for (String format : formats) {
            el(operation, contentNs, "Format", format);
        }
        Element http = el(el(operation, contentNs, "DCPType", null), "HTTP", null);
        link(el(el(http, "Get", null), "OnlineResource", null), url + "?");
        link(el(el(http, "Post", null), "OnlineResource", null), url);
    }

    private void appendLayers(Element parent, List<IMapLayerInfo> layers, int[] position, String url, boolean v130) throws IOException {
        for (IMapLayerInfo layer : layers) {
            Element element = el(parent, "Layer", null);
            element.setAttribute("queryable", layer.isFeatureLayer() ? "1" : "0");
            String name = String.valueOf(position[0]++);
            el(element, "Name", name);
            el(element, "Title", layer.getName());
            bounds(element, layer.getExtent(), v130);
            Element style = el(element, "Style", null);
            el(style, "Name", "default");
            el(style, "Title", layer.getName());
            Element legend = el(style, "LegendURL", null);
            legend.setAttribute("width", "16");
            legend.setAttribute("height", String.valueOf(16 * leaves(layer).size()));
            el(legend, "Format", "image/png");
            link(el(legend, "OnlineResource", null), url + "?request=GetLegendGraphic&version=" + (v130 ? "1.3.0" : "1.1.1") + "&format=image/png&layer=" + name);
            appendLayers(element, subLayers(layer), position, url, v130);
        }
    }

    /** The geographic box and the box in the map's spatial reference (and in CRS:84 for 1.3.0). */
    private void bounds(Element layer, IEnvelope extent, boolean v130) throws IOException {
        ISpatialReference sr = extent.getSpatialReference();
        IEnvelope geographic = box(new double[] {extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax()}, sr);
        geographic.project(new SpatialReferenceEnvironment().createSpatialReference(4326));
        if (v130) {
            Element box = el(layer, "EX_GeographicBoundingBox", null);
            el(box, "westBoundLongitude", String.valueOf(geographic.getXMin()));
            el(box, "eastBoundLongitude", String.valueOf(geographic.getXMax()));
            el(box, "southBoundLatitude", String.valueOf(geographic.getYMin()));
            el(box, "northBoundLatitude", String.valueOf(geographic.getYMax()));
            boundingBox(layer, "CRS", "CRS:84", geographic, false);
        } else {
            boundingBox(layer, null, "LatLonBoundingBox", geographic, false);
        }
        boundingBox(layer, v130 ? "CRS" : "SRS", "EPSG:" + sr.getFactoryCode(), extent, v130 && sr instanceof IGeographicCoordinateSystem);
    }

    private void boundingBox(Element layer, String crsAttribute, String crs, IEnvelope extent, boolean latLon) throws IOException {
        Element box = el(layer, crsAttribute == null ? crs : "BoundingBox", null);
        if (crsAttribute != null) {
            box.setAttribute(crsAttribute, crs);
        }
        box.setAttribute("minx", String.valueOf(latLon ? extent.getYMin() : extent.getXMin()));
        box.setAttribute("miny", String.valueOf(latLon ? extent.getXMin() : extent.getYMin()));
        box.setAttribute("maxx", String.valueOf(latLon ? extent.getYMax() : extent.getXMax()));
        box.setAttribute("maxy", String.valueOf(latLon ? extent.getXMax() : extent.getYMax()));
    }

    // ---- the layers

    private Map<Integer, IMapLayerInfo> layerInfos() throws IOException {
        Map<Integer, IMapLayerInfo> layers = new LinkedHashMap<Integer, IMapLayerInfo>();
        IMapLayerInfos infos = m_map.getServerInfo("").getMapLayerInfos();
        for (int i = 0; i < infos.getCount(); i++) {
            layers.put(infos.getElement(i).getID(), infos.getElement(i));
        }
        return layers;
    }

    private List<IMapLayerInfo> topLevel() throws IOException {
        List<IMapLayerInfo> top = new ArrayList<IMapLayerInfo>();
        for (IMapLayerInfo layer : layerInfos().values()) {
            if (layer.getParentLayerID() == -1) {
                top.add(0, layer);
            }
        }
        return top;
    }

    private List<IMapLayerInfo> subLayers(IMapLayerInfo layer) throws IOException {
        Map<Integer, IMapLayerInfo> all = layerInfos();
        List<IMapLayerInfo> subLayers = new ArrayList<IMapLayerInfo>();
        for (int i = 0; i < layer.getSubLayers().getCount(); i++) {
            subLayers.add(0, all.get(layer.getSubLayers().getElement(i)));
        }
        return subLayers;
    }

    /** The layers in capabilities order: each followed by its sub layers. */
    private List<IMapLayerInfo> ordered(List<IMapLayerInfo> layers, List<IMapLayerInfo> into) throws IOException {
        for (IMapLayerInfo layer : layers) {
            into.add(layer);
            ordered(subLayers(layer), into);
        }
        return into;
    }

    /** The feature layers of a layer: itself, or those below a group layer. */
    private List<IMapLayerInfo> leaves(IMapLayerInfo layer) throws IOException {
        if (!layer.isComposite()) {
            return Collections.singletonList(layer);
        }
        List<IMapLayerInfo> leaves = new ArrayList<IMapLayerInfo>();
        for (IMapLayerInfo subLayer : subLayers(layer)) {
            leaves.addAll(leaves(subLayer));
        }
        return leaves;
    }

    /** The layers of a comma list of WMS names (positions) or map layer names. */
    private List<IMapLayerInfo> resolve(String names) throws IOException {
        List<IMapLayerInfo> ordered = ordered(topLevel(), new ArrayList<IMapLayerInfo>());
        List<IMapLayerInfo> layers = new ArrayList<IMapLayerInfo>();
        for (String name : names.split(",", -1)) {
            IMapLayerInfo found = null;
            if (name.matches("\\d+") && Integer.parseInt(name) < ordered.size()) {
                found = ordered.get(Integer.parseInt(name));
            }
            for (IMapLayerInfo layer : ordered) {
                found = found == null && layer.getName().equals(name) ? layer : found;
            }
            if (found == null) {
                throw new WmsException("LayerNotDefined", "unknown layer '" + name + "'");
            }
            layers.add(found);
        }
        return layers;
    }

    // ---- GetMap, GetLegendGraphic

    private byte[] map(JSONObject params, boolean v130, String[] mimeType) throws IOException {
        List<IMapLayerInfo> layers = resolve(required(params, "LAYERS"));
        List<String> styles = Arrays.asList(param(params, "STYLES", "").split(",", -1));
        if (!param(params, "STYLES", "").isEmpty() && styles.size() != layers.size()) {
            throw new WmsException("StyleNotDefined", "one style per layer is needed");
        }
        checkStyles(params, styles);
        crs(params, v130);
        bbox(params, false);
        // LAYERS, STYLES, the CRS and BBOX are only checked, and the answer does not depend on
        // them. ArcGIS Server's WMS draws the asked layers over the box. Here the image is blank
        // and depends only on WIDTH, HEIGHT, FORMAT, TRANSPARENT and BGCOLOR.
        return image(params, number(params, "WIDTH", null), number(params, "HEIGHT", null), mimeType);
    }

    private byte[] legend(JSONObject params, String[] mimeType) throws IOException {
        IMapLayerInfo layer = resolve(required(params, "LAYER")).get(0);
        checkStyles(params, Collections.singletonList(param(params, "STYLE", "")));
        // The legend is blank as well. By default it is 16 pixels wide and 16 high per feature
        // layer under LAYER, so a group of three gives 16 by 48. ArcGIS Server draws each layer's
        // symbols instead.
        return image(params, number(params, "WIDTH", 16), number(params, "HEIGHT", 16 * leaves(layer).size()), mimeType);
    }

    /** A style is the default one, or one of the SLD (SLD_BODY, or SLD by URL) whose named layers must be map layers. */
    private void checkStyles(JSONObject params, List<String> styles) throws IOException {
        List<String> defined = new ArrayList<String>(Arrays.asList("", "default"));
        Document sld = sld(params);
        if (sld != null) {
            NodeList names = sld.getElementsByTagNameNS(NS_SLD, "Name");
            for (int i = 0; i < names.getLength(); i++) {
                String parent = names.item(i).getParentNode().getLocalName();
                if (parent.equals("NamedLayer")) {
                    resolve(names.item(i).getTextContent().trim());
                } else if (parent.equals("UserStyle") || parent.equals("NamedStyle")) {
                    defined.add(names.item(i).getTextContent().trim());
                }
            }
        }
        for (String style : styles) {
            if (!defined.contains(style)) {
                throw new WmsException("StyleNotDefined", "unknown style '" + style + "'");
            }
        }
    }

    private Document sld(JSONObject params) throws IOException {
        String body = param(params, "SLD_BODY", "");
        String url = param(params, "SLD", "");
        if (body.isEmpty() && url.isEmpty()) {
            return null;
        }
        try {
            InputStream in;
            if (!body.isEmpty()) {
                in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            } else if (url.startsWith(m_map.getVirtualOutputDirectory())) {
                in = new java.io.FileInputStream(new File(m_map.getPhysicalOutputDirectory(), url.substring(m_map.getVirtualOutputDirectory().length())));
            } else {
                in = new URL(url).openStream();
            }
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                return factory.newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new WmsException("InvalidParameterValue", "the SLD can't be read: " + e.getMessage());
        }
    }

    /** A blank image (BGCOLOR, white by default, or transparent) of the size and FORMAT asked for. */
    private byte[] image(JSONObject params, int width, int height, String[] mimeType) throws IOException {
        String format = param(params, "FORMAT", "image/png");
        String type = format.replaceFirst("^image/", "").replaceFirst(";.*", "").toLowerCase(Locale.ROOT);
        if (!Arrays.asList(IMAGE_FORMATS).contains("image/" + type)) {
            throw new WmsException("InvalidFormat", "unsupported FORMAT " + format);
        }
        if (width < 1 || height < 1 || width > MAX_SIZE || height > MAX_SIZE) {
            throw new WmsException("InvalidParameterValue", "WIDTH and HEIGHT must be 1 to " + MAX_SIZE);
        }
        boolean transparent = "true".equalsIgnoreCase(param(params, "TRANSPARENT", "false")) && (type.equals("png") || type.equals("gif"));
        BufferedImage image = new BufferedImage(width, height, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        if (!transparent) {
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(color(param(params, "BGCOLOR", "0xFFFFFF"))));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, type, out);
        mimeType[0] = "image/" + type;
        return out.toByteArray();
    }

    // ---- GetFeatureInfo

    private byte[] featureInfo(JSONObject params, boolean v130, String[] mimeType) throws IOException {
        List<IMapLayerInfo> queried = new ArrayList<IMapLayerInfo>();
        for (IMapLayerInfo layer : resolve(required(params, "QUERY_LAYERS"))) {
            queried.addAll(leaves(layer));
        }
        String format = param(params, "INFO_FORMAT", "text/xml");
        if (!format.equals("text/xml") && !format.equals("text/html")) {
            throw new WmsException("InvalidFormat", "unsupported INFO_FORMAT " + format);
        }
        ISpatialReference sr = crs(params, v130);
        double[] bbox = bbox(params, v130 && sr instanceof IGeographicCoordinateSystem && !"CRS:84".equals(param(params, "CRS", "")));
        int width = number(params, "WIDTH", null);
        int height = number(params, "HEIGHT", null);
        int i = number(params, v130 ? "I" : "X", null);
        int j = number(params, v130 ? "J" : "Y", null);
        if (i < 0 || j < 0 || i >= width || j >= height) {
            throw new WmsException(v130 ? "InvalidPoint" : "InvalidParameterValue", "the pixel is outside the map");
        }
        double dx = (bbox[2] - bbox[0]) / width;
        double dy = (bbox[3] - bbox[1]) / height;
        double x = bbox[0] + (i + 0.5) * dx;
        double y = bbox[3] - (j + 0.5) * dy;
        double[] click = {x - TOLERANCE * dx, y - TOLERANCE * dy, x + TOLERANCE * dx, y + TOLERANCE * dy};
        int count = number(params, "FEATURE_COUNT", 1);
        Map<String, List<Map<String, String>>> found = new LinkedHashMap<String, List<Map<String, String>>>();
        for (IMapLayerInfo layer : queried) {
            found.put(layer.getName(), features(layer, click, sr, count));
        }
        return format.equals("text/html") ? html(found, mimeType) : xml(found, mimeType);
    }

    /** The rows (fields without the shape) of the layer's table, under its definition expression, whose shapes meet the click box. */
    private List<Map<String, String>> features(IMapLayerInfo layer, double[] click, ISpatialReference sr, int count) throws IOException {
        String[] definition = new String[1];
        ((IMapTableInfo3) layer).getDefinitionExpression(definition);
        QueryFilter filter = new QueryFilter();
        filter.setWhereClause(definition[0]);
        filter.setPostfixClause("ORDER BY OBJECTID");
        IFeatureCursor cursor = ((GdbTable) m_map.getDataSource("", layer.getID())).search(filter, false);
        List<Map<String, String>> features = new ArrayList<Map<String, String>>();
        for (IFeature feature = cursor.nextFeature(); feature != null && features.size() < count; feature = cursor.nextFeature()) {
            IGeometry shape = feature.getShape();
            IEnvelope box = box(click, sr);
            box.project(shape.getSpatialReference());
            if (meets(shape, box)) {
                IRow row = (IRow) feature;
                IFields fields = row.getFields();
                Map<String, String> values = new LinkedHashMap<String, String>();
                for (int f = 0; f < fields.getFieldCount(); f++) {
                    if (fields.getField(f).getType() != esriFieldType.esriFieldTypeGeometry) {
                        values.put(fields.getField(f).getName(), String.valueOf(row.getValue(f)));
                    }
                }
                features.add(values);
            }
        }
        return features;
    }

    private static boolean meets(IGeometry shape, IEnvelope box) throws IOException {
        if (shape instanceof IPoint) {
            IPoint p = (IPoint) shape;
            return p.getX() >= box.getXMin() && p.getX() <= box.getXMax() && p.getY() >= box.getYMin() && p.getY() <= box.getYMax();
        }
        IEnvelope e = (IEnvelope) shape;
        return e.getXMin() <= box.getXMax() && e.getXMax() >= box.getXMin() && e.getYMin() <= box.getYMax() && e.getYMax() >= box.getYMin();
    }

    private byte[] xml(Map<String, List<Map<String, String>>> found, String[] mimeType) throws IOException {
        Document doc = newDocument();
        Element response = (Element) doc.appendChild(doc.createElement("FeatureInfoResponse"));
        for (Map.Entry<String, List<Map<String, String>>> layer : found.entrySet()) {
            Element collection = el(response, "FeatureInfoCollection", null);
            collection.setAttribute("layername", layer.getKey());
            for (Map<String, String> feature : layer.getValue()) {
                Element info = el(collection, "FeatureInfo", null);
                for (Map.Entry<String, String> value : feature.entrySet()) {
                    Element field = el(info, "Field", null);
                    el(field, "FieldName", value.getKey());
                    el(field, "FieldValue", value.getValue());
                }
            }
        }
        return serialize(doc, null, mimeType, "text/xml");
    }

    private byte[] html(Map<String, List<Map<String, String>>> found, String[] mimeType) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>");
        for (Map.Entry<String, List<Map<String, String>>> layer : found.entrySet()) {
            html.append("<h5>").append(escape(layer.getKey())).append("</h5>");
            for (Map<String, String> feature : layer.getValue()) {
                html.append("<table>");
                for (Map.Entry<String, String> value : feature.entrySet()) {
                    html.append("<tr><th>").append(escape(value.getKey())).append("</th><td>").append(escape(value.getValue())).append("</td></tr>");
                }
                html.append("</table>");
            }
        }
        mimeType[0] = "text/html";
        return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- GetStyles, GetSchemaExtension

    /** An SLD with one named layer per feature layer asked for (by the name it was asked by) and its default style. */
    private byte[] styles(JSONObject params, String[] mimeType) throws IOException {
        Document doc = newDocument();
        Element sld = (Element) doc.appendChild(doc.createElementNS(NS_SLD, "sld:StyledLayerDescriptor"));
        sld.setAttribute("version", "1.0.0");
        sld.setAttributeNS(NS_XMLNS, "xmlns:ogc", NS_OGC);
        String[] names = required(params, "LAYERS").split(",");
        List<IMapLayerInfo> layers = resolve(required(params, "LAYERS"));
        for (int i = 0; i < layers.size(); i++) {
            for (IMapLayerInfo layer : leaves(layers.get(i))) {
                Element namedLayer = el(sld, "sld:NamedLayer", null);
                el(namedLayer, "sld:Name", layer == layers.get(i) ? names[i] : layer.getName());
                Element style = el(namedLayer, "sld:UserStyle", null);
                el(style, "sld:Name", "default");
                el(style, "sld:Title", layer.getName());
                el(style, "sld:IsDefault", "1");
                Element rule = el(el(style, "sld:FeatureTypeStyle", null), "sld:Rule", null);
                IFeature first = ((GdbTable) m_map.getDataSource("", layer.getID())).search(null, false).nextFeature();
                if (first != null && first.getShape() instanceof IPoint) {
                    el(el(el(el(rule, "sld:PointSymbolizer", null), "sld:Graphic", null), "sld:Mark", null), "sld:WellKnownName", "circle");
                } else {
                    el(el(el(rule, "sld:PolygonSymbolizer", null), "sld:Stroke", null), "sld:CssParameter", "#000000").setAttribute("name", "stroke");
                }
            }
        }
        return serialize(doc, null, mimeType, "application/vnd.ogc.sld+xml");
    }

    /** The schema of the operations this WMS adds to the standard ones. */
    private byte[] schemaExtension(String[] mimeType) throws IOException {
        Document doc = newDocument();
        Element schema = (Element) doc.appendChild(doc.createElementNS(NS_XSD, "xsd:schema"));
        schema.setAttribute("targetNamespace", NS_WMS);
        schema.setAttribute("elementFormDefault", "qualified");
        schema.setAttributeNS(NS_XMLNS, "xmlns:wms", NS_WMS);
        Element documentation = el(el(schema, "xsd:annotation", null), "xsd:documentation", "Extended operations of " + m_map.getConfigurationName());
        documentation.setAttribute("source", serviceURL());
        Element schemaImport = el(schema, "xsd:import", null);
        schemaImport.setAttribute("namespace", NS_WMS);
        schemaImport.setAttribute("schemaLocation", "http://schemas.opengis.net/wms/1.3.0/capabilities_1_3_0.xsd");
        for (String operation : new String[] {"GetLegendGraphic", "GetStyles", "GetSchemaExtension"}) {
            Element element = el(schema, "xsd:element", null);
            element.setAttribute("name", operation);
            element.setAttribute("type", "wms:OperationType");
            element.setAttribute("substitutionGroup", "wms:_ExtendedOperation");
        }
        return serialize(doc, null, mimeType, "text/xml");
    }

    // ---- parameters and answers

    private static String param(JSONObject params, String name, String defaultValue) {
        return params.has(name) ? params.getString(name) : defaultValue;
    }

    private static String required(JSONObject params, String name) {
        String value = param(params, name, "");
        if (value.isEmpty()) {
            throw new WmsException("MissingParameterValue", name + " is missing");
        }
        return value;
    }

    private static int number(JSONObject params, String name, Integer defaultValue) {
        String value = defaultValue == null ? required(params, name) : param(params, name, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new WmsException("InvalidParameterValue", name + " is no number: " + value);
        }
    }

    private static int color(String value) {
        try {
            return Integer.parseInt(value.replaceFirst("^(0[xX]|#)", ""), 16);
        } catch (NumberFormatException e) {
            throw new WmsException("InvalidParameterValue", "BGCOLOR is no colour: " + value);
        }
    }

    private static ISpatialReference crs(JSONObject params, boolean v130) throws IOException {
        String crs = required(params, v130 ? "CRS" : "SRS");
        try {
            return new SpatialReferenceEnvironment().createSpatialReference(crs.equals("CRS:84") ? 4326 : Integer.parseInt(crs.replaceFirst("^EPSG:", "")));
        } catch (NumberFormatException | IOException e) {
            throw new WmsException(v130 ? "InvalidCRS" : "InvalidSRS", "unsupported " + crs);
        }
    }

    /** BBOX as xmin, ymin, xmax, ymax (given latitude first when latLon: 1.3.0 in a geographic EPSG code). */
    private static double[] bbox(JSONObject params, boolean latLon) {
        String[] values = required(params, "BBOX").split(",");
        try {
            double[] c = new double[4];
            for (int i = 0; i < 4 && values.length == 4; i++) {
                c[i] = Double.parseDouble(values[latLon ? i ^ 1 : i].trim());
            }
            if (values.length == 4 && c[0] < c[2] && c[1] < c[3]) {
                return c;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new WmsException("InvalidParameterValue", "BBOX must be minx,miny,maxx,maxy");
    }

    private static IEnvelope box(double[] c, ISpatialReference sr) throws IOException {
        IEnvelope box = new Envelope();
        box.putCoords(c[0], c[1], c[2], c[3]);
        box.setSpatialReferenceByRef(sr);
        return box;
    }

    private String serviceURL() throws IOException {
        return HostSettings.current().getBaseURL() + "/services/" + m_map.getConfigurationName() + "/MapServer/WMSServer";
    }

    private byte[] report(WmsException e, boolean v130, String[] mimeType) throws IOException {
        Document doc = newDocument();
        Element report = (Element) doc.appendChild(doc.createElementNS(v130 ? NS_OGC : null, "ServiceExceptionReport"));
        report.setAttribute("version", v130 ? "1.3.0" : "1.1.1");
        el(report, "ServiceException", e.getMessage()).setAttribute("code", e.m_code);
        return serialize(doc, null, mimeType, v130 ? "text/xml" : "application/vnd.ogc.se_xml");
    }

    private static Document newDocument() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Element el(Element parent, String name, String text) {
        return el(parent, parent.getNamespaceURI(), name, text);
    }

    private static Element el(Element parent, String ns, String name, String text) {
        Element element = parent.getOwnerDocument().createElementNS(ns, name);
        if (text != null) {
            element.setTextContent(text);
        }
        return (Element) parent.appendChild(element);
    }

    private static void link(Element onlineResource, String href) {
        onlineResource.setAttributeNS(NS_XLINK, "xlink:type", "simple");
        onlineResource.setAttributeNS(NS_XLINK, "xlink:href", href);
    }

    private static byte[] serialize(Document doc, String doctype, String[] mimeType, String contentType) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            if (doctype != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            mimeType[0] = contentType;
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A WMS service exception with its code. */
    private static class WmsException extends RuntimeException {

        private final String m_code;

        WmsException(String code, String message) {
            super(message);
            m_code = code;
        }
    }
}
