package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.Logger;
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
 * Utillity class for dealing with different crs.
 *
 */
public final class CRSUtil
{

  /**
   * lock object for thread safe creation of {@link #ENV}
   */
  private static final Object LOCK = new Object();
  /**
   * static holder object for the spatial environment instance.
   */
  private static volatile SpatialReferenceEnvironment ENV = null;
  /**
   * simple cache for transformation lookups that have already been performed before. <br>
   * key: key for cache. format/value: first string is the factory code of the source gcs-crs, then a constant string
   * '<==>' and third element is the factory code of the target gcs-crs. <br>
   * value : the list of found transformations as value (can be {@code null} this signals that the key (format above) is
   * known and has no result.)
   */
  private static Map<String, List<IGeoTransformation>> TRANSFORMATION_LOOKUP_CACHE
          = Collections.synchronizedMap(new HashMap<String, List<IGeoTransformation>>());

  /**
   * convenience method for evaluating if the crs refenced by this string must be handled in a special way for wms
   * 1.3.0. (axis for the given crs are swapped)
   *
   * @param code requested crs as string.
   *
   * @return true if the CRSCode with the given epsg code is needs axis swap handling for wms 1.3.0.
   */
  public static boolean isWMS130AxisSwapCRSCodeString(final String code)
  {
    // The string is parsed with CRSCode.create, and the check is then the same as in the CRSCode
    // overload.
    return isWMS130AxisSwapCRSCode(CRSCode.create(code));
  }

  /**
   * Check if the crs must be handled special for wms 1.3.0 Operations.
   *
   * @param code crs to check.
   *
   * @return true if the given crs is in the list for wms 1.30 axis swap
   *
   */
  public static boolean isWMS130AxisSwapCRSCode(final CRSCode code)
  {
    // Membership is decided by CRSCode equality against the configured set of axis swap codes.
    return InspireConstants.INSTANCE.getWMS130AxisSwapCRSCodes().contains(code);
  }

  /**
   * convenience method for simply getting the environment.
   *
   * @return the global singleton environment for the spatial reference calculations.
   */
  private static SpatialReferenceEnvironment getSpatialEnvironment()
  {
    // The environment is created on first use and the same instance is returned afterwards. The
    // second null check under LOCK keeps two threads that pass the first check from both creating
    // one.
    if (ENV == null) {
      synchronized (LOCK) {
        if (ENV == null) {
          try {
            ENV = new SpatialReferenceEnvironment();
          }
          catch (Exception e) {
            // The cause is not attached, so callers only see the IllegalStateException message.
            throw new IllegalStateException("spatial environment can't be initialized!");
          }
        }
      }
    }
    return ENV;
  }

  /**
   * trasform the given geometry into another coordinate system.
   *
   * @param <T> dynamic geometry implementiantion class for avoiding a lot of casts from implementation of
   * {@link IGeometry}.
   * @param source geometry that should be transformed, This geometry stays intact.
   * @param sourceCode code of the source geometry details see {@link CRSCode#getCode()}
   * @param targetCode requested target code. details see {@link CRSCode#getCode()}
   *
   * @return a clone of the geometry described through parameter source in crs with the requestd code in
   * {@code targetCode}.
   *
   * @throws IllegalArgumentException is the crs code can't be resolved to an object implementation.
   * @throws IllegalStateException on com communication error
   */
  @SuppressWarnings("unchecked")
  public static <T extends IGeometry> T transform(final T source, final CRSCode sourceCode, final CRSCode targetCode)
  {
    try {
      final SpatialReferenceEnvironment env = getSpatialEnvironment();
      // Work on a clone so the caller's geometry is never changed. Even the early returns hand
      // back the clone, not source. source must implement IClone or the cast fails.
      final T output = (T) ((IClone) source).esri_clone();
      // Equal codes return before any spatial reference is created.
      if (sourceCode.equals(targetCode)) {
        // nothing to do
        return output;
      }
      final ISpatialReference sourceCRS = getCRSFromCode(sourceCode, env);
      final ISpatialReference targetCRS = getCRSFromCode(targetCode, env);
      // compare the factory codes instead of the objects
      if (sourceCRS.getFactoryCode() == targetCRS.getFactoryCode()) {
        return output;
      }
      // The clone must carry its source crs before any project call, because project converts from
      // the geometry's current spatial reference.
      output.setSpatialReferenceByRef(sourceCRS);
      // we need the geographic coordinate system for performing the transformation
      final IGeographicCoordinateSystem sourceGCS = unproject(output, sourceCRS, env);
      final IGeographicCoordinateSystem targetGCS = getBaseGCS(targetCRS);
      if (sourceGCS.getFactoryCode() != targetGCS.getFactoryCode()) {
        transform(sourceGCS, targetGCS, output, env);
      }
      // This does nothing when the target is itself geographic, because output is already in
      // targetGCS after the previous step.
      project(output, targetCRS, env);
      return output;
    }
    catch (AutomationException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
    catch (IOException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
  }

  /**
   * Transform the geoemtery described through the crs of Source gcs to the target gcs.
   *
   * @param sourceGCS source coordinate system {@code output} is projected into
   * @param targetGCS target bcs
   * @param output manipulated geometry
   * @param env environment for the necessary calculations.
   *
   * @throws IllegalStateException if a com error occurs.
   */
  private static void transform(final IGeographicCoordinateSystem sourceGCS,
          final IGeographicCoordinateSystem targetGCS,
          final IGeometry output,
          final SpatialReferenceEnvironment env)
  {
    try {
      // The guard is repeated so this overload can also be called with equal gcs.
      if (sourceGCS.getFactoryCode() == targetGCS.getFactoryCode()) {
        return;
      }
      project(sourceGCS, targetGCS, output, env);
    }
    catch (AutomationException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
    catch (IOException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
  }

  /**
   * perform a manual geographical transformation.
   *
   * @param sourceGCS souce crs
   * @param targetGCS target crs
   * @param output geometry that will be projected/transformed
   * @param env environment for the transformation
   *
   * @throws java.io.IOException on communication error with com based arcgis components
   */
  private static void project(final IGeographicCoordinateSystem sourceGCS,
          final IGeographicCoordinateSystem targetGCS,
          final IGeometry output,
          final SpatialReferenceEnvironment env)
          throws IOException
  {
    // findTransformation picks a transformation and registers a newly chosen one in the
    // environment defaults. Here the transformation is only logged; it is not passed to
    // output.project.
    final IGeoTransformation transformation = findTransformation(sourceGCS, targetGCS, env);
    final boolean forward = isForwardTransformation(transformation, sourceGCS, targetGCS);
    if (Logger.Current.get().isDebugEnabled()) {
      Logger.Current.get().debug(
              "use {3} transformation {0} to transform from {1,number,#} to {2,number,#}",
              transformation.getName(), sourceGCS.getFactoryCode(),
              targetGCS.getFactoryCode(),
              forward ? "forward" : "reverse");
    }
    output.project(targetGCS);
  }

  /**
   * evaluate if the given {@code transformation} transforms from source tot arget gcs or in the opposite direction.
   *
   * @param transformation transformation that should be used
   * @param sourceGCS gcs of source.
   * @param targetGCS gcs of the target
   *
   * @return True if the given {@code transformation} is forward from source to target.
   *
   * @throws IllegalStateException on com communication error
   * @throws IllegalArgumentException geoTransformation is not between the two gcs
   */
  public static boolean isForwardTransformation(final IGeoTransformation transformation,
          final CRSCode sourceGCS,
          final CRSCode targetGCS)
  {
    final SpatialReferenceEnvironment env = getSpatialEnvironment();
    return isForwardTransformation(transformation,
            getBaseGCS(getCRSFromCode(sourceGCS, env)),
            getBaseGCS(getCRSFromCode(targetGCS, env)));
  }

  /**
   * evaluate if the given {@code transformation} transforms from source gcs to target gcs or in the opposite
   * direction.
   *
   * @param transformation transformation that should be used
   * @param sourceGCS gcs of source.
   * @param targetGCS gcs of the target
   *
   * @return True if the given {@code transformation} is forward from source to target.
   *
   * @throws IllegalStateException on com communication error
   * @throws IllegalArgumentException geoTransformation is not between the two gcs
   */
  private static boolean isForwardTransformation(final IGeoTransformation transformation,
          final IGeographicCoordinateSystem sourceGCS,
          final IGeographicCoordinateSystem targetGCS)
  {
    try {
      final ISpatialReference[] from = new ISpatialReference[1];
      final ISpatialReference[] to = new ISpatialReference[1];
      // Each one element array receives one endpoint of the transformation.
      transformation.getSpatialReferences(from, to);
      final boolean forward = from[0].getFactoryCode() == sourceGCS.getFactoryCode()
              && to[0].getFactoryCode() == targetGCS.getFactoryCode();
      final boolean reverse = from[0].getFactoryCode() == targetGCS.getFactoryCode()
              && to[0].getFactoryCode() == sourceGCS.getFactoryCode();
      // Only the factory codes of the endpoints are compared. A transformation between two equal
      // gcs counts as forward.
      if (!forward && !reverse) {
        throw new IllegalArgumentException("transformation does not transform between the given gcs");
      }
      return forward;
    }
    catch (AutomationException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
    catch (IOException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
  }

  /**
   * try to find a transfomation.
   *
   * @param sourceGCS source gcs
   * @param targetGCS target gcs
   * @param env spatial enevironment
   *
   * @return the transformation transforming a geometry described in source to target gcs.
   *
   * @throws IllegalStateException on com error or if no transformation exists
   */
  private static IGeoTransformation findTransformation(final IGeographicCoordinateSystem sourceGCS,
          final IGeographicCoordinateSystem targetGCS,
          final SpatialReferenceEnvironment env)
  {
    try {
      //try to optain an default transformation first
      final int[] direction = {0};
      final IGeoTransformation[] transformation = new IGeoTransformation[1];
      env.getGeoTransformationDefaults().get(sourceGCS, targetGCS, direction, transformation);
      if (transformation[0] != null) {
        return transformation[0];
      }
      direction[0] = 1;
      env.getGeoTransformationDefaults().get(sourceGCS, targetGCS, direction, transformation);
      if (transformation[0] != null) {
        return transformation[0];
      }
      //if there is no default we search for the approbriate transformations and choose one of them

      final boolean[] possible = new boolean[1];
      final List<IGeoTransformation> availableTransformations = findTransformations(sourceGCS, targetGCS, possible, env);
      // possible is false only when no predefined transformation connects the two gcs, whether
      // found now or known from the cache.
      if (!possible[0]) {
        throw new IllegalStateException("can't find transformation from " + sourceGCS.getFactoryCode() + "' to '" + targetGCS.getFactoryCode() + "'");
      }
      // An empty list with possible still true only occurs when both gcs have the same factory
      // code. Then null is returned.
      if (availableTransformations.isEmpty()) {
        return null;
      }
      IGeoTransformation preferedTransformation = null;
      final Set<String> preferedInspireTransformations = InspireConstants.INSTANCE.getPreferedGeographicTransformationNames();
      // An INSPIRE preferred name wins at once. Otherwise the longest name wins, and ties go to
      // the larger last character. For example, "T_2" beats "T_1", and "T_10" beats both.
      for (final IGeoTransformation t : availableTransformations) {
        final boolean inspirePreferred = preferedInspireTransformations.contains(t.getName());
        if (preferedTransformation == null
                || inspirePreferred
                || t.getName().length() > preferedTransformation.getName().length()
                || (t.getName().length() == preferedTransformation.getName().length()
                && t.getName().charAt(t.getName().length() - 1) > preferedTransformation.getName().charAt(preferedTransformation.getName().length() - 1))) {
          preferedTransformation = t;
        }
        //an inspire preferred transformation ends the search
        if (inspirePreferred) {
          break;
        }
      }
      //register the chosen transformation in the defaults
      env.getGeoTransformationDefaults().set(isForwardTransformation(preferedTransformation, sourceGCS, targetGCS)
              ? 0
              : 1,
              preferedTransformation);
      return preferedTransformation;
    }
    catch (AutomationException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
    catch (IOException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
  }

  /**
   * find a transformation between the two given crs.
   *
   * @param source first element to identify one definite transformation.
   * @param target second element to identify one definite transformation.
   *
   * @return a list of all possible tranformations between the two cooridinate systems.
   */
  public static List<IGeoTransformation> findTransformations(final CRSCode source, final CRSCode target)
  {
    final SpatialReferenceEnvironment env = getSpatialEnvironment();
    // The possible flag is discarded, so an empty list means either identical gcs or no known
    // transformation.
    return findTransformations(getBaseGCS(getCRSFromCode(source, env)),
            getBaseGCS(getCRSFromCode(target, env)),
            new boolean[1],
            env);
  }

  /**
   * find a transformation between the two given crs.
   *
   * @param sourceGCS first element to identify one definite transformation.
   * @param targetGCS second element to identify one definite transformation.
   * @param possible out parameter, set to false if no transformation exists
   * @param env spatial environment
   *
   * @return a list of all possible tranformations between the two cooridinate systems.
   */
  private static List<IGeoTransformation> findTransformations(final IGeographicCoordinateSystem sourceGCS,
          final IGeographicCoordinateSystem targetGCS,
          final boolean[] possible,
          final SpatialReferenceEnvironment env)
  {
    try {
      possible[0] = true;
      //we handle the identity case here first.
      if (sourceGCS == targetGCS || sourceGCS.getFactoryCode() == targetGCS.getFactoryCode()) {
        return Collections.emptyList();
      }
      //identify an entry id for this transformation in cache.
      final String cacheKey = sourceGCS.getFactoryCode() + "<==>" + targetGCS.getFactoryCode();
      //lookup result (note this can be null at this point)
      List<IGeoTransformation> transformations = TRANSFORMATION_LOOKUP_CACHE.get(cacheKey);
      // The cached list itself is returned, so any change a caller makes to it also changes later
      // results for this pair.
      if (transformations != null) {
        return transformations;
      }
      //if the result was null because it is a known miss we return
      if (transformations == null && TRANSFORMATION_LOOKUP_CACHE.containsKey(cacheKey)) {
        possible[0] = false;
        return Collections.emptyList();
      }
      //now the real search
      transformations = new ArrayList<IGeoTransformation>();
      final ISet transformationset = env.createPredefinedGeographicTransformations();
      IGeoTransformation t;
      final ISpatialReference[] from = new ISpatialReference[1];
      final ISpatialReference[] to = new ISpatialReference[1];
      while ((t = (IGeoTransformation) transformationset.next()) != null) {
        // Reset both endpoints so values from the previous transformation are never read.
        from[0] = null;
        to[0] = null;
        t.getSpatialReferences(from, to);
        final boolean forward = from[0].getFactoryCode() == sourceGCS.getFactoryCode()
                && to[0].getFactoryCode() == targetGCS.getFactoryCode();
        final boolean reverse = from[0].getFactoryCode() == targetGCS.getFactoryCode()
                && to[0].getFactoryCode() == sourceGCS.getFactoryCode();
        if (!forward && !reverse) {
          //it is irrelevante because it does not tranform between these two spatial ref system
          continue;
        }
        transformations.add(t);
      }
      possible[0] = !transformations.isEmpty();
      if (transformations.isEmpty()) {
        // Store null rather than an empty list, so that a miss is distinguishable from an uncached
        // pair.
        TRANSFORMATION_LOOKUP_CACHE.put(cacheKey, null);
      }
      else {
        TRANSFORMATION_LOOKUP_CACHE.put(cacheKey, transformations);
      }
      return transformations;
    }
    catch (AutomationException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
    catch (IOException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
  }

  /**
   * Project the given geometry from the actual crs into the {@code targetCRS}.
   *
   * @param output geometry that should be projected/transformed
   * @param targetCRS crs {@code output} should be transformed to.
   * @param env environment for the transformation
   *
   * @throws IllegalStateException on any error
   */
  private static void project(final IGeometry output, final ISpatialReference targetCRS, final SpatialReferenceEnvironment env)
  {
    if (targetCRS instanceof IGeographicCoordinateSystem) {
      //no more transofrmation necessary
      return;
    }
    try {
      output.project(targetCRS);
    }
    catch (Exception e) {
      throw new IllegalStateException("can't project geometry! " + "Msg:" + e, e);
    }
  }

  /**
   * evaluate the geographic coordinate system base of this coordinate system.
   *
   * @param crs coordinate system to get the base of
   *
   * @return geographic cooridnate system where the given {@code crs} is base on
   */
  private static IGeographicCoordinateSystem getBaseGCS(final ISpatialReference crs)
  {
    // A crs that is neither geographic nor projected fails the cast and ends in
    // IllegalStateException.
    if (crs instanceof IGeographicCoordinateSystem) {
      return (IGeographicCoordinateSystem) crs;
    }
    final IProjectedCoordinateSystem pcs;
    try {
      pcs = (IProjectedCoordinateSystem) crs;
    }
    catch (Exception e) {
      throw new IllegalStateException("can't cast crs with name <" + getCRSInfoString(crs) + "> to IProjectedCoordinateSystem!"
              + " Msg:" + e, e);
    }
    try {
      return pcs.getGeographicCoordinateSystem();
    }
    catch (Exception e) {
      throw new IllegalStateException("can't obtain geographic crs from projected crs! " + "Msg:" + e, e);
    }
  }

  /**
   * convertion utility method obtain some info from an cs.
   *
   * @param crs object to convert to a simle info string
   *
   * @return crs informations as string.
   */
  private static String getCRSInfoString(final ISpatialReference crs)
  {
    try {
      return crs.getName();
    }
    catch (Exception e) {
      // If reading the name fails, toString is used so the error message still identifies the crs.
      return crs.toString();
    }
  }

  /**
   * unproject from a projected coordinate system to a geographical coordinate system to work in a base system for
   * further transformations.
   *
   * @param source geometry that should be unprojected/treansformed
   * @param sourceCRS crs in which the gemoetry is described
   * @param env environment for the transformation
   *
   * @return the geogrphical cs where the source element is actually in.
   *
   * @throws IllegalStateException on any error
   */
  private static IGeographicCoordinateSystem unproject(final IGeometry source, final ISpatialReference sourceCRS, final SpatialReferenceEnvironment env)
  {
    // A geographic source is returned as it is, and the geometry is left untouched.
    if (sourceCRS instanceof IGeographicCoordinateSystem) {
      //is a gcs no more transformation necessary
      return (IGeographicCoordinateSystem) sourceCRS;
    }
    final IGeographicCoordinateSystem targetgcs = getBaseGCS(sourceCRS);
    try {
      // The geometry is projected in place. The gcs is returned so the caller can compare factory
      // codes with the target.
      source.project(targetgcs);
      return targetgcs;
    }
    catch (Exception e) {
      throw new IllegalStateException("can't unproject geometry! " + "Msg:" + e, e);
    }
  }

  /**
   * find the spatial ref system for the given ESPG code.
   *
   * @param sourceCode code to get the according {@link ISpatialReference} instance from {@code env}.
   * @param env environment to create the {@link ISpatialReference} instance on.
   *
   * @return a spatial ref system for the given ESPG code.
   *
   * @throws IllegalArgumentException if the crs code can't be resolved
   */
  private static ISpatialReference getCRSFromCode(final CRSCode sourceCode, final SpatialReferenceEnvironment env)
  {
    try {
      // Any failure, including a code the environment does not know, becomes
      // IllegalArgumentException naming the code.
      return env.createSpatialReference(sourceCode.getCode());
    }
    catch (Exception e) {
      throw new IllegalArgumentException("crs code <" + sourceCode + "> is not supported!", e);
    }
  }

  /**
   * get the spatial reference for the given code.
   *
   * @param crsCode code of the requested spatial reference.
   *
   * @return the spatial reference for the given code.
   *
   * @throws IllegalArgumentException if the crs code can't be resolved
   */
  public static ISpatialReference getSpatialReference(final CRSCode crsCode)
  {
    return getCRSFromCode(crsCode, getSpatialEnvironment());
  }

  /**
   * convert the given crs to a definite transformed representation in the {@link CRSCode} type.
   *
   * @param spatialReference instance that needs aa code for the transformation.
   *
   * @return a code for the spatial reference that is currently supported.
   */
  public static CRSCode getCRSCode(final ISpatialReference spatialReference)
  {
    try {
      // The authority is always EPSG, and the factory code is used as a decimal string. For
      // example, 12345 gives "EPSG" and "12345".
      return CRSCode.create("EPSG", String.valueOf(spatialReference.getFactoryCode()));
    }
    catch (AutomationException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
    catch (IOException e) {
      throw new IllegalStateException("can't communicate via COM! " + "Msg:" + e, e);
    }
  }

  /**
   * Convert the geometry to something human readable presentation.
   *
   * @param e geometry that should be converted to a string.
   *
   * @return a simple string representation of the given geometry.
   *
   * @throws AutomationException on com communication error
   * @throws IOException on com communication error
   */
  public static String geometryToString(final IGeometry e) throws AutomationException, IOException
  {
    // A point gives "x,y" and an envelope gives "xmin,ymin,xmax,ymax", e.g. "1.5,2.0". Every other
    // type falls back to its toString.
    final StringBuffer b = new StringBuffer();
    if (e.isEmpty()) {
      b.append("empty");
    }
    else {
      switch (e.getGeometryType()) {
        case esriGeometryType.esriGeometryPoint:
          b.append(((IPoint) e).getX()).append(",");
          b.append(((IPoint) e).getY());
          break;
        case esriGeometryType.esriGeometryEnvelope:
          b.append(((IEnvelope) e).getXMin()).append(",");
          b.append(((IEnvelope) e).getYMin()).append(",");
          b.append(((IEnvelope) e).getXMax()).append(",");
          b.append(((IEnvelope) e).getYMax());
          break;
        default:
          //unhandled geometry type. very bad (sorry), but we have no other possibility then to reference it as string
          b.append(e);
      }
    }
    return b.toString();
  }
}
