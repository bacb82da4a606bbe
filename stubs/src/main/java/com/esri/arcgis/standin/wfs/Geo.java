/* Part of the WFS engine stand-in (not host API): the shapes (WKT) of the sample tables, CRS names and GML geometries, projecting with proj4j. */
package com.esri.arcgis.standin.wfs;

import com.esri.arcgis.standin.Gdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

final class Geo {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();
    private static final Pattern EPSG = Pattern.compile("(?i).*EPSG(?:/\\d+/|:[\\d.]*:|:|\\.xml#)(\\d+)$");

    private Geo() {
    }

    /** The rings of a POINT or POLYGON text as flat x y arrays (a point is one ring of one position). */
    static List<double[]> rings(String wkt) {
        List<double[]> rings = new ArrayList<double[]>();
        Matcher ring = Pattern.compile("\\(([^()]+)\\)").matcher(wkt);
        while (ring.find()) {
            String[] numbers = ring.group(1).trim().split("[\\s,]+");
            double[] xy = new double[numbers.length];
            for (int i = 0; i < xy.length; i++) {
                xy[i] = Double.parseDouble(numbers[i]);
            }
            rings.add(xy);
        }
        return rings;
    }

    /** minX, minY, maxX, maxY of the rings. */
    static double[] envelope(List<double[]> rings) {
        double[] env = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] xy : rings) {
            for (int i = 0; i + 1 < xy.length; i += 2) {
                env[0] = Math.min(env[0], xy[i]);
                env[1] = Math.min(env[1], xy[i + 1]);
                env[2] = Math.max(env[2], xy[i]);
                env[3] = Math.max(env[3], xy[i + 1]);
            }
        }
        return env;
    }

    /** The EPSG code of a CRS name (EPSG:n, urn:ogc:def:crs:EPSG::n, http://www.opengis.net/def/crs/EPSG/0/n, ...epsg.xml#n), or -1. */
    static int epsg(String name) {
        Matcher m = EPSG.matcher(name == null ? "" : name.trim());
        return m.matches() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Whether proj4j knows the code. */
    static boolean isKnown(int code) {
        try {
            return CRS_FACTORY.createFromName("EPSG:" + code) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether positions in this CRS name come latitude first: URN and URI names of a geographic CRS (EPSG axis order). */
    static boolean latFirst(String name, int code) {
        return name != null && !name.matches("(?i)(EPSG:|.*epsg\\.xml#).*") && isGeographic(code);
    }

    private static boolean isGeographic(int code) {
        return CRS_FACTORY.createFromName("EPSG:" + code).isGeographic();
    }

    /** Projects x y pairs (x = easting or longitude) from one EPSG code to another. */
    static double[] transform(double[] xy, int from, int to) {
        if (from == to) {
            return xy;
        }
        CoordinateReferenceSystem source = CRS_FACTORY.createFromName("EPSG:" + from);
        CoordinateReferenceSystem target = CRS_FACTORY.createFromName("EPSG:" + to);
        CoordinateTransform transform = TRANSFORMS.createTransform(source, target);
        double[] out = new double[xy.length];
        ProjCoordinate p = new ProjCoordinate();
        for (int i = 0; i + 1 < xy.length; i += 2) {
            transform.transform(new ProjCoordinate(xy[i], xy[i + 1]), p);
            out[i] = p.x;
            out[i + 1] = p.y;
        }
        return out;
    }

    /** The CRS name the engine writes: the URI for WFS 2.0.0, the URN for 1.1.0 (both with EPSG axis order). */
    static String srsName(int code, boolean v2) {
        return v2 ? "http://www.opengis.net/def/crs/EPSG/0/" + code : "urn:ogc:def:crs:EPSG::" + code;
    }

    /** Writes the shape as a GML point or polygon in the CRS of the code. */
    static void gml(StringBuilder out, String wkt, int code, boolean v2, String gmlId) {
        List<double[]> rings = rings(wkt);
        boolean point = wkt.trim().toUpperCase(Locale.ROOT).startsWith("POINT");
        String srs = srsName(code, v2);
        out.append(point ? "<gml:Point" : "<gml:Polygon").append(" gml:id=\"").append(gmlId).append("\" srsName=\"").append(srs).append("\">");
        for (int r = 0; r < rings.size(); r++) {
            if (!point) {
                out.append(r == 0 ? "<gml:exterior>" : "<gml:interior>").append("<gml:LinearRing>");
            }
            out.append(point ? "<gml:pos>" : "<gml:posList>").append(positions(rings.get(r), code, srs)).append(point ? "</gml:pos>" : "</gml:posList>");
            if (!point) {
                out.append("</gml:LinearRing>").append(r == 0 ? "</gml:exterior>" : "</gml:interior>");
            }
        }
        out.append(point ? "</gml:Point>" : "</gml:Polygon>");
    }

    private static String positions(double[] xy, int code, String srs) {
        double[] p = transform(xy, Gdb.SHAPE_SRID, code);
        boolean latFirst = latFirst(srs, code);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < p.length; i += 2) {
            text.append(i == 0 ? "" : " ").append(number(latFirst ? p[i + 1] : p[i])).append(' ').append(number(latFirst ? p[i] : p[i + 1]));
        }
        return text.toString();
    }

    static String number(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }
}
