/*
 * Builds the Swing property page that the server uses to configure a server object extension, and
 * turns the user's edits back into extension properties. initGUI flattens the incoming extension
 * properties into a MapConfigurationProperties map and layers defaults from a .cfg file in the
 * user's home directory over it. It fills in the onlineResource values, then initMainFrame builds
 * a DomainLoadingResult and asks the subclass to lay out its components. Subclasses may load
 * domain information in the background through renderFutureDomainItems; one SwingWorker is tracked
 * at a time and is cancelled whenever a new load, initGUI or apply starts. apply copies the edited
 * map, saves selected keys back to the home file and rewrites the extension properties, with some
 * keys wrapped as JSON objects. In read-only mode, focusable components are disabled except those
 * on a whitelist.
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.JavaUtilLogger;
import com.esri.a4i.soe.api.JsonPropertyAdapter;
import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MapConfigProperties;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.ResourceBundleMessageResources;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.ArcGISLocaleWrapper;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireDomainInformationProviderFactory;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.config.download.FeatureDownloadServicePropPage;
import com.esri.arcgis.catalogUI.IAGSSOEParameterPage3;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.BaseSOEPropertyPage;
import com.esri.arcgis.server.IEnumServerDirectory;
import com.esri.arcgis.server.json.JSONObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The server-facing setters store what the host pushes in, and guessExtensionRESTUrl and the
 * read-only checks read those values later. Subclasses supply the actual layout through
 * initConfigComponentsFromDomainModel.
 */
public abstract class AbstractSOEPropertyPage extends BaseSOEPropertyPage implements IAGSSOEParameterPage3 {
    
    private static final long serialVersionUID = -6285518345655136103L;

    /**
     * Appended to chosen file names that lack it, and its text without the dot ("cfg") is the
     * extension accepted by DEFAULT_CONFIG_FILTER.
     */
    private static final String CONFIG_FILE_ENDING = ".cfg";

    /**
     * Used with String.matches, so a key must match as a whole. Any key starting with "contact."
     * matches, and so do exactly "defaultLanguage" and "supportedLanguages". For example
     * "contact.email" matches and "service.title" does not. Pattern.quote makes the two fixed
     * names literal.
     */
    private final static String DEFAULT_CONFIG_PROPERTIES_FILTER = "(contact\\..*)|(" + Pattern.quote("defaultLanguage") + ")|(" + Pattern.quote("supportedLanguages") + ")";
    private final static FileFilter DEFAULT_CONFIG_FILTER = new FileNameExtensionFilter("*.cfg", CONFIG_FILE_ENDING.substring(1));
    
    /**
     * Validation patterns for subclasses. This one accepts digits grouped four, two and two,
     * separated by hyphens, with nothing else around them when used with matches.
     */
    protected final String regexDate = "\\d\\d\\d\\d-\\d\\d-\\d\\d";
    protected final String regexMail = "^[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+(\\.[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$";
    /**
     * Requires an http or https scheme; anything may follow.
     */
    protected final String regexUrl = "https?://.*";

    private String m_soeName;
    private Logger m_logger;
	private String m_serverType;
	private MessageResources m_messageResources;
	/**
	 * Replaced by a fresh map on every initGUI. It holds the flattened extension properties plus
	 * the edits, and apply and saveData read from it.
	 */
	private MapConfigurationProperties m_currentConfigProperties = null;
	/**
	 * Wraps m_currentConfigProperties together with the defaults loaded from the user's home file.
	 * This decorator is what subclasses and registerAtom write through.
	 */
	private DefaultValuesConfigurationPropertiesDecorator m_currentDefaultValuesPropertiesDecorator;
	private String m_serviceURL;
	private String m_serviceName;
		
	// only initialized when the GUI is initialized
	private SOEProcessContext ctx = null;		

	private String m_qualifiedDefaultName;
	private boolean m_pageReadOnly;
	
	// in case of an exception during the GUI initialization this is set to false.
	private volatile boolean m_initialized = false;
	private JFrame m_mainFrame;
	/**
	 * The at most one background domain load still in flight. resetFutureLoad cancels it before
	 * any new load, initGUI or apply.
	 */
	private SwingWorker<DomainLoadingResult, Void> m_futureLoad; 

	/**
	 * Kept so that reinitConfigComponentsFromDomainModel can rebuild the UI after a config file is
	 * loaded without creating a new context.
	 */
	private DomainLoadingResult m_lastDomainInformationResult;
	/**
	 * Created lazily by getConfigFileChooser and reused, so the load and save dialogs share one
	 * chooser and its current directory.
	 */
	private JFileChooser m_filerChooser;
	/**
	 * The scrollable panel inside the main frame that reinitConfigComponentsFromDomainModel
	 * empties and refills. It is null after a failed initialization.
	 */
	private JPanel m_baseFrameContainer;
	/**
	 * Only createAdvancedDialog adds to this list and nothing removes from it; apply hides every
	 * entry.
	 */
	private List<Window> m_openedWindowList = new ArrayList<Window>();		// contains a collection of all the windows that are opened
	/**
	 * Whitelist checked by disableComponents. Components listed here keep their state, and so do
	 * their children, in read-only mode.
	 */
	private Set<Component> m_nonDisablingComponents = new HashSet<Component>();
	/**
	 * The map handed to the last initGUI, after maxRecordCount and the onlineResource keys were
	 * written into it.
	 */
	private HashMap m_extensionProperties = null;
	
	/**
	 * Language codes for which the help link gets a language-specific default. Any other language
	 * falls back to English.
	 */
	private ArrayList<String> supportedUILocaleLangs = new ArrayList<String>();

    /**
     * soeName must be non-empty; an empty serverType becomes "MapServer". The log component is
     * looked up with Enum.valueOf on the upper-cased name, so a name without a matching constant
     * throws IllegalArgumentException here.
     */
    public AbstractSOEPropertyPage(String soeName, String serverType) {
        if (isEmpty(soeName)) {
            throw new IllegalArgumentException("'soeName' must not be null or empty!");
        }
        this.m_soeName = soeName;

        this.m_serverType = isEmpty(serverType) ? "MapServer" : serverType;
        // Locale.ROOT keeps the upper-casing independent of the machine's default locale.
        this.m_logger = createLogger(Logger.LOG_COMPONENT.valueOf(this.m_soeName.toUpperCase(Locale.ROOT)), Logger.LOG_LEVEL.TRACE);
        
        // Example: "InspireViewService" is lowercased to "inspireviewservice", "inspire" becomes
        // "cat_" giving "cat_viewservice", and "service" is appended, giving
        // "cat_viewserviceservice".
        String bundleName = m_soeName.toLowerCase().replace("inspire","cat_") + "service";
        this.m_messageResources = createMessageResources(bundleName);
        
        // add languages that are supported by ArcGIS Server Manager UI.
        supportedUILocaleLangs.add("en");
        supportedUILocaleLangs.add("es");
        supportedUILocaleLangs.add("de");
        supportedUILocaleLangs.add("fr");
        
    }

    private boolean isEmpty(final String soeName) {
        return soeName == null || soeName.length() == 0;
    }

	/**
	 * The host calls this and the setters below to pass page state. The values are only stored
	 * here and are read later during initGUI and apply.
	 */
	@Override
	public void setPageReadOnly(boolean readOnly) throws IOException, AutomationException {
        m_pageReadOnly = readOnly;
	}

	@Override
	public void setQualifiedDefaultName(String qname) throws IOException, AutomationException {
        m_qualifiedDefaultName = qname;
	}
	
	@Override
	public void setServiceName(String name) throws IOException, AutomationException {
            m_serviceName = name;
	}
	
	@SuppressWarnings("unused")
	public JFrame getMainFrame(){
		return this.m_mainFrame;
	}

	public SOEProcessContext getCtx() {
		return ctx;
	}
	
	@Override
	public void setServiceURL(String url) throws IOException, AutomationException {
        m_serviceURL = url;
	}

	/**
	 * The directories are only logged; this page does not store them.
	 */
	@Override
	public void setServerDirectories(IEnumServerDirectory enumServerDirectory) throws IOException, AutomationException {
            getLogger().info(enumServerDirectory.toString(), new Object[0]);
	}
	
	@SuppressWarnings("unused")
	public String getServiceURL() {
		return m_serviceURL;
	}

	@SuppressWarnings("unused")
	public String getServiceName() {
		return m_serviceName;
	}
	
	@SuppressWarnings("unused")
	public String getQualifiedDefaultName() {
		return m_qualifiedDefaultName;
	}

	@SuppressWarnings("unused")
	public boolean isPageReadOnly(){
		return m_pageReadOnly;
	}
	
    /**
     * Reads the Implementation-Version attribute of the manifest of the jar that holds the runtime
     * class's package. Without that attribute, a placeholder text is shown in the header.
     */
    protected String getA4IVersionString() {
    	// Note: this only works with the A4I build version
    	String version = this.getClass().getPackage().getImplementationVersion();
    	if(version == null) {
    		return "- unknown -";
    	}else {
    		return version;
    	}
    }
    
	/**
	 * Called by reinitConfigComponentsFromDomainModel every time the UI is rebuilt, after the
	 * container has been emptied. properties is the defaults decorator, so reads fall back to the
	 * user's saved defaults.
	 */
	public abstract void initConfigComponentsFromDomainModel(ConfigurationProperties properties, DomainLoadingResult domainLoadingResult, Container container, SwingFactory sw);

    /**
     * First cancels any pending background load. The conversion runs only when the last initGUI
     * fully succeeded; otherwise extensionProperties is left as passed in.
     */
    public void apply(HashMap parentServerProperties, HashMap extensionProperties) throws IOException, AutomationException {
    	resetFutureLoad();
        if (m_initialized) {
        	// when apply is called then hide all open windows
        	for (Window w : this.m_openedWindowList){
        		w.setVisible(false);
        	}
        	
            try {
                getLogger().debug("apply({0},{1}", new Object[]{parentServerProperties, extensionProperties});
                // Cleared first, so keys no longer present in the edited map do not survive in the
                // result.
                extensionProperties.clear();
                // A sorted copy: the contact-position expansion and the JSON conversion below
                // change this copy and not the live configuration map.
                TreeMap<String, String> plainProperties = new TreeMap<String, String>();
                plainProperties.putAll(m_currentConfigProperties.getMap());
                // copy the service onlineResource and onlineResourcePost values to the top level keys
                String onlineResource =  plainProperties.get("service.onlineResource");
                if (null != onlineResource) {
                	plainProperties.put("onlineResource",onlineResource);
                }
                String onlineResourcePost = plainProperties.get("service.onlineResourcePost");
                if (null != onlineResourcePost) {
                	plainProperties.put("onlineResourcePost",onlineResourcePost);
                }
                // Saved before the contact position is split per language. The home file therefore
                // keeps the single "contact.primaryContactPersonPosition" key, which the filter
                // accepts through its "contact." pattern.
                saveConfigurationPropertiesToUserHome(plainProperties);
                
                // Reverses the merge done in initGUI. With supportedLanguages "en,de" and position
                // "Head", the keys contact.primaryContactPersonPosition.en and .de both get
                // "Head", and the unsuffixed key is removed. Without supportedLanguages the
                // unsuffixed key is still removed.
                String contactPosition = plainProperties.get("contact.primaryContactPersonPosition");
                if(contactPosition != null) {
                	String supportedLanguages = plainProperties.get("supportedLanguages");
                	if(supportedLanguages != null) {                    	
                    	String[] laguages = supportedLanguages.split(",");
                    	for(String language : laguages) {
                    		plainProperties.put("contact.primaryContactPersonPosition." + language, contactPosition);
                    	}
                	}
                	plainProperties.remove("contact.primaryContactPersonPosition");
                }
                
                // Rebuilds nested JSON from the flat dotted keys. Each key listed in
                // jsonPropertyNames is stored as the text of a one-entry object, {key: value}.
                // Every other top-level key is stored as a plain string.
                JsonPropertyAdapter converter = new JsonPropertyAdapter(plainProperties);
                
                JSONObject properties = converter.convertMapToJSON();         
                for (String key : JsonPropertyAdapter.jsonPropertyNames) {    
                	
                	// Removing the key here keeps it out of the plain-string loop below.
                	Object remove = properties.remove(key);
                	if(remove != null) {
                		JSONObject wrapper = new JSONObject();
                        String value = wrapper.put(key, remove).toString();
                        extensionProperties.put(key, value);
                	}
                }
                Iterator remaining = properties.keys();                
                while (remaining.hasNext()) {
                	String next = (String) remaining.next();
                	extensionProperties.put(next, properties.getString(next));
                }
                getLogger().debug("apply({0},{1}", new Object[]{parentServerProperties, extensionProperties});
            } catch (Exception e) {
                // Any failure is only logged. extensionProperties then holds whatever was put in
                // before the failure, which may be nothing because it was cleared.
                getLogger().error("unexpected exception during applying the configuration: {0}", new Object[]{e});
            }
        }
    }

	/**
	 * Creates the keys of the contact properties that are not language aware.
	 */
    protected List<String> createNonLanguageAwareContactPropertyKeys() {
        // Returns a new list each call, so subclasses may add keys to it.
        List<String> nonLangAwarepropertyKeys = new ArrayList<String>();
        nonLangAwarepropertyKeys.add("primaryContactPersonPosition{required='true'}");
        return nonLangAwarepropertyKeys;
    }

    /**
     * Creates a new context on every call and keeps it in ctx. Every server property is copied
     * into it as an attribute. The domain information itself is loaded later, in
     * DomainLoadingResult.load.
     */
    private DomainLoadingResult createDomainModel(HashMap parentServerProperties, HashMap extensionProperties) {
        ctx = initSOEContext();		
        putAttributesFromServerCtxIntoSoeCtx(parentServerProperties, ctx);
        return new DomainLoadingResult(ctx, new MapConfigProperties(extensionProperties));
    }

    private SOEProcessContext initSOEContext() {
        SOEProcessContext ctx = new SOEProcessContext();
        ctx.setLogger(getLogger());
        ctx.setMessageResources(getMessageResources());
        return ctx;
    }

    private void putAttributesFromServerCtxIntoSoeCtx(HashMap parentServerProperties, SOEProcessContext ctx) {
        // add all properties into the ctx
        for (Object obj : parentServerProperties.keySet()) {
            // Keys are cast to String, so a non-String key ends with ClassCastException, which
            // initMainFrame catches and shows as an error.
            String key = (String) obj;
            Object val = parentServerProperties.get(key);
            ctx.setAttribute(key, val);
        }
    }
    
    /**
     * Combines the given bundle with layer_resource and soe_messages. It uses the locale reported
     * by ArcGISLocaleWrapper as the default and wraps the result in
     * ValidationBlockRemovingMessageResourcesDecorator.
     */
    protected MessageResources createMessageResources(String soeName) {
        ResourceBundleMessageResources msg = new ResourceBundleMessageResources(new String[]{soeName,"layer_resource","soe_messages"});
        msg.setDefaultLocale(new ArcGISLocaleWrapper().getLocale());
        return new ValidationBlockRemovingMessageResourcesDecorator(msg);
    }

    protected Logger createLogger(Logger.LOG_COMPONENT logComponent, Logger.LOG_LEVEL logLevel) {
        // The logger is named after the runtime class, so each subclass logs under its own name.
        return new JavaUtilLogger(java.util.logging.Logger.getLogger(this.getClass().getName()), logLevel, logComponent);
    }

    /**
     * A new factory each call, but all of them share this page's message resources.
     */
    public SwingFactory createSwingFactory() {
        return new SwingFactory(this.m_messageResources);
    }

    public Logger getLogger() {
        return this.m_logger;
    }
    
    public String getSoeName() {
		return m_soeName;
	}

	public String getServerType() {
		return m_serverType;
	}

	public MessageResources getMessageResources() {
        return this.m_messageResources;
    }

	public String getServerObjectExtensionType() {
        return this.m_soeName; 
    }

	public String getServerObjectType() {
		return this.m_serverType;
	}

	protected DefaultValuesConfigurationPropertiesDecorator getCurrentDefaultValuesPropertiesDecorator() {
		return m_currentDefaultValuesPropertiesDecorator;
	}

    /**
     * The steps depend on each other. The flat map must exist before the onlineResource checks
     * write into it, and the defaults decorator must wrap that map before the frame builds
     * components from it. m_initialized stays false until initMainFrame succeeds.
     */
    public JFrame initGUI(HashMap parentServerProperties, HashMap extensionProperties) {
    	Logger.Current.bind(this.getLogger());
    	resetFutureLoad();
    	m_nonDisablingComponents.clear();
    	
    	m_initialized = false;
        getLogger().debug("initGUI({0},{1}", new Object[]{parentServerProperties, extensionProperties});
        // copy the maxRecordCount of the server properties into the extension properties
        Object maxRecordCountObj = parentServerProperties.get("maxRecordCount");
        // The value is cast to String, so the server must supply maxRecordCount as text.
        if(maxRecordCountObj != null){
        	extensionProperties.put("maxRecordCount",(String)maxRecordCountObj);
        }
        
        JsonPropertyAdapter adapter = new JsonPropertyAdapter(extensionProperties);
        Map<String, String> properties = adapter.convertToFlatPropertyMap();
        
        // The reverse of apply's expansion: the first supported language in list order that has a
        // position supplies the single editable value. With "de,en" and only the ".en" key set,
        // the English value is used.
        String supportedLanguages = properties.get("supportedLanguages");
        if(supportedLanguages != null) {
        	String[] laguages = supportedLanguages.split(",");
        	
        	for(String language : laguages) {
        		String contactPosition = properties.get("contact.primaryContactPersonPosition." + language);
        		if(contactPosition != null) {
        			properties.put("contact.primaryContactPersonPosition", contactPosition);
        			break;
        		}
        	}
        }
    	
        clearOldStateOfCurrentConfigProperties(properties);
        
    	// Empty for read-only pages, so those pages show no user defaults.
    	Map<String, String> lastUserDefinedConfigProperties = loadConfigurationPropertiesFromUserHome();

        // Both methods write into m_currentConfigProperties and extensionProperties, so they run
        // after the flat map is created and before the decorator and frame read it.
        checkOnlineResourceOfService(extensionProperties);
        checkOnlineResourcePost(extensionProperties);
		
        m_currentDefaultValuesPropertiesDecorator = new DefaultValuesConfigurationPropertiesDecorator(m_currentConfigProperties, lastUserDefinedConfigProperties, getMessageResources());
        m_extensionProperties = extensionProperties;
        JFrame soeMainFrame = initMainFrame(parentServerProperties, extensionProperties);
        // custom frame layout for the download service page
        if(this instanceof FeatureDownloadServicePropPage){
    		soeMainFrame.setLocationRelativeTo(null); //Center the frame
    		soeMainFrame.pack();
        }
        
        return soeMainFrame;
    }

	public HashMap getExtensionPropertiesMap() {
		return m_extensionProperties;
	}

    /**
     * An empty configured value falls back to the plain service URL, not to the guessed REST URL.
     * The value is written under both the top-level key and the "service."-prefixed key, so
     * service-property fields see it and apply finds it again.
     */
    private void checkOnlineResourcePost(HashMap extensionProperties) {
    	String configuredOnlineResourcePost = m_currentConfigProperties.getValue(null, "onlineResourcePost");

    	if (configuredOnlineResourcePost == null || configuredOnlineResourcePost.isEmpty()) {
    		configuredOnlineResourcePost = getServiceURL();
    	}
		// set/save the configured value
		m_currentConfigProperties.setValue(null, "onlineResourcePost", configuredOnlineResourcePost);
		m_currentConfigProperties.setValue(null, "service.onlineResourcePost", configuredOnlineResourcePost);

		extensionProperties.put("onlineResourcePost",configuredOnlineResourcePost);
		extensionProperties.put("service.onlineResourcePost",configuredOnlineResourcePost);
	}

	/**
	 * An empty configured value is replaced by guessExtensionRESTUrl. The result is stored under
	 * both the bare and the "service." keys, in the configuration and in the extension properties.
	 */
	private void checkOnlineResourceOfService(HashMap extensionProperties) {
        // use the configured onlineResource or guess the REST url of the extension if not set
        String configuredOnlineResource = m_currentConfigProperties.getValue(null, "onlineResource");
        
        if (configuredOnlineResource == null || configuredOnlineResource.isEmpty()) {
            configuredOnlineResource = guessExtensionRESTUrl();
        }
        // set/save the configured value
        m_currentConfigProperties.setValue(null, "onlineResource", configuredOnlineResource);
        m_currentConfigProperties.setValue(null, "service.onlineResource", configuredOnlineResource);

		extensionProperties.put("onlineResource",configuredOnlineResource);
		extensionProperties.put("service.onlineResource",configuredOnlineResource);
		
	}

    /**
     * Example: with a service URL ending in /arcgis/services/Foo/MapServer, service name "Foo" and
     * extension "InspireViewService", the path becomes /arcgis/rest/services/Foo/MapServer. No
     * exts segment is inserted because the URL does not contain the extension name, and "/service"
     * is appended. With a null service URL and a non-empty name, string concatenation yields
     * "null/service".
     */
    private String guessExtensionRESTUrl() {
		// guess the REST url of the extension from the service url, service name, server type and extension name
		String serviceUrl = getServiceURL();
		String soeName = getSoeName();
		String serviceName = getServiceName();
		String serverType = getServerType();
		// Any URL mentioning GeoDataServer overrides the configured server type in both path
		// fragments.
		if (serviceUrl!=null && serviceUrl.contains("GeoDataServer")){
			serverType = "GeoDataServer";
		}
		
		StringBuffer serviceSubStr = new StringBuffer();
		serviceSubStr.append("/").append(serviceName).append("/").append(serverType).append("/").append(soeName);
		
		StringBuffer serviceExtSubStr = new StringBuffer();
		serviceExtSubStr.append("/").append(serviceName).append("/").append(serverType).append("/exts").append("/").append(soeName);

		if(serviceUrl != null) {
			// map the services path to the REST services path
			if(serviceUrl.contains("/arcgis/services/")&&!serviceUrl.contains("/arcgis/rest/services/")){
				serviceUrl = serviceUrl.replace("/arcgis/services/", "/arcgis/rest/services/");
			}else if(serviceUrl.contains("/services/")&&!serviceUrl.contains("/rest/services/")&&!serviceUrl.contains("/arcgis/rest/services/")){
				serviceUrl = serviceUrl.replace("/services/", "/rest/services/");
			}else if(serviceUrl.contains("/rest/")&&!serviceUrl.contains("/rest/services/")) {
				serviceUrl = serviceUrl.replace("/rest/", "/rest/services/");
			} 
			
			// insert the 'exts' path segment before the extension name
			if(serviceUrl.contains(serviceSubStr.toString())){
				// The exts segment is inserted only when the URL already ends with, or contains,
				// the service, type and extension path.
				serviceUrl = serviceUrl.replace(serviceSubStr.toString(), serviceExtSubStr.toString());
			}
		}
		
		// all extensions except the predefined dataset download are reached via the '/service' endpoint
		if(soeName != null && soeName.trim().length() > 0 && !soeName.equalsIgnoreCase("InspirePredefinedDatasetDownload")){
			serviceUrl += "/service";
		}
		
		return serviceUrl;
	}

	/**
	 * The frame and container are created before the try block, so the error label can still be
	 * shown when building the domain model fails. In that case the frame is returned but the frame
	 * and container fields are cleared.
	 */
	private JFrame initMainFrame(HashMap parentServerProperties, HashMap extensionProperties) {
    	SwingFactory sw = createSwingFactory();
        JFrame mainFrame = sw.createFrame(new GridBagLayout(), "proppage.title", getSoeName());
        m_mainFrame = mainFrame;
        JPanel container = sw.createPanel(new GridBagLayout()); // create before error handling etc.
        m_baseFrameContainer = container;

        container.setOpaque(true);
        
        initMainFrameProperties(sw, mainFrame, container);    	
    	try {
    		// m_initialized must be true before reinitConfigComponentsFromDomainModel, whose guard
    		// returns early otherwise. A failure while building the UI resets it in the catch.
    		m_lastDomainInformationResult = createDomainModel(parentServerProperties, extensionProperties);
    		m_initialized = true;

    		// init UI
    		reinitConfigComponentsFromDomainModel();
    	} catch (Exception e) {
    		getLogger().error("unexpected exception during ui initialization: {0}", new Object[] { e });
    		container.add(sw.createLabel("propage.error", e));
    		m_initialized = false;
    		m_mainFrame = null;
    		m_baseFrameContainer = null;
    	}
    	
    	return mainFrame;
    }

	private void initMainFrameProperties(SwingFactory sw, JFrame mainFrame, JPanel container) {
		// configure main frame
    	mainFrame.getContentPane().add(sw.createScrollPane(container), sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST));
        mainFrame.setResizable(false);
        // A fixed, non-resizable size; the scroll pane around the container carries anything
        // larger.
        mainFrame.setSize(510, 295);
	}

    /**
     * Each new map gets its own NotifyPageDirtyListener for this page, so changes made after
     * initGUI go to that listener.
     */
    private void clearOldStateOfCurrentConfigProperties(Map<String,String> properties) {
        m_currentConfigProperties = new MapConfigurationProperties(properties);
        m_currentConfigProperties.addPropertyChangeListener(new NotifyPageDirtyListener(this));
    }

    @SuppressWarnings("unused")
	private boolean isNotEmpty(String cfgProps){
    	return cfgProps != null && cfgProps.length() > 0;
    }

    /**
     * Used at first display and after registerAtom loads a file. It discards every child of the
     * container and asks the subclass to build the components again from the cached domain result.
     */
    private void reinitConfigComponentsFromDomainModel() {
    	if(!m_initialized){
    		// there was a error during the UI initialization - there is no UI object to update hence we skip the update of the model here.
    		return;
    	}
    	JPanel container = m_baseFrameContainer;
		container.removeAll();
    	
		SwingFactory sw = createSwingFactory();
		initConfigComponentsFromDomainModel(m_currentDefaultValuesPropertiesDecorator, m_lastDomainInformationResult, container, sw);
    	if(disablePropertyPageComponents()) {
    		disableComponents(container);
    	}
    	
    	// A configuration value "unitTest" of "true" adds an Apply button. The button calls apply
    	// with two new, empty maps, so its output is discarded.
    	if("true".equals(m_currentDefaultValuesPropertiesDecorator.getValue(null, "unitTest"))) {
    		JButton button = sw.createButton("Apply");
    		button.addActionListener(new ActionListener() {
    			@Override
    			public void actionPerformed(ActionEvent e) {
    				try {
						apply(new HashMap(), new HashMap());
					} catch (Exception e1) {
					}
    			}
    		});
    		container.add(button, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST));
    	}
    }

    private boolean disablePropertyPageComponents() {
		// the predefined dataset download page stays editable even in read-only mode
		return isPageReadOnly() && !getSoeName().equalsIgnoreCase("InspirePredefinedDatasetDownload");
	}

	/**
	 * Recurses only into components that are focusable and not whitelisted. A non-focusable or
	 * whitelisted container is skipped with all its children, which is how the header's help label
	 * stays clickable.
	 */
	private void disableComponents(Component comp){
    	if(comp.isFocusable() && !m_nonDisablingComponents.contains(comp)) {
    		// disable each focusable element
	    	comp.setEnabled(false);
	    	
	    	if(comp instanceof Container){
	    		int l = ((Container)comp).getComponentCount();
	    		for(int i = 0; i < l; i++){
	    			disableComponents(((Container)comp).getComponent(i));
	    		}
	    	}
    	}
    }
    
    protected void addHeader(Container container, final SwingFactory sw, boolean addWMSWarning) {
        JPanel titlePanel = sw.createPanel(new GridBagLayout());
        // Being non-focusable, the header is skipped by disableComponents, so its contents stay
        // enabled in read-only mode.
        titlePanel.setFocusable(false);
        titlePanel.setOpaque(true);
        titlePanel.setBackground(Color.white);
        container.add(titlePanel, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST));

        final ImageIcon inspireIcon = new ImageIcon(this.getClass().getResource("/images/arcgis4inspire.png"));

        JLabel label = sw.addLabel(titlePanel, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 5, 5, 0)),
                null);
        label.setIcon(inspireIcon);

        Container textPanel = sw.createPanel(new GridBagLayout());
        titlePanel.add(textPanel, sw.gbConstrain(2, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, new Insets(5, 15, 5, 0)));

        label = sw.addLabel(textPanel, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL), null);

        label = sw.addLabel(textPanel, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, new Insets(0, 0, 0, 0)),
                "propage.header.version", getA4IVersionString());
        label.setForeground(SwingFactory.COLOR_HEADLINE);
        // The size is truncated to an int, so a 12-point font becomes 10 (10.8 rounded down).
        label.setFont(new Font(label.getFont().getName(), Font.PLAIN, (int)(label.getFont().getSize() * 0.9)));
        
        if(addWMSWarning){
        	label = sw.addLabel(textPanel, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, new Insets(10, 0, 0, 0)),
                    "propage.wms.warning");
        	label.setForeground(SwingFactory.COLOR_HEADLINE);
        	label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()*1));
        }

        Container helpPanel = sw.createPanel(new GridBagLayout());
        titlePanel.add(helpPanel, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, new Insets(5, 50, 5, 0)));

        label = sw.addLabel(helpPanel, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL), null);

        label = sw.addLabel(helpPanel, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST, new Insets(0, 0, 0, 0)), "propage.header.help");
        label.setForeground(SwingFactory.COLOR_HEADLINE);
        Font font = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize());
        label.setFont(font);
        label.addMouseListener(new MouseListener() {

            @Override
            public void mouseReleased(MouseEvent arg0) {
            }

            @Override
            public void mousePressed(MouseEvent arg0) {
            }

            @Override
            public void mouseExited(MouseEvent arg0) {
            }

            @Override
            public void mouseEntered(MouseEvent arg0) {
            }

            @Override
            public void mouseClicked(MouseEvent arg0) {
                // Without desktop support, clicking the label does nothing.
                if (Desktop.isDesktopSupported()) {
                    try {
                        URI uri = null;
                        try {
                            // A non-blank "propage.header.help.link" message wins. Otherwise the
                            // language of the ArcGIS locale picks the link, if it is one of the
                            // four codes added in the constructor; every other language falls back
                            // to the English link.
                            String link = sw.msg("propage.header.help.link");

                            if (link != null && link.trim().length() > 0) {
                                link = link.trim();
                            } else {
                                Locale agsLocale = new ArcGISLocaleWrapper().getLocale();
                                String localeLang = agsLocale.getLanguage();
                                if (localeLang != null && localeLang.length() > 0 && supportedUILocaleLangs.contains(localeLang.toLowerCase())) {
                                    link = "http://links.esri.com/" + localeLang + "/arcgis-for-inspire";
                                } else {
                                    link = "http://links.esri.com/en/arcgis-for-inspire";
                                }
                            }

                            uri = new URI(link);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        Desktop.getDesktop().browse(uri);
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * commonPanelRef is an output parameter: index 0 receives the created panel, so callers can
     * later add checkboxes through addCheckBoxToCommonPanel. The optional buttons load a .cfg file
     * with registerAtom and save one with saveData.
     */
    protected LanguageModel addCommonProperties(final ConfigurationProperties properties, Container container, final SwingFactory sw, boolean addSaveLoadBtns, JPanel[] commonPanelRef) {
        JPanel commonPanel = sw.createPanel(new GridBagLayout());
        commonPanelRef[0] = commonPanel;
        commonPanel.setBorder(sw.createTitledBorder(sw.msg("common.properties")));
        container.add(commonPanel, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));

        LanguageModel langModel = addSupportedLanguagesField(properties, commonPanel, sw);

        if (addSaveLoadBtns) {
            JPanel btnPanel = sw.createPanel(new GridBagLayout());
            final JButton loadbtn = new JButton(new ImageIcon(this.getClass().getResource("/images/btn_load.png")));
            loadbtn.setPreferredSize(new Dimension(22, 22));
            loadbtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    registerAtom();
                }
            });
            btnPanel.add(loadbtn, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE));

            final JButton savebtn = new JButton(new ImageIcon(this.getClass().getResource("/images/btn_save.png")));
            savebtn.setPreferredSize(new Dimension(22, 22));
            savebtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    saveData();
                }
            });
            btnPanel.add(savebtn, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.NONE));

            commonPanel.add(btnPanel, sw.gbConstrain(2, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTH, new Insets(0, 20, 0, 0)));
        }
        
        sw.addLabel(commonPanel, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL), null);
        return langModel;
    }

	protected void addNonDisablingComponents(Component btn) {
		// page might be read only (e.g. download service) hence we need a white list for components that should not be disabled.
		m_nonDisablingComponents.add(btn);
	}
	
	protected void removeNonDisablingComponents(Component btn) {
		// page might be read only (e.g. download service) hence we need a white list for components that should not be disabled.
		m_nonDisablingComponents.remove(btn);
	}
	
    protected LanguageModel addCommonProperties(final ConfigurationProperties properties, Container container, final SwingFactory sw, boolean addSaveLoadBtns) {
    	// the reference to the created common panel is not needed here
    	return addCommonProperties(properties, container, sw, addSaveLoadBtns, new JPanel[1]);
    }

    /**
     * An empty supportedLanguages is set to "en". An empty defaultLanguage is set to the first
     * language of the model. Both defaults are written back into properties, so they also reach
     * apply.
     */
    protected LanguageModel addSupportedLanguagesField(final ConfigurationProperties properties, Container container, SwingFactory sw) {
        String supportedLanguages = properties.getValue(null, "supportedLanguages");
        if (supportedLanguages == null || supportedLanguages.isEmpty()) {
            supportedLanguages = "en";
            properties.setValue(null, "supportedLanguages", supportedLanguages);
        }
        LanguageModel langModel = new LanguageModel(LanguageTextInputController.toLanguageLocaleList(supportedLanguages));
        // When languages are removed, every value of each removed locale is cleared. Going from
        // [en, de] to [en] calls setValue with the German locale and null key and value.
        langModel.addPropertyChangeListener("languages", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                List<Locale> o = (List<Locale>)evt.getOldValue();
                List<Locale> n = (List<Locale>)evt.getNewValue();


                for (Locale l : o) {
                    if (!n.contains(l)) {
                        properties.setValue(l, null, null);
                    }
                }
            }
        });

        String defaultLanguageString = properties.getValue(null, "defaultLanguage");
        if (defaultLanguageString == null || defaultLanguageString.isEmpty()) {
            defaultLanguageString = langModel.getLanguages().get(0).getLanguage();
            properties.setValue(null, "defaultLanguage", defaultLanguageString);
        }
        Locale defaultLanguage = LocaleUtil.getLocaleForISOCode(defaultLanguageString);
        LanguageInputField inputField = new LanguageInputField(sw, langModel, defaultLanguage, properties);
        container.add(inputField.getLangInput(), sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST));
        return langModel;
    }

    /**
     * Contact fields read and write through a "contact."-prefixed, validating view. The
     * non-language keys, the position by default, are shown in a position switch below the
     * language table.
     */
    protected void addContactPropertiesToDialogContainer(final ConfigurationProperties properties, Container container, final SwingFactory sw, LanguageModel langModel, List<String> langAwarePropertyKeys, List<String> nonLangAwarePropertyKeys) {
        ConfigurationProperties propDecorator = createPropertiesDecoratorForContact(properties, sw);
        LanguagePropertyTable langTable = sw.createLanguagePropertyTable(langModel, langAwarePropertyKeys, propDecorator);

        JPanel propertyPanel = sw.createPanel(new GridBagLayout());
        propertyPanel.setBorder(sw.createTitledBorder(sw.msg("contact.properties")));
        propertyPanel.add(langTable, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH));

        if(isSetNonLangAwarePropertyKeys(nonLangAwarePropertyKeys)) {
            JPanel propInput = sw.createPropertyPositionSwitch(nonLangAwarePropertyKeys, propDecorator);
            addPropertyFieldsToPropertyPanel(sw, propertyPanel, propInput);
        }

        container.add(propertyPanel, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH));
    }

    /**
     * Same structure as the contact section, but uses the "service." prefix and a plain input
     * field for the non-language keys.
     */
    protected void addServiceProperties(final ConfigurationProperties properties, Container container, final SwingFactory sw, LanguageModel langModel, List<String> langAwarePropertyKeys, List<String> nonLangAwarePropertyKeys) {
        ConfigurationProperties propDecorator = createPropertiesDecoratorForService(properties, sw);

        JPanel propertyPanel = createPropertyPanelWithLanguageTable(sw, langModel, langAwarePropertyKeys, propDecorator);

        if(isSetNonLangAwarePropertyKeys(nonLangAwarePropertyKeys)) {
            JPanel propInput = sw.createPropertyInputField(nonLangAwarePropertyKeys, propDecorator);
            addPropertyFieldsToPropertyPanel(sw, propertyPanel, propInput);
        }

        addPropertyPanelToContainer(container, sw, propertyPanel);
    }

    /**
     * Adds the required-fields note above the table; both share full weight in the panel's grid.
     */
    protected JPanel createPropertyPanelWithLanguageTable(final SwingFactory sw, LanguageModel langModel, List<String> langAwarePropertyKeys, ConfigurationProperties propDecorator) {
        LanguagePropertyTable langTable = sw.createLanguagePropertyTable(langModel, langAwarePropertyKeys, propDecorator);
        JPanel propertyPanel = sw.createPanel(new GridBagLayout());
        propertyPanel.setBorder(sw.createTitledBorder(sw.msg("service.properties")));

        JLabel markedRequiredLabel = sw.createLabelWithValue(sw.msg("service.required"));
        propertyPanel.add(markedRequiredLabel, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH));
        propertyPanel.add(langTable, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH));
        return propertyPanel;
    }

    protected void addPropertyPanelToContainer(Container container, final SwingFactory sw, JComponent propertyPanel) {
        container.add(propertyPanel, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH));
    }

    protected void addPropertyFieldsToPropertyPanel(final SwingFactory sw, JPanel propertyPanel, JPanel propInput) {
        propertyPanel.add(propInput, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, new Insets(2, 0, 0, 0)));
    }

    protected boolean isSetNonLangAwarePropertyKeys(List<String> nonLangAwarePropertyKeys) {
        return nonLangAwarePropertyKeys != null && nonLangAwarePropertyKeys.size() > 0;
    }

    protected ConfigurationProperties createPropertiesDecoratorForContact(final ConfigurationProperties properties, SwingFactory sw) {
        return createPropertiesDecorator(properties, sw, "contact.");
    }

    protected ConfigurationProperties createPropertiesDecoratorForService(final ConfigurationProperties properties, SwingFactory sw) {
        return createPropertiesDecorator(properties, sw, "service.");
    }

    /**
     * The prefix goes to PrePostFixConfigurationPropertiesDecorator with an empty suffix, and the
     * result is wrapped in validation using the factory's message resources.
     */
    protected ConfigurationProperties createPropertiesDecorator(final ConfigurationProperties properties, SwingFactory sw, final String prefix) {
        PrePostFixConfigurationPropertiesDecorator preFixedProperties = new PrePostFixConfigurationPropertiesDecorator(prefix, "", properties);
        return new ValidatingConfigurationPropertiesDecorator(preFixedProperties, sw.getMessageResources());
    }
	
    /**
     * Only layers defined by INSPIRE contribute. The LinkedHashSet drops duplicates and keeps
     * first-seen order, so layers with types x,y and y,z give x, y, z. The value is written only
     * when the joined text differs from the stored one.
     */
    protected void addAllInspireFeatureTypesToHiddenPropertySupportedFeatureTypes(final ConfigurationProperties properties, final InspireDomainInformation domainInformation) {
        Set<String> types = new LinkedHashSet<String>();
        for (InspireLayer l : domainInformation.getInspireLayers()) {
            if (l.isDefinedByInspire()) {
                types.addAll(l.getFeatureTypes());
            }
        }
        String supportedFeatureTypes = MessageUtil.toSeparatedItems(types, ',');
        if (!supportedFeatureTypes.equals(properties.getValue(null, "supportedFeaturetypes"))) {
            properties.setValue(null, "supportedFeaturetypes", supportedFeatureTypes);
        }
    }

    /**
     * Cancels any earlier load and shows a loading icon. In read-only mode it disables the whole
     * page before starting the worker. The worker loads domainInfo off the event thread; done()
     * runs on the event thread and swaps the icon for rendered items or an error message.
     */
    protected void renderFutureDomainItems(final Container container, final SwingFactory sw, final DomainLoadingResult domainInfo, final DomainItemRenderer render) {
    	resetFutureLoad();
        ImageIcon loadingIcon = new ImageIcon(this.getClass().getResource("/images/loading.gif"));
        final JLabel loadingLabel = sw.addLabel(container, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.NONE), null);
        loadingLabel.setIcon(loadingIcon);
        
    	// The root is resolved now, while the container is attached, and is used both for
    	// disabling and for the final validate.
    	final Container parent = getContainerRoot(container);
        // disable all components if the page is opened in a read-only mode!
        if(disablePropertyPageComponents()) {
        	// disable all induvidual elements of the parent
    		disableComponents(parent);
    	}
	
        final Logger logger = getLogger();
        SwingWorker<DomainLoadingResult, Void> futureRendering = new SwingWorker<DomainLoadingResult, Void>() {

            @Override
            protected DomainLoadingResult doInBackground() throws Exception {
            	// The logger and message resources are bound again here because this code runs on
            	// the worker thread, not the thread that built the page.
            	Logger.Current.bind( logger );
            	MessageResources.Current.bind(sw.getMessageResources(), null);
                domainInfo.load();
				// A load cancelled while running returns no result.
				if(isCancelled()){
					// a cancelled load returns no result
					return null;
				}else{
					return domainInfo;
				}
            }

            @SuppressWarnings("null")
			@Override
            protected void done() {
                try {
					// A cancelled worker leaves the page untouched, including the loading icon,
					// because a newer load or apply has taken over.
					if(isCancelled()){
						// don't proceed and show the error etc.						
						return;
					}
                    DomainLoadingResult loadingResult = get();
                    container.remove(loadingLabel);
                    // A load failure is stored in the result rather than thrown, so it arrives
                    // here and is shown as a message instead of rendered items.
                    if (loadingResult.isLoadingError()) {
                        writeLoadingErrorMsg(container, sw, loadingResult, render);
                        
                    } else {
                    	InspireDomainInformation idi = loadingResult.getDomainInformation();
                        render.render(container, sw, idi);
                    }
					// Checked again because rendering may take time, and the worker may be
					// cancelled in the meantime.
					if(isCancelled()){
						// don't proceed and show the error etc.						
						return;
					}
                    // disable all components if the page is opened in a read-only mode!
                    if(disablePropertyPageComponents()) {
                    	// disable everything within the container
                		disableComponents(container);
                    	
                	}
                    // validate the root container so that the scroll pane picks up the newly rendered items
                    parent.validate();                    
                } catch (Exception e) {
                    // Failures in done() are logged. Only an SOEException also produces a visible
                    // message.
                    getLogger().error("unexpected exception during ui initialization: {0}", new Object[]{e});
                    
                	if(e instanceof SOEException){
                		writeLoadingErrorMsg(container, sw, e, render);
                	}
                }
            }
        };
        futureRendering.execute();
        // Stored after execute, so a later resetFutureLoad can cancel this worker.
        m_futureLoad = futureRendering;
    }

	/**
	 * cancel(true) may interrupt the worker thread. Its done() then sees isCancelled and returns
	 * without touching the UI.
	 */
	private void resetFutureLoad() {
		if(m_futureLoad != null && !m_futureLoad.isDone()) {
			m_futureLoad.cancel(true);			
		}
		m_futureLoad = null;
	}

	/**
	 * Climbs parent links until the next parent is null, is the starting container, or is a
	 * Window. For a container inside a JFrame, this ends at the frame's root pane.
	 */
	private Container getContainerRoot(Container container) {
		// to update the vertical scrollbar we have to call the validate method of the main container! find it here.
		Container cont = container;
    	while (cont.getParent() != null && cont.getParent() != container && !(cont.getParent() instanceof java.awt.Window)) {
    		// while there is a container up the hierarchy we set the parent container
    		cont = cont.getParent();
    	}
		return cont;
	}
	
	/**
	 * container is an output parameter: index 0 receives the dialog's content container. The
	 * dialog is recorded in m_openedWindowList so that apply hides it.
	 */
	protected DialogComponentsWrapper createAdvancedDialog(SwingFactory sw, Container[] container) {
		// creates a new dialog for advanced configuration screens
		DialogComponentsWrapper componentsWrapper = new DialogComponentsWrapper(sw, getSoeName());
	    
		// create the scrollpanes for horizontal and vertical scrolling in the newly created dialog
	    addScrollPanesToDialog(sw, componentsWrapper);
	    
	    // add the 'close' and 'cancel' buttons to the white list of elements that should NOT be disabled
	    // as all elements in the dialog are disabled when the page is set to read-only mode
	    addNonDisablingComponents(componentsWrapper.getCloseButton());
	    addNonDisablingComponents(componentsWrapper.getCancelButton());

	    // remember a reference of the newly created container for adding elements to it
		container[0] = componentsWrapper.getDialogContainer();

		// remember the dialogs so they can be hidden when apply is called
		m_openedWindowList.add(componentsWrapper.getDialog());
		
		return componentsWrapper;
	}
    
	private void addScrollPanesToDialog(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
		// add scroll bars to the dialog
		JScrollPane scrollPane = sw.createScrollPane(componentsWrapper.getDialogContainer());
		
		// add the scrollbars to the whitelist of elements that are not disabled.
		addNonDisablingComponents(scrollPane.getHorizontalScrollBar());
		// Scroll bars are whitelisted so a read-only dialog can still be scrolled.
		addNonDisablingComponents(scrollPane.getVerticalScrollBar());

		// add this scroll pane to the dialog
		componentsWrapper.getDialog().getContentPane().add(scrollPane,BorderLayout.CENTER);
	}
	
    protected JCheckBox createCheckBox(ConfigurationProperties properties, SwingFactory sw, String msgKey, String configKey) {
		return sw.createPropertiesCheckBox(sw.msg(msgKey), configKey, properties);
    }

    /**
     * Relies on the panel that addCommonProperties stored at index 0 of the same array.
     */
    protected void addCheckBoxToCommonPanel(final SwingFactory sw, JPanel[] commonPanelRef, JCheckBox jCheckBox) {
    	addCheckBoxToCommonPanel(sw, commonPanelRef[0], jCheckBox);
    }

    protected void addCheckBoxToCommonPanel(final SwingFactory sw, final JPanel panel, JCheckBox jCheckBox) {
    	panel.add(jCheckBox, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
    }

    /**
     * Called from done() on the event thread, only after the domain information loaded without
     * error.
     */
    protected static interface DomainItemRenderer {
        void render(Container container, SwingFactory sw, InspireDomainInformation domainInformation);
    }

    /**
     * Always titles the panel with the service-not-started text, whatever the exception.
     */
    private void writeLoadingErrorMsg(Container container, SwingFactory sw, Exception ex, DomainItemRenderer render) {
    	JPanel panel = sw.createPanel(new GridBagLayout());
        container.add(panel, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5)));

        createErrorOrInfoTextPanel(sw, ex.getMessage(), sw.msg("error.serviceNotStarted"), panel, null);	
    }

    private void writeLoadingErrorMsg(Container container, SwingFactory sw, DomainLoadingResult loadingResult, DomainItemRenderer render) {
        getLogger().error("unexpected exception during ui initialization: {0}", new Object[]{loadingResult.getLoadingError()});
    	
        // The error code is compared without regard to case. Only that code gets the
        // service-not-started panel; every other error gets red text with the file path and
        // message, each null replaced by "".
        if (loadingResult.getLoadingError() instanceof SOEException && 
        	((SOEException)loadingResult.getLoadingError()).getCode().equalsIgnoreCase("rest.client.error.serviceNotStarted")){
        	
        	JPanel panel = sw.createPanel(new GridBagLayout());
            container.add(panel, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5)));

        	createErrorOrInfoTextPanel(sw, loadingResult.getLoadingError().getMessage(), sw.msg("error.serviceNotStarted"), panel, null);
        }else{
	        String msg = sw.msg("propage.loading.error", 
	                loadingResult.getFilePath() == null ? "" : loadingResult.getFilePath(), 
	                loadingResult.getLoadingError().getMessage() == null ? "" : loadingResult.getLoadingError().getMessage());
	        
	        JPanel panel = sw.createPanel(new GridBagLayout());
            container.add(panel, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5)));
        
	        createErrorOrInfoTextPanel(sw, msg, sw.msg("propage.error", ""), panel, Color.RED);
		}
    }

	/**
	 * The text area is made to look like a label: it is read-only, wraps whole words, uses the
	 * panel's background and a font at 90 percent size. A null border text leaves it without a
	 * titled border.
	 */
	private void createErrorOrInfoTextPanel(SwingFactory sw, String msg,
			String borderText, JPanel errorPanel, Color foregroundLabelColor) {
		JTextArea textArea = new JTextArea(msg);
		
		if(null != borderText){
			textArea.setBorder(sw.createTitledBorder(borderText));
		}
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setColumns(6);
        textArea.setFont(new Font(textArea.getFont().getName(), textArea.getFont().getStyle(), (int)(textArea.getFont().getSize() * 0.9)));
        textArea.setBackground(errorPanel.getBackground());
        
        if(null != foregroundLabelColor){
        	textArea.setForeground(foregroundLabelColor);
        }
        errorPanel.add(textArea, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH));
	}

    /**
     * Loads every key (".*") from the chosen file, adding ".cfg" when missing, and writes each
     * value through the defaults decorator. It then rebuilds the UI from the cached domain result.
     * Cancelling the dialog changes nothing; a missing or unreadable file yields no keys and
     * changes nothing.
     */
    protected void registerAtom() {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("load data requested", new Object[0]);
        }

        JFileChooser chooser = getConfigFileChooser();

        int returnVal = chooser.showOpenDialog(m_mainFrame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String file = chooser.getSelectedFile().getAbsolutePath();
            if (!file.endsWith(CONFIG_FILE_ENDING)) {
                file = file + CONFIG_FILE_ENDING;
            }
            getLogger().debug("File {0} selected", new Object[]{file});
            Map<String, String> props = loadProperties(".*", file);
            for (String key : props.keySet()) {
                m_currentDefaultValuesPropertiesDecorator.setValue(null, key, props.get(key));
            }            
            reinitConfigComponentsFromDomainModel();
        }
    }

    protected void saveData() {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("save data requested", new Object[0]);
        }
        JFileChooser chooser = getConfigFileChooser();
        int returnVal = chooser.showSaveDialog(m_mainFrame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String file = chooser.getSelectedFile().getAbsolutePath();
            if (!file.endsWith(CONFIG_FILE_ENDING)) {
                file = file + CONFIG_FILE_ENDING;
            }
            getLogger().debug("File {0} selected", new Object[]{file});
            // Writes every key of the live configuration map, not only the contact and language
            // keys that the home-directory file keeps.
            writeProperties(m_currentConfigProperties.getMap(), ".*", file);
        }
    }
    
    protected void saveConfigurationPropertiesToUserHome(Map<String, String> pProperties) {
    	// Read-only pages never write the defaults file.
    	if(!isPageReadOnly()) {
    		writeProperties(pProperties, DEFAULT_CONFIG_PROPERTIES_FILTER, getDefaultFilePath());
    	}
    }

	private Map<String, String> loadConfigurationPropertiesFromUserHome() {
		if (!isPageReadOnly()) {
			Map<String, String> propertyMap = loadProperties(DEFAULT_CONFIG_PROPERTIES_FILTER, getDefaultFilePath());
			// An empty result, whether the file is missing, unreadable or has no matching keys,
			// triggers the older file name.
			if(propertyMap.isEmpty()){
				// if nothing was loaded, try the backwards compatible parameters.	
				propertyMap = loadProperties(DEFAULT_CONFIG_PROPERTIES_FILTER, getDefaultFilePathBackwardsCompatible() );
			}
			return propertyMap;
		}
		return Collections.emptyMap();
	}
    
    /**
     * A missing file is created first. If it cannot be written, nothing happens and nothing is
     * logged. Only keys that match filterPattern as a whole are stored; Properties.store adds the
     * header comment given here.
     */
    private void writeProperties(Map<String, String> props, String filterPattern, String targetFile) {
        File propertyFile = new File(targetFile);
        if (!propertyFile.exists()) {
            try {
                propertyFile.createNewFile();
            } catch (IOException e) {
                m_logger.error("IOException while creating properties file. Error message is {0}", new Object[]{e});
                return;
            }
        }
        if (propertyFile.canWrite()) {        	
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(propertyFile);
                Properties properties = new Properties();
                for (String k : props.keySet()) {
                	if (k.matches(filterPattern)) {
                        properties.put(k, props.get(k));
                    }
                }
                properties.store(stream, "ArcGIS for INSPIRE properties, don't modify this file!");
            } catch (FileNotFoundException e) {
                m_logger.error("FileNotFoundException while storing user's default properties. error message is {0}", new Object[]{e});
            } catch (IOException e) {
                m_logger.error("IOException while storing user's default properties. error message is {0}", new Object[]{e});
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Returns an empty map when the file is missing, is not a regular file, cannot be read, or
     * fails to parse. Entries are copied only after a successful load.
     */
    private Map<String, String> loadProperties(String filterPattern, String targetFile) {
        HashMap<String, String> map = new HashMap<String, String>();
        Properties properties = new Properties();
        File propFile = new File(targetFile);
        if (propFile.exists() && propFile.isFile() && propFile.canRead()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(propFile);
                properties.load(in);
                for (String k : properties.stringPropertyNames()) {
                	if (k.matches(filterPattern)) {
                        map.put(k, properties.getProperty(k));
                    }
                }
            } catch (IOException e) {
                m_logger.error("error while loading a4i properties. Error message is {0}", new Object[]{e});
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return map;
    }

    /**
     * The per-user defaults file: A4I.default.cfg in the user's home directory.
     */
    private String getDefaultFilePath() {
        return new StringBuilder()
                .append(System.getProperty("user.home")).append(File.separator)
                .append("A4I.default")
                .append(CONFIG_FILE_ENDING).toString();
    }

    /**
     * The older per-user file name, read only when the current one yields nothing.
     */
    private String getDefaultFilePathBackwardsCompatible(){
    	return System.getProperty("user.home") + File.separator    			
                 + "IFC.default"
                 + ".ifccfg";
    }

    private JFileChooser getConfigFileChooser() {
        if (m_filerChooser == null) {
            m_filerChooser = new JFileChooser();
            m_filerChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Only .cfg files are offered, and the chooser has no accept-all option.
            m_filerChooser.setAcceptAllFileFilterUsed(false);
            m_filerChooser.setFileFilter(DEFAULT_CONFIG_FILTER);
        }
        return m_filerChooser;
    }
    
    /**
     * Depth-first search in component order. It returns the first component whose name starts with
     * componentName, so "title" also finds "title.en". A container whose own name does not match
     * is still searched, and null means no match anywhere.
     */
    protected Component findComponentByName(Container container, String componentName) {
        for (Component component : container.getComponents()) {
            if (component.getName() != null && component.getName().startsWith(componentName)) {
                return component;
            } else if (component instanceof Container) {
                Container newContainer = (Container) component;
                Component tempComponent = findComponentByName(newContainer, componentName);
                
                // this check is needed as the findComponentByName will return null if nothing was found
                if (tempComponent != null) {
                	return tempComponent;
                }
                
            }
        }
        return null;
    }

	/**
	 * Either a pending load (context and configuration, from the second constructor) or a finished
	 * outcome (domain information or error, from the first).
	 */
	protected static class DomainLoadingResult {
        private InspireDomainInformation m_domainInformation;
        private Throwable m_loadingError;
        private SOEProcessContext m_ctx;
        private ConfigProperties m_configProperties;

        public DomainLoadingResult(InspireDomainInformation domainInformation, Throwable loadingError) {
            m_domainInformation = domainInformation;
            m_loadingError = loadingError;
        }

        public DomainLoadingResult(SOEProcessContext ctx, ConfigProperties configProperties) {
            m_ctx = ctx;
            m_configProperties = configProperties;
        }

        public String getFilePath() {
            return (String)m_ctx.getAttribute("filePath");
        }

        public void setFilePath(String path) {
            m_ctx.setAttribute("filePath", path);
        }

        protected void prepareReload() {
            m_loadingError = null;
            m_domainInformation = null;
        }

        /**
         * Loads at most once until prepareReload clears both fields. Every Throwable, including
         * errors, is stored instead of thrown, so isLoadingError reports it to the caller.
         */
        protected void load() {
            if (!isLoaded()) {
                try {
					m_domainInformation = new InspireDomainInformationProviderFactory().getProvider(m_ctx).extractInformation(m_ctx,m_configProperties);
                } catch (Throwable e) {
                    m_loadingError = e;
                }
            }
        }

        public InspireDomainInformation getDomainInformation() {
            return m_domainInformation;
        }

        public Throwable getLoadingError() {
            return m_loadingError;
        }

        public boolean isLoadingError() {
            return getLoadingError() != null;
        }

        /**
         * True after a success or a failure, which is why load does not retry a failed attempt.
         */
        public boolean isLoaded() {
            return m_loadingError != null || m_domainInformation != null;
        }
    }

}
