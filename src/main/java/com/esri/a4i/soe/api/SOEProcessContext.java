package com.esri.a4i.soe.api;

import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.arcgis.carto.IMapServerInit;
import com.esri.arcgis.geodatabasedistributed.IGeoDataServerInit;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.IServerObjectHelper;

/**
 *
 * Context class for all objects which should get invoked by the {@link SOEProcess}s.
 *
 */
public class SOEProcessContext extends SimpleContext {


  /** Logging handler.*/
  private static final String ATTRIBUTE_NAME_LOG = "logger";

  /** Provides access to the SOE. */
  private static final String ATTRIBUTE_NAME_SOE_HELPER = "serverObjectHelper";

  /** Runtime messages. */
  private static final String ATTRIBUTE_NAME_MESSAGE_RESOURCES = "messageResources";

  /** streaming output. */
  public static final String ATTRIBUTE_NAME_STREAMING_ENABLED = "streamingEnabled";

  /**
   * If <code>true</code> the WMSSoe uses layernames instead of IDs to request maps from ArcGIS Server.
   */
  public static final String ATTRIBUTE_NAME_WMS_LAYER_NAMES = "wmsUsesLayernames";

  /** The name of the <code>SOEProcessContext</code> in this context  */
  private static final String ATTRIBUTE_NAME_SOEPROCESSContext = "SOEProcessContext";



  /** A4I Configentries are stored in this directory. */
  private static final String ATTRIBUTE_NAME_ARCGISFOR_INSPIRE_CONFIG_STORE = "ArcGISforInspireConfigStore";

  /** A4I physical output directory. */
  private static final String ATTRIBUTE_NAME_ARCGISFOR_INSPIRE_OUTPUT_PHYSICAL = "ArcGISforInspireOutputPhysical";

  /** A4I virtual output directory. */
  private static final String ATTRIBUTE_NAME_ARCGISFOR_INSPIRE_OUTPUT_VIRTUAL = "ArcGISforInspireOutputVirtual";

  /** ArcGIS configuration store directory. */
  private static final String ATTRIBUTE_NAME_CONFIG_STORE = "ArcGISConfigStore";

  /** SDE schema name. */
  private static final String ATTRIBUTE_NAME_SDE_SCHEMA_NAME = "SdeSchemaName";

  /** The workspace analyzer. */
  private static final String ATTRIBUTE_NAME_WORKSPACEANALYZER = "WorkspaceAnalyzer";


  /** If <code>true</code> all Operation getCapabilities will be cached. */
  private static final String ATTRIBUTE_NAME_CACHE_GETCAPABILITIES = "cacheGetCapabilities";


/*
 * Constructor
 */

  public SOEProcessContext() {
    // Registers itself under its own key so inject can supply it, e.g. to a setter
    // setSOEProcessContext. SimpleContext skips releasing a value that is the context itself,
    // which prevents recursion.
    setAttribute(ATTRIBUTE_NAME_SOEPROCESSContext, this);
  }



/*
 * public methods
 */

  /**
   * @return The current <code>Logger</code> used in this context.
   */
  public Logger getLogger() {
    return (Logger) getAttribute(ATTRIBUTE_NAME_LOG);
  }

  /**
   * Sets the <code>Logger</code> to use in this context.
   *
   * @param logger The <code>Logger</code> to use in this context.
   */
  public void setLogger(Logger logger) {
    setAttribute(ATTRIBUTE_NAME_LOG, logger);
  }


  /**
   * @return <code>true</code>, if the response of the resultset should be streamed String per String.
   */
  public boolean isStreamingEnabled() {
    // The attribute must be stored as a String; a Boolean there throws ClassCastException. Absent
    // means false, and only "true" (any case) means true.
    return Boolean.parseBoolean((String) getAttribute(ATTRIBUTE_NAME_STREAMING_ENABLED));
  }

  /**
   * @return <code>true</code>, if the WMS should use layer names instead of IDs.
   */
  public boolean isUseWMSLayerNames() {
    // Same String-valued rule as isStreamingEnabled.
    return Boolean.parseBoolean((String) getAttribute(ATTRIBUTE_NAME_WMS_LAYER_NAMES));
  }

  /**
   * Checks if this runs inside an ArcGIS server context.
   *
   * @return <code>true</code> if inside an arc server, otherwise <code>false</code>.
   */
  public boolean isRunsInServerContext() {
    // Setting a null helper removes the key, so this then returns false.
    return isAttribute(ATTRIBUTE_NAME_SOE_HELPER);
  }


  /**
   * The stateless ArcGISfor INSPIRE SOE implementing operations invoked by an ArcGIS server process.
   *
   * @return The used SOE
   */
  public IServerObjectHelper getServerObjectHelper() {
    return (IServerObjectHelper) getAttribute(ATTRIBUTE_NAME_SOE_HELPER);
  }


  /**
   * Set the used SOE.
   *
   * @param helper The Server Object
   */
  public void setServerObjectHelper(IServerObjectHelper helper) {
    setAttribute(ATTRIBUTE_NAME_SOE_HELPER, helper);
  }


  /**
   * @return The message resources of the given context.
   */
  public MessageResources getMessageResources() {
    return (MessageResources) getAttribute(ATTRIBUTE_NAME_MESSAGE_RESOURCES);
  }

  /**
   * Sets the <code>MessageResources</code> in this context.
   *
   * @param messages The messages to set.
   */
  public void setMessageResources(MessageResources messages) {
    setAttribute(ATTRIBUTE_NAME_MESSAGE_RESOURCES, messages);
  }



  /**
   *
   * @return The ArcGISforINSPIRE Configstore Path
   */
  public String getArcGISforINSPIREConfigStoreDirectory() {
    return (String) getAttribute(ATTRIBUTE_NAME_ARCGISFOR_INSPIRE_CONFIG_STORE);
  }


  /**
   * Gets the ArcGIS configuration store directory.
   *
   * @return Directory under which the data is stored.
   */
  public String getConfigStoreDirectory() {
    return (String) getAttribute(ATTRIBUTE_NAME_CONFIG_STORE);
  }


  /**
   * Gets the A4I virtual output directory.
   *
   * @return Directory under which the data is stored.
   */
  public String getA4IVirtualOutputDirectory() {
    return (String) getAttribute(ATTRIBUTE_NAME_ARCGISFOR_INSPIRE_OUTPUT_VIRTUAL);
  }

  /**
   * Should the response of getCapabilities requests get cached?
   * @return <code>true</code> means cache, <code>false</code> means no cache.
   */
  public boolean isCacheGetCapabilities() {
    // Unboxing: if the attribute was never set, this throws NullPointerException rather than
    // returning false.
    return (Boolean) getAttribute(ATTRIBUTE_NAME_CACHE_GETCAPABILITIES);
  }


  /**
   * Set the flag for caching of the response of a getCapabilities response
   * @param cacheGetCapabilities <code>true</code> means cache, <code>false</code> means no cache.
   */
  public void setCacheGetCapabilities(boolean cacheGetCapabilities) {
    setAttribute(ATTRIBUTE_NAME_CACHE_GETCAPABILITIES, cacheGetCapabilities);
  }


  /**
   * Gets the A4I physical output directory.
   *
   * @return Directory under which the data is stored.
   */
  public String getA4IPhysicalOutputDirectory() {
    return (String) getAttribute(ATTRIBUTE_NAME_ARCGISFOR_INSPIRE_OUTPUT_PHYSICAL);
  }


  /**
   * Set the directory where the A4I configuration files are stored.
   *
   * @param configStoreA4I Directory under which the data is stored.
   */
  public void setArcGISforINSPIREConfigStoreDirectory(String configStoreA4I) {
    // The suffix is added before separator conversion, so on Windows the stored path ends in '\'.
    // A null argument throws NullPointerException.
    setAttribute(ATTRIBUTE_NAME_ARCGISFOR_INSPIRE_CONFIG_STORE, MessageUtil.checkSeparator(assureSuffix(configStoreA4I)));
  }


  /**
   * Set the directory where ArcGIS configuration files are stored.
   *
   * @param configStore Directory under which the data is stored.
   */
  public void setConfigStoreDirectory(String configStore) {
    setAttribute(ATTRIBUTE_NAME_CONFIG_STORE, MessageUtil.checkSeparator(assureSuffix(configStore)));
  }


  /**
   * Set A4I virtual output directory.
   *
   * @param directory Directory under which the data is stored.
   */
  public void setA4IVirtualOutputDirectory(String directory) {
    // Unlike the other directory setters, forward slashes are kept here.
    setAttribute(ATTRIBUTE_NAME_ARCGISFOR_INSPIRE_OUTPUT_VIRTUAL, assureSuffix(directory));
  }


  /**
   * Set A4I physical output directory.
   *
   * @param directory Directory under which the data is stored.
   */
  public void setA4IPhysicalOutputDirectory(String directory) {
    setAttribute(ATTRIBUTE_NAME_ARCGISFOR_INSPIRE_OUTPUT_PHYSICAL, MessageUtil.checkSeparator(assureSuffix(directory)));
  }


  /**
   * @return The SDE schema name.
   */
  public String getSdeSchemaName() {
    return (String) getAttribute(ATTRIBUTE_NAME_SDE_SCHEMA_NAME);
  }

  /**
   * Sets a new schema name.
   *
   * @param name
   */
  public void setSdeSchemaName(String name) {
    setAttribute(ATTRIBUTE_NAME_SDE_SCHEMA_NAME, name);
  }


  /**
   * Sets the analyzing tool.
   *
   * @param analyzer
   */
  public void setWorkspaceAnalyzer(WorkspaceAnalyzer analyzer) {
    setAttribute(ATTRIBUTE_NAME_WORKSPACEANALYZER, analyzer);
  }

  /**
   * @return The current analyzing tool (can be <code>null</code>).
   */
  public WorkspaceAnalyzer getWorkspaceAnalyzer() {
    return (WorkspaceAnalyzer) getAttribute(ATTRIBUTE_NAME_WORKSPACEANALYZER);
  }



  /**
   * Tries to determine the a4i SOE.
   * <br/>Throws an <code>IllegalStateException</code> if it can't be obtained.
   *
   * @return The {@link IServerObjectExtensionManager}
   */
  public IServerObjectExtensionManager getServerObjectExtensionManager() {
    try {
      // Any failure, including a missing helper, surfaces as IllegalStateException.
      return ((IServerObjectExtensionManager) getServerObjectHelper().getServerObject());
    } catch (Exception e) {
      throw new IllegalStateException("can't obtain <IServerObjectExtensionManager>. Msg:" + e, e);
    }
  }



  /**
   * Tries to determine the server object.
   * <br/>Throws an <code>IllegalStateException</code> if it can't be obtained.
   *
   * @return The server object.
   */
  public <T> T getServerObject() {
    try {
      // The cast is unchecked, so a wrong target type fails at the caller's assignment, outside
      // this try.
      return (T) getServerObjectHelper().getServerObject();
    } catch (Exception e) {
      throw new IllegalStateException("can't obtain <IServerObjectExtensionManager>. Msg:" + e, e);
    }
  }


  /**
   * Gets the physical output directory of the server object.
   *
   * @return The physical output directory.
   */
  public String getPhysicalOutputDirectory() {
    try {
      String output;
      // Any server object that is not IMapServerInit is cast to IGeoDataServerInit. A different
      // type ends in IllegalStateException.
      if (getServerObject() instanceof IMapServerInit) {
        IMapServerInit mapinit = (IMapServerInit) getServerObject();
        output = mapinit.getPhysicalOutputDirectory();
      } else {
        IGeoDataServerInit geodatainit = (IGeoDataServerInit) getServerObject();
        output = geodatainit.getPhysicalOutputDirectory();
      }
      // A '/' suffix is ensured, but separators are not converted here.
      return assureSuffix(output);
    } catch (Exception e) {
      throw new IllegalStateException("can't obtain <PhysicalOutputDirectory>. Msg:" + e, e);
    }
  }

  /**
   * Gets the virtual output directory of the server object.
   *
   * @return The virtual output directory.
   */
  public String getVirtualOutputDirectory() {
    try {
      String output;
      if (getServerObject() instanceof IMapServerInit) {
        IMapServerInit mapinit = (IMapServerInit) getServerObject();
        output = mapinit.getVirtualOutputDirectory();
      } else {
        IGeoDataServerInit geodatainit = (IGeoDataServerInit) getServerObject();
        output = geodatainit.getVirtualOutputDirectory();
      }
      return assureSuffix(output);
    } catch (Exception e) {
      throw new IllegalStateException("can't obtain <VirtualOutputDirectory>. Msg:" + e, e);
    }
  }
  

  private String assureSuffix(String outputDirectory) {
    // Only a trailing '/' counts; a path ending in a backslash still gets '/' appended. Null input
    // throws NullPointerException.
    if (!outputDirectory.endsWith("/")) {
      outputDirectory += "/";
    }
    return outputDirectory;
  }

  /**
   * Gets an extension instance by a given <code>typeName</code>.
   *
   * @param typeName The type name of the extension.
   *
   * @return The registered extension.
   */
  public <T> T getExtension(String typeName) {
    try {
      // A failed lookup and a missing server object both surface as IllegalStateException.
      return (T) getServerObjectExtensionManager().findExtensionByTypeName(typeName);
    } catch (Exception e) {
      throw new IllegalStateException("can't obtain <Extension> of type <" + typeName + ">. Msg:" + e, e);
    }
  }



}
