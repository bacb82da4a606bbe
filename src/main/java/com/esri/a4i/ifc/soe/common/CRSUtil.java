/*
 * Converts ArcObjects geometries between coordinate systems identified by CRS codes, and picks the
 * geographic transformation between datums. The public transform clones the input, converts it to
 * the source's base geographic system, changes datum if the two base systems differ, and then
 * projects into the target. Transformation lookup first asks the environment's defaults, then
 * scans the predefined transformations, with results cached per ordered pair of factory codes. One
 * lazily created spatial reference environment is shared by all methods, and a single lock guards
 * both its creation and the cache. Checked COM exceptions are rethrown as IllegalStateException.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.geometry.IGeoTransformation;
import com.esri.arcgis.geometry.IGeographicCoordinateSystem;
import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.IProjectedCoordinateSystem;
import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.geometry.SpatialReferenceEnvironment;
import com.esri.arcgis.geometry.esriGeometryType;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IClone;
import com.esri.arcgis.system.ISet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Util methods for CRS supported by the {@link IGeometry#project(com.esri.arcgis.geometry.ISpatialReference) project} method of the {@link IGeometry} interface.
 */
public final class CRSUtil {

    /**
     * Single monitor used both for creating ENV once and for every read and write of
     * TRANSFORMATION_LOOKUP_CACHE.
     */
    private static final Object LOCK = new Object();
    
    /**
     * Volatile so that the double-checked creation in getSpatialEnvironment publishes a fully
     * built environment to other threads.
     */
    private static volatile SpatialReferenceEnvironment ENV = null;

    /**
     * Keyed by "sourceCode<==>targetCode"; a key mapped to null records a pair already searched
     * with no result.
     */
    private static Map<String, List<IGeoTransformation>> TRANSFORMATION_LOOKUP_CACHE = new HashMap<String, List<IGeoTransformation>>();

    public static boolean isWMS130AxisSwapCRSCodeString(String code) {
        // Parses the string with CRSCode.create and checks it against the configured axis-swap
        // set.
        return isWMS130AxisSwapCRSCode(CRSCode.create(code));
    }

    public static boolean isWMS130AxisSwapCRSCode(CRSCode code) {
        return InspireConstants.INSTANCE.getWMS130AxisSwapCRSCodes().contains(code);
    }

    private static SpatialReferenceEnvironment getSpatialEnvironment() {
        // The first check skips locking once the environment exists; the second, inside the lock,
        // stops two threads from both creating one.
        if (ENV == null) {
            synchronized(LOCK) {
                if (ENV == null) {
                    try {
                        ENV = new SpatialReferenceEnvironment();
                    } catch (Exception e) {
                        // Any construction failure becomes an unchecked exception without the
                        // cause attached.
                        throw new IllegalStateException("spatial environment can't be initialized!");
                    }
                }
            }
        }
        return ENV;
    }

    public static <T extends IGeometry> T transform(T source, CRSCode sourceCode, CRSCode targetCode) {
        try {
            SpatialReferenceEnvironment env = getSpatialEnvironment();
            // Work happens on a clone, so the caller's geometry is never modified, and even the
            // equal-code shortcut returns a copy.
            T output = (T) ((IClone) source).esri_clone();
            if (sourceCode.equals(targetCode)) return output;

            ISpatialReference sourceCRS = getCRSFromCode(sourceCode, env);
            ISpatialReference targetCRS = getCRSFromCode(targetCode, env);
            
            // Different CRSCode objects can resolve to the same factory code; in that case no work
            // is needed.
            if (sourceCRS.getFactoryCode() == targetCRS.getFactoryCode())
                return output;
            
            //force temporary define the geometry's spatial reference
            output.setSpatialReferenceByRef(sourceCRS);//forces define
            // first: geographic transformation if needed
            IGeographicCoordinateSystem sourceGCS = unproject(output, sourceCRS, env);
            // For a projected target this is its underlying geographic system; a geographic target
            // is returned as is.
            IGeographicCoordinateSystem targetGCS = getBaseGCS(targetCRS);
            // The datum step runs only when the two base systems differ, e.g. factory codes 1000
            // and 2000.
            if (sourceGCS.getFactoryCode()!=targetGCS.getFactoryCode())
                transform(sourceGCS, targetGCS, output, env);
            //project geometry to target crs
            project(output, targetCRS, env);

            // The clone is left carrying whatever spatial reference the last project call gave it.
            return output;
        } catch (AutomationException e) {
            //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        } catch (IOException e) {
            //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        }
    }

    private static void transform(IGeographicCoordinateSystem sourceGCS, IGeographicCoordinateSystem targetGCS, IGeometry output, SpatialReferenceEnvironment env) {

        try {
            // Also checked here so the method is safe to call on its own.
            if (sourceGCS.getFactoryCode() == targetGCS.getFactoryCode())
                return;
        
            project(sourceGCS, targetGCS, output, env);
        } catch (AutomationException e) {
            //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        } catch (IOException e) {
            //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        } catch (Exception e) {
            try {
                // Any failure besides the COM exceptions is reported as a missing transformation
                // naming both factory codes; a COM error while reading those codes is rethrown
                // instead.
                throw new IllegalStateException("can't find transformation from "+sourceGCS.getFactoryCode()+"' to '"+targetGCS.getFactoryCode()+"'");
            } catch (AutomationException ex) {
                //runtime exception
                throw new IllegalStateException("can't communicate via COM! Msg:"+ex, ex);
            } catch (IOException ex) {
                //runtime exception
                throw new IllegalStateException("can't communicate via COM! Msg:"+ex, ex);
            }
        }
    }

    private static void project(IGeographicCoordinateSystem sourceGCS, IGeographicCoordinateSystem targetGCS, IGeometry output, SpatialReferenceEnvironment env) throws IOException {

        // The lookup may also register the chosen transformation as the environment default.
        IGeoTransformation transformation = findTransformation(sourceGCS, targetGCS, env);
        
        // A null result only skips the debug log; the geometry is still projected below.
        if (transformation!=null) {
            boolean forward =  isForwardTransformation(transformation,sourceGCS,targetGCS);

            if (Logger.Current.get().isDebugEnabled()) {
                Logger.Current.get().debug("use {3} transformation {0} to transform from {1,number,#} to {2,number,#}", new Object[]{transformation.getName(), sourceGCS.getFactoryCode(), targetGCS.getFactoryCode(), (forward?"forward":"reverse")});
            }
        }
        // Projects in place into the target geographic system.
        output.project(targetGCS);
    }

    public static boolean isForwardTransformation(IGeoTransformation transformation, CRSCode sourceGCS, CRSCode targetGCS) {
        SpatialReferenceEnvironment env = getSpatialEnvironment();
        // Resolves both codes to their base geographic systems, so projected codes are accepted
        // too.
        return isForwardTransformation(transformation, getBaseGCS(getCRSFromCode(sourceGCS, env)),getBaseGCS(getCRSFromCode(targetGCS, env)));
    }
    
    private static boolean isForwardTransformation(IGeoTransformation transformation, IGeographicCoordinateSystem sourceGCS, IGeographicCoordinateSystem targetGCS) {
        try {
            ISpatialReference[] from = new ISpatialReference[1];
            ISpatialReference[] to = new ISpatialReference[1];
            transformation.getSpatialReferences(from, to);
            // If source and target share a factory code both flags are true and the method reports
            // forward.
            boolean forward = (from[0].getFactoryCode() == sourceGCS.getFactoryCode() && to[0].getFactoryCode() == targetGCS.getFactoryCode());
            boolean reverse = (from[0].getFactoryCode() == targetGCS.getFactoryCode() && to[0].getFactoryCode() == sourceGCS.getFactoryCode());
            // A transformation that matches neither direction is a caller error.
            if (!(forward || reverse)) throw new IllegalArgumentException("transformation does not transform between the given gcs");
            return forward;
        } catch (AutomationException e) {
    //runtime exception
    throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        } catch (IOException e) {
    //runtime exception
    throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);

        }
        
    }

    private static IGeoTransformation findTransformation(IGeographicCoordinateSystem sourceGCS, IGeographicCoordinateSystem targetGCS, SpatialReferenceEnvironment env) {
        try {

            //try to find various transformation defaults (0 = forward, 1 = reverse)
            int[] direction = {0};
            IGeoTransformation[] transformation = new IGeoTransformation[1];
            // The same one-slot arrays serve both queries, so a miss here leaves the slot null for
            // the reverse query.
            env.getGeoTransformationDefaults().get(sourceGCS, targetGCS, direction, transformation);
            if (transformation[0] != null) {
                return transformation[0];
            } else {
                // Retries the defaults with the reverse direction flag.
                direction[0] = 1;
                env.getGeoTransformationDefaults().get(sourceGCS, targetGCS, direction, transformation);
                if (transformation[0] != null)
                    return transformation[0];
            }
            boolean[] possible = new boolean[1];
            List<IGeoTransformation> availableTransformations = findTransformations(sourceGCS, targetGCS, possible, env);
            if (!possible[0]) {
            }
            
            // No candidate at all gives null, and the caller then projects without logging a
            // transformation.
            if (availableTransformations.isEmpty()) return null;
            
            IGeoTransformation preferedTransformation = null;
            Set<String> preferedInspireTransformations = InspireConstants.INSTANCE.getPreferedGeographicTransformationNames();
            for (IGeoTransformation t : availableTransformations) {
                boolean inspirePreferred = preferedInspireTransformations.contains(t.getName());

                // A name in the preferred set always wins; otherwise a longer name wins, and on
                // equal length the higher last character wins, e.g. "T_2" replaces "T_1".
                if (preferedTransformation==null
                || ( inspirePreferred )
                || ( t.getName().length() > preferedTransformation.getName().length() )
                || ( t.getName().length() == preferedTransformation.getName().length()
                && t.getName().charAt(t.getName().length()-1) > preferedTransformation.getName().charAt(preferedTransformation.getName().length()-1) ) ) {
                    preferedTransformation = t;
                }

                // Stops at the first preferred name, so later candidates are never considered.
                if (inspirePreferred) break;
            }
            
            // Stores the winner as the default in its detected direction, so the next lookup for
            // this pair is answered by the defaults query.
            env.getGeoTransformationDefaults().set(isForwardTransformation(preferedTransformation, sourceGCS, targetGCS)?0:1, preferedTransformation);
            return preferedTransformation;
        } catch (AutomationException e) {
            //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        } catch (IOException e) {
             //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        }
    }

    public static List<IGeoTransformation> findTransformations(CRSCode source, CRSCode target) {
        SpatialReferenceEnvironment env = getSpatialEnvironment();
        // Public entry that discards the possible flag.
        return findTransformations(getBaseGCS(getCRSFromCode(source, env)), getBaseGCS(getCRSFromCode(target, env)), new boolean[1], env);
    }
    
    private static List<IGeoTransformation> findTransformations(IGeographicCoordinateSystem sourceGCS, IGeographicCoordinateSystem targetGCS, boolean[] possible, SpatialReferenceEnvironment env) {
        try {
            // Preset to true so the identical-systems early return reports success.
            possible[0] = true;

            // Same object or same factory code needs no transformation.
            if ( sourceGCS == targetGCS || sourceGCS.getFactoryCode() == targetGCS.getFactoryCode()) return Collections.emptyList();
            //static lookup map
            String cacheKey = sourceGCS.getFactoryCode() + "<==>" + targetGCS.getFactoryCode();
            List<IGeoTransformation> transformations;
            synchronized (LOCK) {
                transformations = TRANSFORMATION_LOOKUP_CACHE.get(cacheKey);
                if (transformations != null) {
                    // Returns the cached list instance itself, shared by all callers.
                    return transformations;
                } else if (transformations == null && TRANSFORMATION_LOOKUP_CACHE.containsKey(cacheKey)) {
                    possible[0] = false;
                    return Collections.emptyList();
                }
            }

            // The lock is not held during the scan, so two threads may scan the same pair and the
            // later put replaces the earlier list.
            transformations = new ArrayList<IGeoTransformation>();
            ISet transformationset;
            transformationset = env.createPredefinedGeographicTransformations();
            ISpatialReference[] from = new ISpatialReference[1];
            ISpatialReference[] to = new ISpatialReference[1];
            IGeoTransformation t;
            while ((t = ((IGeoTransformation) (transformationset.next()))) != null) {
                // Cleared each round so a value left from the previous transformation cannot be
                // read if this call does not set it.
                from[0] = null;
                to[0] = null;
                t.getSpatialReferences(from, to);
                // Keeps transformations usable in either direction between the two systems.
                boolean forward = (from[0].getFactoryCode() == sourceGCS.getFactoryCode() && to[0].getFactoryCode() == targetGCS.getFactoryCode());
                boolean reverse = (from[0].getFactoryCode() == targetGCS.getFactoryCode() && to[0].getFactoryCode() == sourceGCS.getFactoryCode());
                if (!(forward || reverse)) {
                    continue;
                }
                transformations.add(t);
            }
            possible[0] = !transformations.isEmpty();
            synchronized (LOCK) {
                if (transformations.isEmpty()) {
                    // Null marks the pair as searched with no match, as opposed to an absent key.
                    TRANSFORMATION_LOOKUP_CACHE.put(cacheKey, null);
                } else {
                    TRANSFORMATION_LOOKUP_CACHE.put(cacheKey, transformations);
                }
            }

            return transformations;
        } catch (AutomationException e) {
            //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        } catch (IOException e) {
            //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        }
    }

    private static void project(IGeometry output, ISpatialReference targetCRS, SpatialReferenceEnvironment env) {
        // After the datum step the geometry is already in the target's base system, which for a
        // geographic target is the target itself.
        if (targetCRS instanceof IGeographicCoordinateSystem) //no op
        {
            return;
        }
        try {
            output.project(targetCRS);
        } catch (Exception e) {
            throw new IllegalStateException("can't project geometry! Msg:"+e, e);
        }
    }

    private static IGeographicCoordinateSystem getBaseGCS(ISpatialReference crs) {
        // A geographic system is its own base.
        if (crs instanceof IGeographicCoordinateSystem) return (IGeographicCoordinateSystem) crs;
        IProjectedCoordinateSystem pcs;
        try {
            pcs = (IProjectedCoordinateSystem) crs;
        } catch (Exception e) {
            // A system that is neither geographic nor projected fails the cast and is reported by
            // name.
            throw new IllegalStateException("can't cast crs with name <"+getCRSInfoString(crs)+"> to IProjectedCoordinateSystem! Msg:"+e, e);
        }

        try {
            return pcs.getGeographicCoordinateSystem();
        } catch (Exception e) {
            throw new IllegalStateException("can't obtain geographic crs from projected crs! Msg:"+e, e);
        }
    }

    private static String getCRSInfoString(ISpatialReference crs) {
        try {
            return crs.getName();
        } catch (Exception e) {
            // Falls back to toString if the name can't be read.
            return crs.toString();
        }
    }

    /**
     * Projects the geometry in place into its base geographic system and returns that system.
     */
    private static IGeographicCoordinateSystem unproject(IGeometry source, ISpatialReference sourceCRS, SpatialReferenceEnvironment env) {
        if (sourceCRS instanceof IGeographicCoordinateSystem)
            return (IGeographicCoordinateSystem) sourceCRS;
        
        IGeographicCoordinateSystem targetgcs = getBaseGCS(sourceCRS);

        try {
            // Mutates the passed geometry; transform calls this on its clone.
            source.project(targetgcs);
            return targetgcs;
        } catch (Exception e) {
            throw new IllegalStateException("can't unproject geometry! Msg:"+e, e);
        }
    }

    private static ISpatialReference getCRSFromCode(CRSCode sourceCode, SpatialReferenceEnvironment env) {
        try {
            // Any creation failure, such as an unknown code, is reported as an unsupported code.
            return env.createSpatialReference(sourceCode.getCode());
        } catch (Exception e) {
            throw new IllegalArgumentException("crs code <"+sourceCode+"> is not supported!", e);
        }
    }

    public static ISpatialReference getSpatialReference(CRSCode crsCode) {
         return getCRSFromCode(crsCode, getSpatialEnvironment());
    }
    
    public static CRSCode getCRSCode(ISpatialReference spatialReference) {
        try {
            // Always uses the EPSG authority with the factory code as text, e.g. factory code 1000
            // gives EPSG code "1000".
            return CRSCode.create("EPSG", String.valueOf(spatialReference.getFactoryCode()));
        } catch (AutomationException e) {
            //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        } catch (IOException e) {
             //runtime exception
            throw new IllegalStateException("can't communicate via COM! Msg:"+e, e);
        }
    }

    public static String geometryToString(IGeometry e) throws AutomationException, IOException {
        StringBuffer b = new StringBuffer();
        // Empty geometries print "empty" before any cast is tried.
        if (e.isEmpty()) {
            b.append("empty");
        } else{
            switch (e.getGeometryType()) {
                case esriGeometryType.esriGeometryPoint:
                    // A point prints as "x,y", e.g. 1.5 and 2 give "1.5,2.0".
                    b.append(((IPoint)e).getX()).append(",");
                    b.append(((IPoint)e).getY());
                    break;
                case esriGeometryType.esriGeometryEnvelope:
                    // An envelope prints as "xmin,ymin,xmax,ymax".
                    b.append(((IEnvelope)e).getXMin()).append(",");
                    b.append(((IEnvelope)e).getYMin()).append(",");
                    b.append(((IEnvelope)e).getXMax()).append(",");
                    b.append(((IEnvelope)e).getYMax());
                    break;
                default:
                    // Other geometry types fall back to their toString.
                    b.append(e);
            }
        }
        return b.toString();
    }
}
