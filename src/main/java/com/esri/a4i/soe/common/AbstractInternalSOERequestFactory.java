/*
 * Provides the shared start-up and shut-down logic for INSPIRE service extension request factories
 * and leaves subclass-specific setup to internalInit. init runs a fixed sequence. It binds message
 * resources, resolves the config store and output directories into the SOEProcessContext, loads
 * INSPIRE constants and domain information, calls internalInit, and may start one background map
 * service JSON update. Subclasses can call initXtraServer, which builds an XtraServer WFS backend
 * by passing it a series of substitution properties between initStart and initEnd, then registers
 * it on the context with a disposal hook. release cancels the background update if this instance
 * started one.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.Disposable;
import com.esri.a4i.soe.api.ILogWrapper;
import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.ResourceBundleMessageResources;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireDomainInformationProvider;
import com.esri.a4i.soe.common.domain.InspireDomainInformationProviderFactory;
import com.esri.a4i.soe.xtraserver.IControlWFS;
import com.esri.a4i.soe.xtraserver.XtraServer;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.esriWorkspaceType;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.ILog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class  AbstractInternalSOERequestFactory implements InternalSOERequestFactory {
        
    /**
     * Context attribute key under which initXtraServer stores the WFS backend together with its
     * disposal hook.
     */
    public static final String ATTRIBUTE_NAME_XTRASERVER="xtraServer";

    /**
     * Context attribute key for the extracted domain information. passTemplateInfo reads the same
     * key through an identical literal, so the two must stay equal.
     */
    public static final String ATTRIBUTE_NAME_DOMAIN_INFO="inspireDomainInformation";
    /**
     * Names under which values are handed to the WFS backend through initSubstProperty.
     */
    private static final String SCHEMA_URL= "schemaURL";
    private static final String SCHEMA_PATH= "schemaPath";
    private static final String SERVICE_URL_GET= "serviceURL";
    private static final String SERVICE_URL_POST= "serviceURLPost";
    private static final String CONFIG_PATH = "configPath";
    private static final String SUPPORTED_LANGUAGES= "supportedLanguages";
    private static final String NON_DEFAULT_LANGUAGES= "nonDefaultLanguages";
    private static final String WFS_SDE_SCHEMA_NAME = "sdeSchemaName";

    // MapService JSON
    public static final String ATOM_JSON = "atomJson";
    
    /**
     * Per-instance single-thread executor that runs the map service JSON update off the init
     * thread. release shuts it down and sets it to null.
     */
    private ExecutorService backgroundService = Executors.newSingleThreadExecutor();
    /**
     * Kept so release can cancel an update that is still running. It is null when this instance
     * never started one.
     */
    private Future<?> updateMapServicePropertiesFuture;
    /**
     * Static, so it is shared by every factory instance in the class loader. This class sets it
     * before submitting the update and never resets it, so later factories skip the update once
     * one has been started.
     */
    private static boolean isUpdateMapServiceRunning=false;

    public AbstractInternalSOERequestFactory() {
    }
    
    @Override
    public void init(SOEProcessContext ctx, ConfigProperties properties) {
        // Any failure, including an Error, is logged and rethrown as a RuntimeException, so
        // callers of init see a single unchecked failure type.
        try {
                        
           
            // Runs first, so MessageResources.Current is bound before any later step.
            initMessageResources(ctx, properties);

            // Must precede initInspireConstants, because that method reads the config store
            // directory and physical output directory that initServerPaths stores on the context.
            initServerPaths(ctx, properties);
            
            initInspireConstants(ctx);

            
            long start = System.currentTimeMillis();
            
            // Domain information is stored on the context before internalInit. Subclass code
            // reached from there, such as passTemplateInfo via createXtraServer, can therefore
            // read it.
            initDomainInformation(ctx, properties);

            long domainFinished = System.currentTimeMillis();
            
            internalInit(ctx, properties);

            // A missing attribute makes the Boolean unboxing throw a NullPointerException, and a
            // non-Boolean value throws a ClassCastException. Both are caught and mean no update.
            boolean updateMapServiceJson = false;
            try{
             updateMapServiceJson=(Boolean)ctx.getAttribute("updateMapServiceJson");
            }catch(Exception ex){updateMapServiceJson=false;}
            
            // Setting the shared flag before submitting keeps later factories in the same class
            // loader from starting a second update.
            if(updateMapServiceJson && !isUpdateMapServiceRunning)
            {
                isUpdateMapServiceRunning=true;
                initMapServiceJsonUpdate(ctx);
            }
                
            
            long internalFinished = System.currentTimeMillis();

            // The {0,number,#} pattern prints the elapsed milliseconds as a plain integer without
            // grouping separators.
            Logger.Current.get().info("init of domain information    (time:{0,number,#}msec)", domainFinished - start);
            Logger.Current.get().info("init of internal information  (time:{0,number,#}msec)", internalFinished - domainFinished);
            
        } catch (Throwable t) {
            Logger.Current.get().error("error during start of INSPIRE service extension: " + t.getMessage(), t);
            throw new RuntimeException(t);
        }
    }

    private void initMapServiceJsonUpdate(SOEProcessContext ctx) {
        MapServiceUpdateExecutor mapServiceUpdateExecutor = new MapServiceUpdateExecutor(ctx);
        Logger.Current.get().info("START MAP SERVICE JSON UPDATE");
        // The returned Future is kept so release can cancel the task.
        updateMapServicePropertiesFuture = backgroundService.submit(mapServiceUpdateExecutor);

    }

    private void initInspireConstants(SOEProcessContext ctx) {
        // inspire constants from main file
        if(!InspireConstants.UPDATE_CHECKED){
            // The main constants file is loaded only while InspireConstants.UPDATE_CHECKED is
            // false, but the enumerations are set on every init. The config store directory is
            // concatenated without a separator, so it is expected to end with one.
            String mainfilePath = ctx.getArcGISforINSPIREConfigStoreDirectory() +"inspire-constants.properties";
            InspireConstants.INSTANCE.update(mainfilePath);
        }

        InspireConstants.INSTANCE.setEnumerations(ctx.getA4IPhysicalOutputDirectory());
    }
    
    
    protected abstract void internalInit(SOEProcessContext ctx, ConfigProperties properties);
    
    /**
     * Subclasses may override createMessageResources to change the bundles. This method stores the
     * result on the context and binds the same instance to MessageResources.Current.
     */
    protected void initMessageResources(SOEProcessContext ctx, ConfigProperties properties) {
         ctx.setMessageResources(this.createMessageResources());

         // Make the message resources available through MessageResources.Current
         MessageResources.Current.bind(ctx.getMessageResources(), null);
    }
    
    protected void initDomainInformation(SOEProcessContext ctx, ConfigProperties properties) {
        // The factory chooses the provider from the context. The extracted information is then
        // published under ATTRIBUTE_NAME_DOMAIN_INFO.
        InspireDomainInformationProvider provider = new InspireDomainInformationProviderFactory().getProvider(ctx);

        InspireDomainInformation inspireDomainInformation = provider.extractInformation(ctx, properties);
        ctx.setAttribute(ATTRIBUTE_NAME_DOMAIN_INFO, inspireDomainInformation);
    }
    
    protected void initServerPaths(SOEProcessContext ctx, ConfigProperties properties)  {
        // onlineResource is required. A null or empty value aborts init with an SOEException
        // before any directory is resolved.
        String onlineResource = properties.getConfigValue("onlineResource");
        
        if (onlineResource == null || onlineResource.length() == 0) {
            throw new SOEException("Server.Init", "OnlineResource is not configured. INSPIRE Network Service won't be able to operate properly!");
        } else {
            ctx.setAttribute("onlineResource", onlineResource);
        }
        
        // Reads the connection string from the server's config store definition file and uses it
        // as the config store directory.
        String connectionString = getAbsoluteFilePathOfConfigStore();
        ctx.setConfigStoreDirectory(connectionString);
        
        // Read from InspireConstants before initInspireConstants has loaded the main constants
        // file during this init.
        String arcgisInspireConfigPath = InspireConstants.INSTANCE.getProperty("arcgisInspireConfigPath");

        if (arcgisInspireConfigPath == null || arcgisInspireConfigPath.length() == 0) {
            throw new SOEException("Server.Init", "arcgisInspireConfigPath is not configured in soe Config.xml. INSPIRE Network Service won't be able to operate properly!");
        } else {
            ctx.getLogger().info("ArcGIS for Inspire config path: {0}", arcgisInspireConfigPath);
            ctx.setArcGISforINSPIREConfigStoreDirectory(arcgisInspireConfigPath);
        }
        
        // Reads arcgisforinspire.json below the config store's serverdirs folder. Its physicalPath
        // becomes the physical output directory, and its virtualPath is combined with
        // onlineResource below.
        JSONObject serverDirArcGISforInspire = getServerDirectoryDefinitionOfArcGISForInspire(connectionString);

        String physicalPath = serverDirArcGISforInspire.getString("physicalPath");
        ctx.setA4IPhysicalOutputDirectory(physicalPath);
        String virtualPath = serverDirArcGISforInspire.getString("virtualPath");

        // The virtual output directory is an onlineResource prefix plus virtualPath. For
        // x/arcgis/rest/services, indexOf gives 2 and the end index is 2 + 7 - 1 = 8, so the
        // prefix is x/arcgis without the trailing slash. Without arcgis/, the prefix ends before
        // /rest, which must then be present or substring throws.
        if(onlineResource.indexOf("arcgis/")>-1){
            ctx.setA4IVirtualOutputDirectory(onlineResource.substring(0, onlineResource.indexOf("arcgis/") + "arcgis/".length() - 1) + virtualPath);
        }else{
            ctx.setA4IVirtualOutputDirectory(onlineResource.substring(0, onlineResource.indexOf("/rest")) + virtualPath);
        }

    }
    
    // Load arcgisforinspire.json of the ArcGIS for INSPIRE server directory
    private JSONObject getServerDirectoryDefinitionOfArcGISForInspire(String connectionString) {
        // Built with File.separator, unlike the constants path in initInspireConstants, which
        // relies on a trailing separator.
        final String a4IServerDir = connectionString +File.separator +"serverdirs" + File.separator +"arcgisforinspire.json";

        return loadJSONFile(a4IServerDir);
    }

    
    private String getAbsoluteFilePathOfConfigStore() {
       
        // The path goes through MessageUtil.replaceEnvironmentAttributes and
        // MessageUtil.checkSeparator before the file is opened.
        String configStoreDefinition = "$AGSSERVER$/framework/etc/config-store-connection.xml";
       
        configStoreDefinition = MessageUtil.replaceEnvironmentAttributes(configStoreDefinition);
        configStoreDefinition = MessageUtil.checkSeparator(configStoreDefinition);
        
        Properties props = new Properties();
        try {
            FileInputStream in = new FileInputStream(configStoreDefinition);
            if (in == null) {
                throw new SOEException("Server.Init", "Cannot find config store definition at " + configStoreDefinition + ". INSPIRE Network Service won't be able to operate properly!");
            } else {
                // loadFromXML expects the Java XML properties format.
                props.loadFromXML(in);
            }

        } catch (IOException ioe) {
            // A missing or unreadable file, including a FileNotFoundException from the stream
            // constructor, is logged and turned into an SOEException.
            Logger.Current.get().warn("could not read config store location! " + ioe.getMessage());
            throw new SOEException("Server.Init", "Cannot find config store definition at " + configStoreDefinition + ". INSPIRE Network Service won't be able to operate properly!");
        }
        
        // Returns null if the file has no connectionString entry.
        return (String)props.get("connectionString");
    }
    
    @Override
    public void release() { 
        // Runs only when this instance submitted the update. cancel(true) interrupts the task if
        // it is still running; then the executor is shut down and dropped.
        if (updateMapServicePropertiesFuture != null) {
            Logger.Current.get().info("STOP UPDATE MAP SERVICE PROPERTIES");
            if (!updateMapServicePropertiesFuture.isDone()) {
                updateMapServicePropertiesFuture.cancel(true);
            }
            updateMapServicePropertiesFuture = null;
            backgroundService.shutdown();
            backgroundService = null;
            Logger.Current.get().info("STOPPED UPDATE MAP SERVICE PROPERTIES");
        }
    }
    
    
    /**
     * Default bundle base name. Subclasses can override this method to supply other bundles.
     */
    protected MessageResources createMessageResources() {
        return new ResourceBundleMessageResources(new String[] {
        "soe_messages"
        });
    }
  
    
    protected void initXtraServer(final SOEProcessContext ctx, ConfigProperties properties, final IWorkspace inspireWorkspace, String soeName) {
 
        // createXtraServer returns null when there is no workspace, or no feature types outside
        // as-is mode. In that case no attribute is registered.
        final XtraServer xs = createXtraServer(ctx, properties, inspireWorkspace, soeName);
      
        if (xs != null) {
            // The disposal hook flushes the log buffer before shutdown, ignoring any error there,
            // and logs a failed shutdown. xs.release is still reached after either of those steps
            // fails, because both are caught.
            ctx.setAttribute(ATTRIBUTE_NAME_XTRASERVER, xs, new Disposable() {
               
                @Override
                public void release() {
                    
                    try {
                        xs.dumpLogBuffer();
                    } catch (Throwable t) {
                        // Ignore
                    }

                    try {
                        xs.shutdown();
                    } catch (Exception e) {
                        ctx.getLogger().error("failed to shutdown xtraserver! Msg: {0}", e);
                    }               

                    xs.release();
                }
            });
        }        
                    
    }


    /** factory method for XtraServer
     * can be handled by subclasses to return NULL if subclass will not create one */
    protected XtraServer createXtraServer(SOEProcessContext ctx, ConfigProperties properties, IWorkspace inspireWorkspace, String soeName) throws SOEException {
        
        // An unset or blank wfsUseDataAsIs becomes false. The value is stored on the context, then
        // read back and compared case-insensitively with true to decide as-is mode.
        String wfsasis = properties.getConfigValue("wfsUseDataAsIs");
        if (wfsasis == null || wfsasis.trim().length() == 0) {
            wfsasis = "false";
        }
        ctx.setAttribute("wfsUseDataAsIs", wfsasis);
        
        boolean asIsMode = "true".equalsIgnoreCase((String) ctx.getAttribute("wfsUseDataAsIs"));
        // Checked after the attribute is stored, so wfsUseDataAsIs is on the context even when no
        // backend is built.
        if (inspireWorkspace == null) {
            ctx.getLogger().debug("Can't create WFS Server backend without Inspire-Workspace");
            return null;
        }
            
        String sdeSchemaName = ctx.getSdeSchemaName();
        if (sdeSchemaName == null) {
            sdeSchemaName = "";
        }
        // Outside as-is mode at least one configured feature type is required. In as-is mode the
        // list may be empty, and setFeatureTypes is skipped.
        Set<String> featureTypes = MessageUtil.parseSeparatedItemsToSet(properties.getConfigValue("supportedFeaturetypes"), ',', true);
        int supportedFeatureTypes = featureTypes.size();
        if (supportedFeatureTypes == 0 && ! asIsMode) {
            ctx.getLogger().info("Aborting WFS Server backend creation, no feature types configured.");                
            return null;
        }
        XtraServer xs = null;
        // All steps are bracketed by initStart and initEnd. The logger and workspace are set
        // before any substitution property, and the coordinate reference systems come last.
        try {

            IServerObject serverObject = (IServerObject) ctx.getServerObject();

            ctx.getLogger().info("Create new WFS Server backend for soe {0} of service {1}.{2}.", soeName, serverObject
                    .getConfigurationName(), serverObject.getTypeName());
            xs = createXtraServerInstance(ctx);

            IControlWFS controlWFS = xs;
            // The backend is identified by the configuration name and type name joined with a dot,
            // plus the extension name.
            controlWFS.initStart(serverObject.getConfigurationName() + "." + serverObject.getTypeName(), soeName);
            Logger logger = ctx.getLogger();

            initializeLogger(controlWFS, logger);
            controlWFS.initSetWorkspace(inspireWorkspace);

            setExternalReferences(controlWFS, ctx, properties, logger);
            
            // Every config key is passed here as well, so a key such as supportedLanguages reaches
            // the backend both raw and, later, in the slash form built by setLanguages.
            passCommonProperties(controlWFS, properties, logger);
            
            passTemplateInfo(controlWFS, ctx, logger);
            
            setLanguages(controlWFS, properties, logger);
            
            if(! asIsMode){
                setFeatureTypes(controlWFS, properties, logger, featureTypes);
            }
            logger.info("database usage: pass '{0}' as schema to use into WFS backend.", sdeSchemaName);
            // A null schema name is passed as an empty string.
            controlWFS.initSubstProperty(WFS_SDE_SCHEMA_NAME, sdeSchemaName);
            
            checkServiceBoundingBoxConfigured(controlWFS, properties);
            
            setCoordinateReferenceSystems(controlWFS, logger);
            controlWFS.initEnd();
            // Flushes the messages the backend buffered during initialization.
            xs.dumpLogBuffer();
            return xs;
        } catch (Throwable t) {
            // On any failure the partly built backend is flushed, shut down and released, with
            // errors from the first two steps ignored. The cause is then wrapped in an
            // SOEException.
            if (xs != null) {
                try {
                    xs.dumpLogBuffer();
                } catch (Exception e) {
                    // Ignore
                }
                try {
                    xs.shutdown();
                } catch (Exception e) {
                    // Ignore
                }
                xs.release();
                xs = null;
            }
            throw new SOEException("Server.Init", "Initialization of WFS Server backend failed! Msg:" + t, t);
        }
    }
   
    private void passTemplateInfo(IControlWFS controlWFS, SOEProcessContext ctx, Logger logger)
            throws IOException 
    {
		logger.info("passTemplateInfo");
        // Reads the same key as ATTRIBUTE_NAME_DOMAIN_INFO. Without domain information, no
        // template properties are passed at all.
        InspireDomainInformation idi = (InspireDomainInformation)ctx.getAttribute("inspireDomainInformation");
		if (idi == null) return;

        // multi-theme gdb templates
        ArrayList<String> gdbTemplates = idi.getGdbTemplates();
        // Joins the templates with commas, trimming each and replacing null or the text null with
        // A1. For X, null and ' Y ' the result is X,A1,Y. A null or empty list also yields A1.
        if (gdbTemplates != null && gdbTemplates.isEmpty() == false)
        {
            StringBuilder gdbTemplateNames = new StringBuilder();
            for(String gdbTemplate : gdbTemplates){
                if (gdbTemplateNames.length() > 0) {
                    gdbTemplateNames.append(",");
                }
				if ((gdbTemplate == null)||gdbTemplate.equalsIgnoreCase("null"))
					gdbTemplate = "A1";
                gdbTemplateNames.append(gdbTemplate.trim());
            }
                
            String gdbTempNm = gdbTemplateNames.toString();
            logger.info("gdb templates - {0}", gdbTempNm);
            controlWFS.initSubstProperty("gdbTemplates", gdbTempNm);
        }
        else
        {
			String defaultTempNm = "A1";
			logger.info("gdb templates - {0}", defaultTempNm);
			controlWFS.initSubstProperty("gdbTemplates", defaultTempNm);
        }
		  
        // Version and profile are each passed only when they are non-null and non-empty.
        String gdbTemplateVersion = idi.getGdbVersion();
        if ((gdbTemplateVersion != null) && (gdbTemplateVersion.isEmpty() == false))
        {
			logger.info("gdb template version - {0}", gdbTemplateVersion);
			controlWFS.initSubstProperty("gdbTemplateVersion", gdbTemplateVersion);
        }
        
        String gnProfile = idi.getGnProfile();
        if ((gnProfile != null) && (gnProfile.isEmpty() == false))
        {
			logger.info("gnProfile - {0}", gnProfile);
			controlWFS.initSubstProperty("gnProfile", gnProfile);
        }
	}
    
      
    private void passCommonProperties(IControlWFS controlWFS, ConfigProperties properties, Logger logger)
        throws IOException {
        logger.info("passCommonProperties");

        // Each value is XML-escaped, and a null becomes the empty string, so initSubstProperty
        // never receives null from this loop.
        for (String key: properties.getKeys()) {
            String val = MessageUtil.escapeXMLEntities(properties.getConfigValue(key));
            if (val == null) {
                val = "";
            }
            logger.info("subst property {0} = {1}", key, val);
            controlWFS.initSubstProperty(key, val);
        }
    }

    private void setCoordinateReferenceSystems(IControlWFS controlWFS, Logger logger) throws IOException {
        logger.info("setCoordinateReferenceSystems");    
 
        // Each code is offered to the backend, which reports support through the one-element
        // array; zero means unsupported.
        Set<CRSCode> crsCodes = InspireConstants.INSTANCE.getCRSCodes();
        // Unsupported codes are collected and passed to updateCRSCodes after the loop, rather than
        // changed while the set from InspireConstants is being iterated.
        Set<CRSCode> invalidCrsCodes = new HashSet<CRSCode>();

        for (CRSCode code : crsCodes) {
            int[] crsSupported = new int[1];
            controlWFS.initAddCrs(code.getFullCode(), crsSupported);
            if (crsSupported[0] == 0) {
                logger.info("CRS {0} is currently not supported and will not be available when accessing the feature service.", code.getFullCode());
                invalidCrsCodes.add(code);
            }
        }
        
        if (!invalidCrsCodes.isEmpty()) {
            InspireConstants.INSTANCE.updateCRSCodes(invalidCrsCodes);
        }      
        
    }

   
 
   
    private void setFeatureTypes(IControlWFS controlWFS, ConfigProperties properties, Logger logger, Set<String> supportedFeatureTypes) throws IOException {
        logger.info("setFeatureTypes");
        
        // prefix is the text before the first colon, lower-cased, and name is the text after the
        // last colon. For AB:Road that gives ab and Road. Types that do not match the
        // implemented-name regex are skipped without a log entry.
        for (String type: supportedFeatureTypes) {
        	String prefix = type.replaceFirst(":.*","").toLowerCase();
        	String name = type.replaceFirst(".*:", "");

            if (type.matches(InspireConstants.INSTANCE.getImplementedFeatureTypeNameRegex())) {
                // pass featuretype prefix and name
                logger.info("initAddFeatureType prefix: {0} name: {1}", prefix, name);
				controlWFS.initAddFeatureType(prefix, name);
                

                // The substitution key keeps the type as configured, e.g.
                // featuretype.AB:Road.metadataurl. The lookup uses prefix and name instead, e.g.
                // featuretype.ab.Road.metadataurl.
                String key = MessageUtil.formatMessage("featuretype.{0}.metadataurl", type);
                
                String metadataURL = properties.getConfigValue(MessageUtil.formatMessage("featuretype.{0}.{1}.metadataurl", prefix, name));
                metadataURL = MessageUtil.escapeXMLEntities(metadataURL);
                
                controlWFS.initSubstProperty(key, metadataURL);
                logger.info("subst property {0} = {1}", key, metadataURL);
            }
        }
    }
    
    private void setLanguages(IControlWFS controlWFS, ConfigProperties properties, Logger logger) throws IOException {
        logger.info("setLanguages");
         
        // Falls back to en when defaultLanguage is unset or empty.
        String defaultLanguage = properties.getConfigValue("defaultLanguage");
        if (defaultLanguage == null || defaultLanguage.length() == 0) {
            defaultLanguage = "en";
        }

        Set<String> langs = MessageUtil.parseSeparatedItemsToSet(properties.getConfigValue("supportedLanguages"), ',', true);
        Map<String, String> langsISO3 = prepareLangIso3Map(properties);

       
        String supportedLanguages;
        // Built before the default is removed from the set. For en,de with default en,
        // supportedLanguages is /en/de/ and nonDefaultLanguages is /de/, with items in the set's
        // iteration order. A default missing from the list leaves both strings equal.
        supportedLanguages = MessageUtil.formatMessage("/{0}/", MessageUtil.toSeparatedItems(langs, '/'));

        langs.remove(defaultLanguage);
        String nonDefaultLanguages = MessageUtil.formatMessage("/{0}/", MessageUtil.toSeparatedItems(langs, '/'));

        // Each language is also passed under a key such as de.ISO3, with the upper-cased code from
        // prepareLangIso3Map.
        for (Map.Entry<String, String> entry : langsISO3.entrySet()) {
            String substProp = MessageUtil.formatMessage("{0}.ISO3", entry.getKey());
            logger.info("subst property {0} = {1}", substProp, entry.getValue());            
            controlWFS.initSubstProperty(substProp, entry.getValue());
        }
        logger.info("subst property supportedLanguages = {0}", supportedLanguages);
        controlWFS.initSubstProperty(SUPPORTED_LANGUAGES, supportedLanguages);
        logger.info("subst property nonDefaultLanguages = {0}", nonDefaultLanguages);
        controlWFS.initSubstProperty(NON_DEFAULT_LANGUAGES, nonDefaultLanguages);
        controlWFS.initSetDefaultLanguage(defaultLanguage);
    }
    
    
    private void setExternalReferences(IControlWFS controlWFS, SOEProcessContext ctx, ConfigProperties properties, Logger logger) throws IOException {
        logger.info("setExternalReferences");
        // The config directory serves both as the parent of featureservice-cfg.xml and as
        // configPath. It is concatenated directly, so it is expected to end with a separator.
        String configPath = MessageUtil.escapeXMLEntities(ctx.getArcGISforINSPIREConfigStoreDirectory());
        String configFilePath = configPath + "featureservice-cfg.xml";
        logger.info("config file path {0}", configFilePath);
        controlWFS.initSetConfigFilePath(configFilePath);
        logger.info("config path {0}", configPath);
        controlWFS.initSubstProperty(CONFIG_PATH, configPath);
        String onlineResourceGet = properties.getConfigValue("onlineResource");
        logger.info("serviceURL (http/GET) {0}", onlineResourceGet);
        controlWFS.initSubstProperty(SERVICE_URL_GET, MessageUtil.escapeXMLEntities(onlineResourceGet));
        String onlineResourcePost = properties.getConfigValue("onlineResourcePost");
        logger.info("serviceURL (http/POST) {0}", onlineResourcePost);
        controlWFS.initSubstProperty(SERVICE_URL_POST, MessageUtil.escapeXMLEntities(onlineResourcePost));
        // Schema URL and path are the virtual and physical output directories with schema appended
        // directly, then XML-escaped.
        String schemaURL = MessageUtil.escapeXMLEntities(ctx.getA4IVirtualOutputDirectory() + "schema");
        String schemaPath =  MessageUtil.escapeXMLEntities(ctx.getA4IPhysicalOutputDirectory() + "schema");
        logger.info("schemaURL {0}", schemaURL);
        controlWFS.initSubstProperty(SCHEMA_URL, schemaURL);
        logger.info("schemaPath {0}", schemaPath);
        controlWFS.initSubstProperty(SCHEMA_PATH, schemaPath);
    }
    
        
    private void initializeLogger(IControlWFS controlWFS, Logger logger) throws IOException {
        ILog log = null;
        // A logger that is not an ILogWrapper gives the backend a null log and code -1.
        int logCode = -1;
        
        if (logger instanceof ILogWrapper) {
            log = ((ILogWrapper)logger).getLogger();
            logCode = logger.getLogComponent().getCode();
        }

        controlWFS.initSetLogger(log, logCode);
    }

    private XtraServer createXtraServerInstance(SOEProcessContext ctx) throws IOException, AutomationException {
        XtraServer xs = null;
        try {
            // An AutomationException from construction is logged and rethrown as an SOEException
            // carrying it as the cause.
            xs = new XtraServer("localhost");
        } catch (AutomationException ae) {
            Logger logger = ctx.getLogger();
            logger.info("XtraServer could not be initialized. Message {0}", ae.getMessage());
            logger.error("XtraServer was not registered and cannot be initialized. Please run Inspire repair installation.");
            throw new SOEException("Server.Init", "The internal server backend couldn't be initialized / registered with this machine.", ae);
        }
        return xs;
    }

    private Map<String, String> prepareLangIso3Map(ConfigProperties properties) {
        final Map<String, String> langsISO3 = new HashMap<String, String>();
        
        // Empty items are skipped. Each language maps to the upper-cased result of
        // LocaleUtil.getISO3Code, and a repeated language collapses into one entry.
        MessageUtil.parseSeparatedItems(properties.getConfigValue("supportedLanguages"), ',', new MessageUtil.Consumer<String>() {
            
            @Override
            public void consume(String item, int pos) {
                if (item.length() != 0) {
                    langsISO3.put(item, LocaleUtil.getISO3Code(item).toUpperCase());
                }
            } 
        });
        return langsISO3;
    }
    
    private void checkServiceBoundingBoxConfigured(IControlWFS controlWFS, ConfigProperties properties) throws IOException {
        // Only bounds missing from the config receive a default from getBBoxValue. Configured
        // bounds reach the backend through passCommonProperties.
        String[] bboxProps = { "service.bbox.maxY", "service.bbox.maxX", "service.bbox.minY", "service.bbox.minX" };

        for (String bboxProp : bboxProps) {
            if (! properties.isConfigValue(bboxProp)) {
                    controlWFS.initSubstProperty(bboxProp, getBBoxValue(bboxProp));
            }
        }
    }
    /**
     * Chooses by suffix: minX gives -180, maxX 180, minY -90 and maxY 90. Any other name yields
     * null. The method is protected, so subclasses can supply other defaults.
     */
    protected String getBBoxValue(String bboxProp){
        if (bboxProp.endsWith("minX")) return "-180";
        if (bboxProp.endsWith("maxX")) return "180";
        if (bboxProp.endsWith("minY")) return "-90";
        if (bboxProp.endsWith("maxY")) return "90";
        return null;
    }

    private JSONObject loadJSONFile(String fileName) {
        File file = new File(fileName);

        // Lines are rejoined with the platform line separator. An IOException becomes an
        // SOEException, and the reader is closed in finally with close errors ignored.
        StringBuffer sb = new StringBuffer();
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new FileReader(file));


            String s = null;
            while ((s = bufferedReader.readLine()) != null) {
                sb.append(s).append(System.getProperty("line.separator"));
            }

            return new JSONObject(sb.toString());

        } catch (IOException ioe) {
            throw new SOEException("Server.Init", "Cannot find or load JSON definition of ArcGIS for INSPIRE Server Directory. INSPIRE Network Service won't be able to operate properly! Message: " + ioe.getMessage());
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException ioe2) {
                // Ignore
            }
        }
    }

    protected boolean isOneFeatureTypeAvailable(String featureTypeProperty) {
        // True when the comma-separated property yields at least one item.
        return MessageUtil.parseSeparatedItemsToSet(featureTypeProperty, ',', true).size()>0?true:false;
    }

    protected boolean isXtraServerCompatibleWorkspaceAvailable(InspireDomainInformation domainInfos) {
        // Only a remote database workspace counts as suitable for the WFS backend.
        return domainInfos.getWorkspaceType()==esriWorkspaceType.esriRemoteDatabaseWorkspace;
    }

    protected boolean isSomeWorkspaceAvailable(InspireDomainInformation domainInfos) {
        // True when the domain information holds a default INSPIRE workspace.
        return domainInfos.getDefaultInspireWorkspace()!=null?true:false;
    }

    protected boolean noValidExternalFeatureURLConfigured(String externalGetFeatureInfoUrl) {
        // True for null or empty. A string of blanks counts as configured.
        return externalGetFeatureInfoUrl==null || externalGetFeatureInfoUrl.isEmpty();
    }
   
}
