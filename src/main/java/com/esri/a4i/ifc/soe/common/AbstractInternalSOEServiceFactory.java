/*
 * Prepares the shared per-service context for request handlers and builds the XtraServer
 * feature-service backend. init parses the "ifccfg" value as Java properties text. It then runs
 * message resources, installation home, domain information and the subclass hook internalInit in
 * that fixed order, so each later step can rely on what earlier ones stored in the context.
 * Subclasses that need a backend call initXtraServer, which configures an instance through
 * createXtraServer. It registers the instance under ATTRIBUTE_NAME_XTRASERVER with a Disposable
 * that flushes, shuts down and releases it.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.ConfigProperties;
import com.esri.a4i.ifc.soe.api.Disposable;
import com.esri.a4i.ifc.soe.api.ILogWrapper;
import com.esri.a4i.ifc.soe.api.InternalSOEServiceFactory;
import com.esri.a4i.ifc.soe.api.LocaleUtil;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.MapConfigProperties;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.ResourceBundleMessageResources;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformationProvider;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformationProviderFactory;
import com.esri.a4i.ifc.soe.xtraserver.IControlWFS;
import com.esri.a4i.ifc.soe.xtraserver.IExecuteWFS;
import com.esri.a4i.ifc.soe.xtraserver.XtraServer;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.system.ILog;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class AbstractInternalSOEServiceFactory implements InternalSOEServiceFactory {

	/**
	 * Attribute keys shared with AbstractInternalSOEService, which reads both back from the
	 * context.
	 */
	public static final String ATTRIBUTE_NAME_XTRASERVER = "xtraServer";
	public static final String ATTRIBUTE_NAME_DOMAIN_INFO = "inspireDomainInformation";
	
	@Override
	public void init(SOEProcessContext ctx, ConfigProperties properties) {
		String cfgProps = properties.getConfigValue("ifccfg");
		MapConfigProperties ifcCfg = new MapConfigProperties();
		// get ifcCfg parameters
		if (cfgProps != null && cfgProps.length() > 0) {
			Properties p = new Properties();
			try {
				// Loading finishes before any copying, so on failure nothing is copied and init
				// continues with an empty configuration. Only these parsed entries, not the
				// original properties, reach the later steps.
				p.load(new StringReader(cfgProps));
				for (Object k : p.keySet()) {
					String key = (String) k;
					ifcCfg.addProperty(key, p.getProperty(key));
				}
			} catch (IOException e) {
				Logger.Current.get().warn("error reading <ifccfg> property. Msg:{0}", e);
			}
		}
		
		// Binding message resources first lets the later steps and internalInit use
		// MessageResources.Current.
		initMessageResources(ctx, ifcCfg);
		initInstallationHome(ctx, ifcCfg);
		initDomainInformation(ctx, ifcCfg);
		internalInit(ctx, ifcCfg);
	}
	
	protected abstract void internalInit(SOEProcessContext ctx, ConfigProperties properties);

	protected void initMessageResources(SOEProcessContext ctx, ConfigProperties properties) {
		ctx.setMessageResources(createMessageResources());
		// Bound with a null locale, that is, without a request-specific language.
		MessageResources.Current.bind(ctx.getMessageResources(), null);
	}

	protected void initDomainInformation(SOEProcessContext ctx, ConfigProperties properties) {
		InspireDomainInformationProvider provider = new InspireDomainInformationProviderFactory().getProvider(ctx);
		InspireDomainInformation inspireDomainInformation = provider.extractInformation(ctx, properties);
		
		ctx.setAttribute(ATTRIBUTE_NAME_DOMAIN_INFO, inspireDomainInformation);
	}

	protected void initInstallationHome(SOEProcessContext ctx, ConfigProperties properties) {
		// read installation directory from properties
		String basePath = properties.getConfigValue("ifc.installation.home");
		// With no configured value, the placeholder path "$IFC_HOME$/" is used; MessageUtil
		// expands it and normalizes separators before it is stored. createXtraServer later builds
		// the configuration file path from this value.
		if (null == basePath || basePath.isEmpty()) {
			basePath = "$IFC_HOME$/";
		}
		basePath = MessageUtil.replaceEnvironmentAttributes(basePath);
		basePath = MessageUtil.checkSepartor(basePath);
		ctx.setInstallationHome(basePath);
		// Stored even when the key is absent, so the attribute may hold null.
		ctx.setAttribute("ifc.base.url", properties.getConfigValue("ifc.base.url"));
	}

	@Override
	public void release() {
	}

	protected MessageResources createMessageResources() {
		return new ResourceBundleMessageResources("soe_messages");
	}

	protected void initXtraServer(final SOEProcessContext ctx, ConfigProperties properties,
			IWorkspace inspireWorkspace, final String soeName) {
		final XtraServer xs = createXtraServer(ctx, properties, inspireWorkspace, soeName);
		if (null != xs) {
			// The Disposable runs in a fixed order: dump the log buffer ignoring any Throwable,
			// try shutdown and log any failure, then release in all cases. When createXtraServer
			// returns null, no attribute is set at all.
			ctx.setAttribute(ATTRIBUTE_NAME_XTRASERVER, xs, new Disposable() {
				@Override
				public void release() {
					try {
						xs.dumpLogBuffer();
					} catch (Throwable ignore) {
					}
					// shutdown the xtraserver instance
					try {
						xs.shutdown();
					} catch (Exception e) {
						ctx.getLogger().error("failed to shutdown xtraserver! Msg: {0}", e);
					}
					// release it in any case
					xs.release();
				}
			});
		}
	}

	protected XtraServer createXtraServer(SOEProcessContext ctx,
			ConfigProperties properties, IWorkspace inspireWorkspace, String soeName) throws SOEException {
		// Returns null in two cases: no workspace, or an empty supported.featuretypes list. In the
		// second case the instance is fully initialized and only then discarded at the end.
		if (null == inspireWorkspace) {
			// we can't create a xtra-server without a workspace
			ctx.getLogger().debug("can't create XtraServer without Inspire-Workspace");
			return null;
		}

		final Set<String> supportedFeatureTypes = MessageUtil.parseSeparatedItemsToSet(
				properties.getConfigValue("supported.featuretypes"), ',', true);

		// init XtraServer
		XtraServer xs = null;
		try {
			IServerObject serverObject = (IServerObject) ctx.getServerObject();
			ctx.getLogger().info("Create new wfs server backend for soe {0} of service {1}.{2}.",
					soeName, serverObject.getConfigurationName(), serverObject.getTypeName());
			xs = new XtraServer("localhost");
			IControlWFS controlWFS = (IControlWFS) xs;
			// The control calls form a sequence. initStart receives "configurationName.typeName"
			// and the SOE name, then come the setters and substitutions, and initEnd runs only
			// after all properties, feature types and CRS codes are registered.
			controlWFS.initStart(
					serverObject.getConfigurationName() + "."
							+ serverObject.getTypeName(), soeName);
			Logger logger = ctx.getLogger();
			ILog log = null;
			int logCode = -1;
			// Only an ILogWrapper exposes the underlying log and component code; any other logger
			// passes null and -1 to initSetLogger.
			if (logger instanceof ILogWrapper) {
				log = ((ILogWrapper) logger).getLogger();
				logCode = logger.getLogComponent().getCode();
			}
			controlWFS.initSetWorkspace(inspireWorkspace);
			controlWFS.initSetLogger(log, logCode);
			// Paths and URLs are XML-escaped because they are substituted into the XML
			// configuration; the file path is built from the already escaped directory.
			String configPath = MessageUtil.escapeXMLEntities(MessageUtil.checkSepartor(ctx.getInstallationHome()));
			String configFilePath = MessageUtil.checkSepartor(configPath + "/featureservice-cfg.xml");
			logger.info("config file path {0}", configFilePath);
			controlWFS.initSetConfigFilePath(configFilePath);
			logger.info("config path {0}", configPath);
			controlWFS.initSubstProperty("configPath", configPath);
			String baseURL = properties.getConfigValue("ifc.base.url");
			// Without ifc.base.url, the service URL falls back to the context's virtual output
			// directory.
			if (null == baseURL || baseURL.length() == 0) {
				baseURL = ctx.getVirtualOutputDirectory();
			}
			logger.info("serviceURL {0}", baseURL);
			controlWFS.initSubstProperty("serviceURL", MessageUtil.escapeXMLEntities(baseURL));
			String schemaURL = MessageUtil.escapeXMLEntities(ctx.getIFCVirtualOutputDirectory() + "schema");
			logger.info("schemaURL {0}", schemaURL);
			controlWFS.initSubstProperty("schemaURL", schemaURL);
			
			// Every configured key is also substituted as is, with a null value turned into an
			// empty string.
			for (String key: properties.getKeys()) {
				String val = MessageUtil.escapeXMLEntities(properties.getConfigValue(key));
				if (null == val) {
					val = "";
				}
				logger.info("subst property {0} = {1}", key, val);
				controlWFS.initSubstProperty(key, val);
			}
			// provide default language as property
			String defaultLanguage = properties.getConfigValue("default.language");
			if (null == defaultLanguage || defaultLanguage.length() == 0) {
				defaultLanguage = "en";
			}
			
			// get supported languages
			Set<String> langs = MessageUtil.parseSeparatedItemsToSet(properties.getConfigValue("supported.languages"), ',', true);
			
			Map<String, String> langsISO3 = prepareLangIso3Map(properties);
			
			// Formats the set as slash-delimited text in its iteration order; for example,
			// languages en and de give "/en/de/". Removing the default "en" afterwards leaves
			// "/de/" for nonDefaultLanguages. The removal must stay after supportedLanguages is
			// built, since it changes the same set.
			String supportedLanguages = MessageUtil.formatMessage("/{0}/",
					MessageUtil.toSeparatedItems(langs, '/'));
			langs.remove(defaultLanguage);
			String nonDefaultLanguages = MessageUtil.formatMessage("/{0}/",
					MessageUtil.toSeparatedItems(langs, '/'));

			// provide supported languages as property
			for (Map.Entry<String, String> entry: langsISO3.entrySet()) {
				// Each listed code gets a property such as "en.ISO3" holding its upper-cased ISO3
				// code from prepareLangIso3Map.
				String substProp = MessageUtil.formatMessage("{0}.ISO3", entry.getKey());
				logger.info("subst property {0} = {1}", substProp, entry.getValue());
				controlWFS.initSubstProperty(substProp, entry.getValue());
			}
			logger.info("subst property supportedLanguages = {0}", supportedLanguages);
			controlWFS.initSubstProperty("supportedLanguages", supportedLanguages);
			logger.info("subst property nonDefaultLanguages = {0}", nonDefaultLanguages);
			controlWFS.initSubstProperty("nonDefaultLanguages", nonDefaultLanguages);

			// add supported featuretypes of this soe service
			for (String type : supportedFeatureTypes) {
				// A type "AD:Address" gives prefix "ad" and name "Address". A type without a colon
				// yields itself for both, with the prefix lower-cased.
				String prefix = type.replaceFirst(":.*", "").toLowerCase(); 
				String name = type.replaceFirst(".*:", "");
				// just set implemented feature types into the wfs
				if (type.matches(InspireConstants.INSTANCE.getImplementedFeatureTypeNameRegex())) {
					logger.info("initAddFeatureType prefix: {0} name: {1}", prefix, name);
					controlWFS.initAddFeatureType(prefix, name);
					
					String key = MessageUtil.formatMessage("featuretype.{0}.metadataurl", type);
					// The substituted key keeps the type as configured
					// ("featuretype.AD:Address.metadataurl"), while the value is looked up with
					// the lower-cased prefix ("featuretype.ad.Address.metadataurl").
					String metadataURL = properties.getConfigValue(MessageUtil.formatMessage("featuretype.{0}.{1}.metadataurl", prefix, name));
					metadataURL = MessageUtil.escapeXMLEntities(metadataURL);
					controlWFS.initSubstProperty(key, metadataURL);
					logger.info("subst property {0} = {1}", key, metadataURL);
				}
			}

			// set the default language of the feature service
			controlWFS.initSetDefaultLanguage(defaultLanguage);

			// Fills any unconfigured bounding-box property with world-extent defaults before
			// initEnd.
			checkServiceBoundingBoxConfigured(controlWFS, properties);

			// pass the configured CRS codes to the xtraserver
			final Set<CRSCode> crsCodes = InspireConstants.INSTANCE.getCRSCodes();
			final Set<CRSCode> invalidCrsCodes = new HashSet<CRSCode>();
			for (CRSCode code : crsCodes) {
				// initAddCrs reports support through this one-element out array; 0 means the
				// backend rejected the code.
				int[] crsSupported = new int[1];
				controlWFS.initAddCrs(code.getFullCode(), crsSupported);
				if (crsSupported[0] == 0) {
					logger.info("CRS {0} is currently not supported and will not be available when accessing the feature service.", code.getFullCode());
					invalidCrsCodes.add(code);
				}
			}

			// remove invalid crs codes from the list
			if (!invalidCrsCodes.isEmpty()) {
				// Unsupported codes are collected during the loop and removed from
				// InspireConstants only afterwards, not while iterating over its set.
				InspireConstants.INSTANCE.updateCRSCodes(invalidCrsCodes);
			}

			controlWFS.initEnd();
			((IExecuteWFS) xs).dumpLogBuffer();
		} catch (Throwable e) {
			// Any failure, including errors, flushes, shuts down and releases a partly built
			// instance before rethrowing as SOEException "Server.Init", so no partly configured
			// backend is returned.
			if (null != xs) {
				try {
					((IExecuteWFS) xs).dumpLogBuffer();
				} catch (Exception ignore) {}
				try {
					xs.shutdown();
				} catch (Exception ignore) {}
				xs.release();
				xs = null;
			}
			throw new SOEException("Server.Init", "Initialization of xtraServer failed! Msg:" + e, e);
		}
		// On this path, shutdown and release run without a log dump, unlike the failure path.
		if (supportedFeatureTypes.size() == 0) {
			// no supported feature types -> no xtra-server instance
			try {
				xs.shutdown();
			} catch (Exception ignore) {}
			xs.release();
			return null;
		}
		return xs;
	}

	/**
	 * Keys are the codes exactly as listed in supported.languages. Empty items, such as the one in
	 * "en,,de", are skipped, and a repeated code overwrites its entry with the same value.
	 */
	private Map<String, String> prepareLangIso3Map(ConfigProperties properties) {
		final Map<String, String> langsISO3 = new HashMap<String,String>();
		
		MessageUtil.parseSeparatedItems(properties.getConfigValue("supported.languages"), ',', new MessageUtil.Consumer<String>() {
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
		String[] bboxProps = new String[] {"service.bbox.maxY", "service.bbox.maxX", "service.bbox.minY", "service.bbox.minX"};
		for (String bboxProp: bboxProps) {
			// Only properties absent from the configuration are substituted here; configured
			// values already reach the backend through the general substitution loop.
			if (!properties.isConfigValue(bboxProp)) {
				controlWFS.initSubstProperty(bboxProp, getBBoxValue(bboxProp));
			}
		}
	}

	/**
	 * Matches by suffix, giving minX -180, maxX 180, minY -90 and maxY 90; any other name returns
	 * null.
	 */
	protected String getBBoxValue(String bboxProp) {
		if (bboxProp.endsWith("minX")) {
			return "-180";
		}
		if (bboxProp.endsWith("maxX")) {
			return "180";
		}
		if (bboxProp.endsWith("minY")) {
			return "-90";
		}
		if (bboxProp.endsWith("maxY")) {
			return "90";
		}
		return null;
	}
}
