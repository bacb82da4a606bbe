/* Stand-in for the host API (com.esri.arcgis.geometry.SpatialReferenceEnvironment): spatial references by EPSG code and datum transformations, handing on to proj4j (+ proj4j-epsg). */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.ISet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class SpatialReferenceEnvironment {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();
    /** Codes of the host's own authority that stand for an EPSG system: 102100 is Web Mercator (EPSG:3857). */
    private static final Map<Integer, Integer> ALIASES = Map.of(102100, 3857);
    /** The predefined transformations: name, source GCS, target GCS (parameters: the EPSG datums of proj4j-epsg). */
    private static final Object[][] TRANSFORMATIONS = {
        {"ETRS_1989_To_WGS_1984", 4258, 4326},
        {"DHDN_To_WGS_1984", 4314, 4326},
        {"DHDN_To_ETRS_1989", 4314, 4258},
        {"ED_1950_To_WGS_1984", 4230, 4326},
        {"ED_1950_To_ETRS_1989", 4230, 4258},
        {"OSGB_1936_To_WGS_1984", 4277, 4326},
    };
    /** Shared by all environments, as in the host process. */
    private static final GeoTransformationDefaults DEFAULTS = new GeoTransformationDefaults();

    private static final Map<Integer, ISpatialReference> REFERENCES = new HashMap<>();
    /** EPSG code → {name, source GCS code or null} from proj4j-epsg's gcs.csv / pcs.csv. */
    private static Map<Integer, String[]> s_epsgNames;

    public SpatialReferenceEnvironment() throws java.io.IOException, AutomationException {
    }

    /** A GeographicCoordinateSystem or ProjectedCoordinateSystem for an EPSG code; an unknown code fails. */
    public ISpatialReference createSpatialReference(int factoryCode) throws java.io.IOException, AutomationException {
        return create(factoryCode);
    }

    /** An ISet of IGeoTransformation (next() gives null at the end). */
    public ISet createPredefinedGeographicTransformations() throws java.io.IOException, AutomationException {
        List<IGeoTransformation> list = new ArrayList<>();
        for (Object[] t : TRANSFORMATIONS) {
            list.add(new GeoTransformation((String) t[0], (GeographicCoordinateSystem) create((Integer) t[1]),
                    (GeographicCoordinateSystem) create((Integer) t[2])));
        }
        Iterator<IGeoTransformation> it = list.iterator();
        return () -> it.hasNext() ? it.next() : null;
    }

    public IGeoTransformationDefaults getGeoTransformationDefaults() throws java.io.IOException, AutomationException {
        return DEFAULTS;
    }

    static synchronized ISpatialReference create(int factoryCode) throws AutomationException {
        ISpatialReference sr = REFERENCES.get(factoryCode);
        if (sr != null) {
            return sr;
        }
        int epsg = ALIASES.getOrDefault(factoryCode, factoryCode);
        CoordinateReferenceSystem crs;
        try {
            crs = CRS_FACTORY.createFromName("EPSG:" + epsg);
        }
        catch (RuntimeException e) {
            throw new AutomationException(new IllegalArgumentException("no spatial reference with factory code " + factoryCode, e));
        }
        String[] entry = epsgNames().get(epsg);
        String name = entry != null ? entry[0] : crs.getName();
        if (crs.isGeographic()) {
            sr = new GeographicCoordinateSystem(factoryCode, name, crs);
        }
        else {
            IGeographicCoordinateSystem gcs = null;
            if (entry != null && entry[1] != null) {
                try {
                    gcs = (IGeographicCoordinateSystem) create(Integer.parseInt(entry[1]));
                }
                catch (AutomationException | RuntimeException e) {
                    gcs = null;
                }
            }
            if (gcs == null) {
                gcs = new GeographicCoordinateSystem(0, crs.getDatum().getName(), crs.createGeographic());
            }
            sr = new ProjectedCoordinateSystem(factoryCode, name, crs, gcs);
        }
        REFERENCES.put(factoryCode, sr);
        return sr;
    }

    /**
     * Moves the points (xs[i], ys[i]) from one spatial reference into another, in place: unprojects into the source
     * GCS, applies the default transformation when the two GCS differ (none set: the angles stay as they are),
     * projects into the target. A point that can't be moved becomes NaN.
     */
    static void project(ISpatialReference from, ISpatialReference to, double[] xs, double[] ys) throws IOException {
        CoordinateReferenceSystem fromCrs = crs(from);
        CoordinateReferenceSystem toCrs = crs(to);
        IGeographicCoordinateSystem fromGcs = gcs(from);
        IGeographicCoordinateSystem toGcs = gcs(to);
        List<CoordinateTransform> steps = new ArrayList<>();
        if (!fromCrs.isGeographic()) {
            steps.add(TRANSFORM_FACTORY.createTransform(fromCrs, fromCrs.createGeographic()));
        }
        if (fromGcs.getFactoryCode() != toGcs.getFactoryCode()) {
            int[] direction = {0};
            IGeoTransformation[] transformation = new IGeoTransformation[1];
            DEFAULTS.get(fromGcs, toGcs, direction, transformation);
            if (transformation[0] != null) {
                steps.add(((GeoTransformation) transformation[0]).transform(direction[0] == 0));
            }
        }
        if (!toCrs.isGeographic()) {
            steps.add(TRANSFORM_FACTORY.createTransform(toCrs.createGeographic(), toCrs));
        }
        for (int i = 0; i < xs.length; i++) {
            ProjCoordinate p = new ProjCoordinate(xs[i], ys[i]);
            try {
                for (CoordinateTransform step : steps) {
                    p = step.transform(p, new ProjCoordinate());
                }
            }
            catch (RuntimeException e) {
                p = new ProjCoordinate(Double.NaN, Double.NaN);
            }
            boolean ok = Double.isFinite(p.x) && Double.isFinite(p.y);
            xs[i] = ok ? p.x : Double.NaN;
            ys[i] = ok ? p.y : Double.NaN;
        }
    }

    private static CoordinateReferenceSystem crs(ISpatialReference sr) throws IOException {
        if (sr instanceof GeographicCoordinateSystem) {
            return ((GeographicCoordinateSystem) sr).crs();
        }
        if (sr instanceof ProjectedCoordinateSystem) {
            return ((ProjectedCoordinateSystem) sr).crs();
        }
        return crs(create(sr.getFactoryCode()));
    }

    private static IGeographicCoordinateSystem gcs(ISpatialReference sr) throws IOException {
        return sr instanceof IGeographicCoordinateSystem
                ? (IGeographicCoordinateSystem) sr
                : ((IProjectedCoordinateSystem) sr).getGeographicCoordinateSystem();
    }

    /** Reads the code, name (and source GCS) columns of proj4j-epsg's gcs.csv and pcs.csv once. */
    private static Map<Integer, String[]> epsgNames() {
        if (s_epsgNames == null) {
            Map<Integer, String[]> names = new HashMap<>();
            readCsv("/proj4/gcs.csv", false, names);
            readCsv("/proj4/pcs.csv", true, names);
            s_epsgNames = names;
        }
        return s_epsgNames;
    }

    private static void readCsv(String resource, boolean withSource, Map<Integer, String[]> names) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SpatialReferenceEnvironment.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || !Character.isDigit(line.charAt(0))) {
                    continue;
                }
                List<String> f = fields(line, 4);
                names.put(Integer.parseInt(f.get(0)), new String[] {f.get(1), withSource ? f.get(3) : null});
            }
        }
        catch (IOException | RuntimeException e) {
            // without the names the proj4j name (EPSG:code) is used
        }
    }

    /** The first n fields of a CSV line (quoted fields may hold commas). */
    private static List<String> fields(String line, int n) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length() && out.size() < n; i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            else if (c == ',' && !quoted) {
                out.add(b.toString());
                b.setLength(0);
            }
            else {
                b.append(c);
            }
        }
        while (out.size() < n) {
            out.add(b.toString());
            b.setLength(0);
        }
        return out;
    }

}
