/* Part of the WFS engine stand-in (not host API): the served feature types over the workspace's tables (JDBC), their filters and their GML. */
package com.esri.arcgis.standin.wfs;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.standin.Gdb;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class FeatureStore {

    static final String GML32 = "http://www.opengis.net/gml/3.2";
    static final String GML311 = "http://www.opengis.net/gml";

    /** A served feature type: prefix:name, held by a table. */
    static final class Type {
        final String prefix;
        final String name;
        final String table;
        final String title;

        Type(String prefix, String name, String table, String title) {
            this.prefix = prefix;
            this.name = name;
            this.table = table;
            this.title = title;
        }

        String qname() {
            return prefix + ":" + name;
        }
    }

    /** A row as a feature: its values by column name, SHAPE as "geometry" (WKT), OBJECTID left out (it makes the id). */
    static final class Feature {
        final Type type;
        final String id;
        final Map<String, Object> values = new LinkedHashMap<String, Object>();

        Feature(Type type, int objectId) {
            this.type = type;
            this.id = type.name + "." + objectId;
        }
    }

    /** Namespace URI by prefix, and the schema location by prefix. */
    final Map<String, String> namespaces = new LinkedHashMap<String, String>();
    final Map<String, String> schemaLocations = new LinkedHashMap<String, String>();
    /** The served types by prefix:name: those registered that the configuration maps to a table. */
    final Map<String, Type> types = new LinkedHashMap<String, Type>();
    private final Gdb m_gdb;

    FeatureStore(Element config, List<String> registered, IWorkspace workspace, List<String> log) throws IOException {
        m_gdb = new Gdb(workspace.getConnectionProperties(), workspace.getType());
        for (Element ns : WfsRequest.children(config, "namespace")) {
            namespaces.put(ns.getAttribute("prefix"), ns.getAttribute("uri"));
            schemaLocations.put(ns.getAttribute("prefix"), ns.getAttribute("schemaLocation"));
        }
        Map<String, Element> configured = new LinkedHashMap<String, Element>();
        for (Element ft : WfsRequest.children(config, "featureType")) {
            configured.put(ft.getAttribute("name").toLowerCase(), ft);
        }
        for (String name : registered) {
            Element ft = configured.get(name.toLowerCase());
            if (ft == null || m_gdb.resolve(ft.getAttribute("table")) == null) {
                log.add("feature type " + name + " has no table in the configuration or the workspace; it is not served");
                continue;
            }
            String[] qname = ft.getAttribute("name").split(":");
            types.put(ft.getAttribute("name"), new Type(qname[0], qname[1], ft.getAttribute("table"), ft.getAttribute("title")));
        }
    }

    /** The type of a name prefix:Name (the prefix may be left out), or null. */
    Type type(String name) {
        for (Type type : types.values()) {
            if (type.qname().equals(name) || type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    /** The xmlns declarations of the configured namespaces. */
    String namespaceDeclarations() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> ns : namespaces.entrySet()) {
            out.append(" xmlns:").append(ns.getKey()).append("=\"").append(ns.getValue()).append('"');
        }
        return out.toString();
    }

    /** The rows of the type's table in OBJECTID order. */
    List<Feature> features(Type type) throws IOException {
        List<Feature> features = new ArrayList<Feature>();
        String sql = "SELECT * FROM " + Gdb.sqlName(m_gdb.resolve(type.table)) + " ORDER BY OBJECTID";
        try (Statement statement = m_gdb.connection().createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Feature feature = new Feature(type, rs.getInt("OBJECTID"));
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String column = md.getColumnName(i);
                    if (!column.equals("OBJECTID")) {
                        Object value = rs.getObject(i);
                        feature.values.put(column.equals("SHAPE") ? "geometry" : column,
                                value instanceof Timestamp ? ((Timestamp) value).toLocalDateTime().toString() : value);
                    }
                }
                features.add(feature);
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        return features;
    }

    /** The envelope (lon/lat, EPSG:4258) of the type's shapes. */
    double[] extent(Type type) throws IOException {
        List<double[]> rings = new ArrayList<double[]>();
        for (Feature feature : features(type)) {
            if (feature.values.get("geometry") != null) {
                rings.addAll(Geo.rings((String) feature.values.get("geometry")));
            }
        }
        return Geo.envelope(rings);
    }

    /** The value of a property (prefix:NAME or NAME, ignoring case), or null. */
    static Object value(Feature feature, String property) {
        String name = property.substring(property.indexOf(':') + 1);
        for (Map.Entry<String, Object> e : feature.values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    static boolean hasProperty(Feature feature, String property) {
        String name = property.substring(property.indexOf(':') + 1);
        for (String key : feature.values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a feature passes a filter (fes 2.0 or ogc 1.1: ids, And/Or/Not, PropertyIsEqualTo/NotEqualTo, BBOX). */
    static boolean matches(Feature feature, Element op) throws WfsException {
        List<Element> args = WfsRequest.children(op, null);
        switch (op.getLocalName()) {
        case "Filter":
            if (!args.isEmpty() && args.get(0).getLocalName().matches("ResourceId|FeatureId|GmlObjectId")) {
                for (Element id : args) {
                    String value = id.hasAttribute("rid") ? id.getAttribute("rid") : id.hasAttribute("fid") ? id.getAttribute("fid")
                            : id.getAttributeNS(GML311, "id");
                    if (feature.id.equals(value)) {
                        return true;
                    }
                }
                return false;
            }
            return args.size() == 1 && matches(feature, args.get(0));
        case "And":
        case "Or":
            boolean and = op.getLocalName().equals("And");
            for (Element arg : args) {
                if (matches(feature, arg) != and) {
                    return !and;
                }
            }
            return and;
        case "Not":
            return !matches(feature, args.get(0));
        case "PropertyIsEqualTo":
        case "PropertyIsNotEqualTo":
            Object value = value(feature, args.get(0).getTextContent().trim());
            String literal = args.get(1).getTextContent().trim();
            boolean equal = value != null && (String.valueOf(value).equals(literal) || value instanceof Number
                    && literal.matches("-?[\\d.]+(E-?\\d+)?") && ((Number) value).doubleValue() == Double.parseDouble(literal));
            return equal == op.getLocalName().equals("PropertyIsEqualTo");
        case "BBOX":
            Object shape = feature.values.get("geometry");
            return shape != null && intersects(Geo.rings((String) shape), box(args.get(args.size() - 1)));
        default:
            throw new WfsException("InvalidParameterValue", "The filter operator " + op.getLocalName() + " is not supported", "filter");
        }
    }

    /** A gml:Envelope (srsName, lowerCorner, upperCorner) as minX, minY, maxX, maxY in lon/lat EPSG:4258. */
    private static double[] box(Element envelope) throws WfsException {
        String srs = envelope.getAttribute("srsName");
        int code = srs.isEmpty() ? Gdb.SHAPE_SRID : Geo.epsg(srs);
        List<Element> corners = WfsRequest.children(envelope, null);
        if (code < 0 || !Geo.isKnown(code) || corners.size() != 2) {
            throw new WfsException("InvalidParameterValue", "The envelope of the BBOX filter is not valid", "filter");
        }
        double[] xy = new double[8];
        boolean latFirst = Geo.latFirst(srs, code);
        for (int c = 0; c < 2; c++) {
            String[] pos = corners.get(c).getTextContent().trim().split("\\s+");
            xy[2 * c] = Double.parseDouble(pos[latFirst ? 1 : 0]);
            xy[2 * c + 1] = Double.parseDouble(pos[latFirst ? 0 : 1]);
        }
        xy[4] = xy[0];
        xy[5] = xy[3];
        xy[6] = xy[2];
        xy[7] = xy[1];
        List<double[]> ring = new ArrayList<double[]>();
        ring.add(Geo.transform(xy, code, Gdb.SHAPE_SRID));
        return Geo.envelope(ring);
    }

    /** Whether a shape meets a box: a position of it lies in the box, or (a polygon) it holds the box's centre. */
    private static boolean intersects(List<double[]> rings, double[] box) {
        for (double[] xy : rings) {
            for (int i = 0; i + 1 < xy.length; i += 2) {
                if (xy[i] >= box[0] && xy[i] <= box[2] && xy[i + 1] >= box[1] && xy[i + 1] <= box[3]) {
                    return true;
                }
            }
        }
        // Past the vertex test, only whether the box's centre lies inside the first ring (an
        // even-odd crossing count) is checked, so a shape that crosses the box with no vertex
        // inside it and does not hold the centre counts as not meeting it in this stub, unlike the
        // OGC BBOX operator, which holds for any shape not disjoint from the box.
        double x = (box[0] + box[2]) / 2;
        double y = (box[1] + box[3]) / 2;
        boolean inside = false;
        double[] ring = rings.get(0);
        for (int i = 0, j = ring.length - 2; i + 1 < ring.length; j = i, i += 2) {
            if ((ring[i + 1] > y) != (ring[j + 1] > y)
                    && x < (ring[j] - ring[i]) * (y - ring[i + 1]) / (ring[j + 1] - ring[i + 1]) + ring[i]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Writes a feature as GML (3.2 for WFS 2.0.0, 3.1.1 for 1.1.0), its geometry in the CRS of the code. */
    void write(StringBuilder out, Feature feature, boolean v2, int crs) {
        out.append('<').append(feature.type.qname()).append(" gml:id=\"").append(feature.id).append("\">");
        for (Map.Entry<String, Object> e : feature.values.entrySet()) {
            if (e.getValue() != null) {
                writeValue(out.append('<').append(feature.type.prefix).append(':').append(e.getKey()).append('>'),
                        feature, e.getKey(), v2, crs);
                out.append("</").append(feature.type.prefix).append(':').append(e.getKey()).append('>');
            }
        }
        out.append("</").append(feature.type.qname()).append('>');
    }

    /** Writes one value: text, or the GML geometry. */
    static void writeValue(StringBuilder out, Feature feature, String property, boolean v2, int crs) {
        Object value = value(feature, property);
        if (property.substring(property.indexOf(':') + 1).equalsIgnoreCase("geometry")) {
            Geo.gml(out, (String) value, crs, v2, feature.id + ".geometry");
        } else {
            out.append(WFSEngine.escape(String.valueOf(value)));
        }
    }

    /** The XML schema of the types of one namespace (the first type's); the other types' namespaces are imported by URL. */
    String describe(List<Type> requested, boolean v2, String serviceUrl) throws IOException {
        String prefix = requested.get(0).prefix;
        String gml = v2 ? GML32 : GML311;
        StringBuilder out = new StringBuilder(WFSEngine.XML_DECLARATION);
        out.append("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"").append(gml).append('"')
                .append(namespaceDeclarations()).append(" targetNamespace=\"").append(namespaces.get(prefix))
                .append("\" elementFormDefault=\"qualified\">");
        out.append("<xsd:import namespace=\"").append(gml).append("\" schemaLocation=\"http://schemas.opengis.net/gml/")
                .append(v2 ? "3.2.1" : "3.1.1/base").append("/gml.xsd\"/>");
        List<String> imported = new ArrayList<String>();
        for (Type type : requested) {
            if (!type.prefix.equals(prefix) && !imported.contains(type.prefix)) {
                imported.add(type.prefix);
                out.append("<xsd:import namespace=\"").append(namespaces.get(type.prefix)).append("\" schemaLocation=\"")
                        .append(WFSEngine.escape(serviceUrl + "?SERVICE=WFS&VERSION=" + (v2 ? "2.0.0" : "1.1.0")
                                + "&REQUEST=DescribeFeatureType&TYPENAMES=" + type.qname()))
                        .append("\"/>");
            }
        }
        for (Type type : requested) {
            if (type.prefix.equals(prefix)) {
                out.append("<xsd:element name=\"").append(type.name).append("\" type=\"").append(type.qname())
                        .append("Type\" substitutionGroup=\"gml:").append(v2 ? "AbstractFeature" : "_Feature").append("\"/>");
                out.append("<xsd:complexType name=\"").append(type.name).append("Type\"><xsd:complexContent>")
                        .append("<xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>");
                for (Map.Entry<String, String> column : columns(type).entrySet()) {
                    out.append("<xsd:element name=\"").append(column.getKey()).append("\" type=\"").append(column.getValue())
                            .append("\" minOccurs=\"0\"/>");
                }
                out.append("</xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>");
            }
        }
        return out.append("</xsd:schema>").toString();
    }

    /** Refuses the properties (ValueReference, PropertyName of the filter; the value reference) that the type does not have. */
    void checkProperties(Type type, Element filter, String valueReference) throws WfsException, IOException {
        List<String> names = new ArrayList<String>();
        NodeList elements = filter == null ? null : filter.getElementsByTagNameNS("*", "*");
        for (int i = 0; elements != null && i < elements.getLength(); i++) {
            if (elements.item(i).getLocalName().matches("ValueReference|PropertyName")) {
                names.add(elements.item(i).getTextContent().trim());
            }
        }
        if (valueReference != null) {
            names.add(valueReference);
        }
        for (String name : names) {
            String step = name.split("/")[0];
            String property = step.substring(step.indexOf(':') + 1);
            boolean offered = false;
            for (String column : columns(type).keySet()) {
                offered |= column.equalsIgnoreCase(property);
            }
            if (!offered) {
                throw new WfsException("InvalidParameterValue", "iiWFSSyntaxErrors: the feature type " + type.qname() + " has no property "
                        + name, name.equals(valueReference) ? "valueReference" : "filter");
            }
        }
    }

    /** The properties of a type with their schema types, from the table's columns. */
    private Map<String, String> columns(Type type) throws IOException {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        String sql = "SELECT * FROM " + Gdb.sqlName(m_gdb.resolve(type.table)) + " WHERE 1 = 0";
        try (Statement statement = m_gdb.connection().createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String column = md.getColumnName(i);
                int t = md.getColumnType(i);
                if (column.equals("SHAPE")) {
                    columns.put("geometry", "gml:GeometryPropertyType");
                } else if (!column.equals("OBJECTID")) {
                    columns.put(column, t == Types.INTEGER ? "xsd:int" : t == Types.SMALLINT ? "xsd:short" : t == Types.DOUBLE
                            || t == Types.DECIMAL ? "xsd:double" : t == Types.TIMESTAMP ? "xsd:dateTime" : "xsd:string");
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        return columns;
    }
}
