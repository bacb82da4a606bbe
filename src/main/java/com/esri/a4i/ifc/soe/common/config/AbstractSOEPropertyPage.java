/*
 * Backs an ArcGIS server object extension's Swing property page, which edits a flat string map
 * that is stored as Java properties text under the "ifccfg" extension property. initGUI parses
 * that text into m_currentConfigProperties, layers the user's last saved defaults over it in
 * m_currentDefaultValuesPropertiesDecorator, builds the frame and calls the subclass hook
 * initConfigComponentsFromDomainModel to fill it. apply later turns the same map back into
 * "ifccfg" text, so initGUI must have succeeded first, or apply writes nothing. Domain information
 * is loaded in a SwingWorker, and a failed load shows a panel for picking a new source file and
 * retrying. Load and save buttons copy the map to and from ".ifccfg" files, and a per-user default
 * file keeps the contact and language keys between sessions.
 */
package com.esri.a4i.ifc.soe.common.config;

import com.esri.a4i.ifc.soe.api.ConfigProperties;
import com.esri.a4i.ifc.soe.api.JavaUtilLogger;
import com.esri.a4i.ifc.soe.api.LocaleUtil;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.MapConfigProperties;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.ResourceBundleMessageResources;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.ArcGISLocaleWrapper;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformationProviderFactory;
import com.esri.a4i.ifc.soe.common.domain.InspireLayer;
import com.esri.arcgis.catalogUI.IAGSSOEParameterPage2;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.BaseSOEPropertyPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public abstract class AbstractSOEPropertyPage extends BaseSOEPropertyPage implements IAGSSOEParameterPage2 {
	private static final long serialVersionUID = -6285518345655136103L;
	/**
	 * Appended to any chosen file name that lacks it in loadData and saveData, and used as the
	 * suffix of the per-user default file.
	 */
	private static final String CONFIG_FILE_ENDING = ".ifccfg";
	// properties remembered between sessions in the user's default file
	private static final String DEFAULT_CONFIG_PROPERTIES_FILTER = "(contact\\..*)|(" + Pattern.quote("default.language")
	+ ")|(" + Pattern.quote("supported.languages") + ")";
	/**
	 * substring(1) drops the leading dot, so the chooser accepts files with the extension "ifccfg"
	 * and labels the filter "*.ifccfg".
	 */
	private static final FileFilter DEFAULT_CONFIG_FILTER = new FileNameExtensionFilter("*" + CONFIG_FILE_ENDING,
			CONFIG_FILE_ENDING.substring(1));
	protected final String regexDate = "\\d\\d\\d\\d-\\d\\d-\\d\\d";
	/**
	 * Local part and domain are dot-separated runs of allowed characters, with no empty run,
	 * joined by a single '@'.
	 */
	protected final String regexMail = "^[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+(\\.[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$";
	protected final String regexUrl = "https?://.*";
	private String m_soeName;
	private Logger m_logger;
	private String m_serverType;
	private MessageResources m_messageResources;
	/**
	 * Replaced on every initGUI; apply and saveData serialise its map, so it holds the values the
	 * page will store.
	 */
	private MapConfigurationProperties m_currentConfigProperties = null;
	/**
	 * Wraps m_currentConfigProperties together with the last saved user values; every UI component
	 * and postReadProperties reads and writes through this layer.
	 */
	private DefaultValuesConfigurationPropertiesDecorator m_currentDefaultValuesPropertiesDecorator;
	private String m_serviceURL;
	private String m_serviceName;
	/**
	 * Rebuilt by each createDomainModel call and shared with the DomainLoadingResult it creates.
	 */
	private SOEProcessContext ctx = null;
	private String m_qualifiedDefaultName;
	private boolean m_pageReadOnly;
	/**
	 * Becomes true only after the domain model has been created in initMainFrame; apply and
	 * reinitConfigComponentsFromDomainModel do nothing while it is false.
	 */
	private volatile boolean m_initialized = false;
	private JFrame m_mainFrame;
	/**
	 * At most one domain load is tracked; resetFutureLoad cancels it before a new load, an initGUI
	 * or an apply.
	 */
	private SwingWorker<DomainLoadingResult, Void> m_futureLoad;
	private DomainLoadingResult m_lastDomainInformationResult;
	private JFileChooser m_filerChooser;
	private JPanel m_baseFrameContainer;
	/**
	 * Dialogs from createAdvancedDialog, hidden by apply so none stays open after the page is
	 * applied.
	 */
	private List<Window> m_openedWindowList = new ArrayList<>();
	/**
	 * Components that disableComponents leaves enabled, along with their children; cleared at the
	 * start of each initGUI.
	 */
	private Set<Component> m_nonDisablingComponents = new HashSet<>();
	/**
	 * A null or empty serverType falls back to "MapServer". The SOE name selects the log component
	 * by its upper-cased name and names the first message bundle.
	 */
	public AbstractSOEPropertyPage(String soeName, String serverType) {
		if (isEmpty(soeName)) {
			throw new IllegalArgumentException("'soeName' must not be null or empty!");
		}
		m_soeName = soeName;
		m_serverType = isEmpty(serverType) ? "MapServer" : serverType;
		m_logger = createLogger(Logger.LOG_COMPONENT.valueOf(m_soeName.toUpperCase(Locale.ROOT)), Logger.LOG_LEVEL.TRACE);
		// Example: "InspirePredefinedDatasetDownloadService" lowercases to
		// "inspirepredefineddatasetdownloadservice" and becomes the bundle name
		// "cat_predefineddatasetdownloadservice".
		m_messageResources = createMessageResources(m_soeName.toLowerCase().replace("inspire", "cat_"));
	}
	private boolean isEmpty(String soeName) {
		return soeName == null || soeName.length() == 0;
	}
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
	public SOEProcessContext getCtx() {
		return ctx;
	}
	@Override
	public void setServiceURL(String url) throws IOException, AutomationException {
		m_serviceURL = url;
	}
	public String getServiceURL() {
		return m_serviceURL;
	}
	public String getServiceName() {
		return m_serviceName;
	}
	public String getQualifiedDefaultName() {
		return m_qualifiedDefaultName;
	}
	public boolean isPageReadOnly() {
		return m_pageReadOnly;
	}
	protected String getIFCVersionString() {
		// Read from the manifest of the jar holding this class's package; when no implementation
		// version is recorded, the placeholder below is shown in the header.
		String version = getClass().getPackage().getImplementationVersion();
		if (version == null) {
			return "- unknown -";
		}
		return version;
	}
	/**
	 * Called by reinitConfigComponentsFromDomainModel after the container has been emptied, both
	 * on first display and after loadData, so implementations must build the whole page each time.
	 */
	public abstract void initConfigComponentsFromDomainModel(final ConfigurationProperties properties,
	final DomainLoadingResult domainLoadingResult, final Container container, SwingFactory sw);
	/**
	 * Cancels any pending domain load first. Then, only if initGUI succeeded, it hides tracked
	 * dialogs and replaces the whole extension map with one "ifccfg" entry. Failures are logged
	 * and not rethrown, so the caller sees no error.
	 */
	@Override
	public void apply(HashMap parentServerProperties, HashMap extensionProperties) throws IOException,
	AutomationException {
		resetFutureLoad();
		if (m_initialized) {
			for (Window w : m_openedWindowList) {
				w.setVisible(false);
			}
			try {
				getLogger().debug("apply({0},{1}", parentServerProperties, extensionProperties);
				// Every earlier key is removed, so after a successful apply extensionProperties
				// holds just the "ifccfg" text.
				extensionProperties.clear();
				Map<String, String> plainProperties = m_currentConfigProperties.getMap();
				// Edits preApplyProperties makes to this map are stored, because the copy into
				// Properties happens afterwards.
				preApplyProperties(plainProperties);
				// Saves the contact and language keys to the user's default file before the text
				// is built; this does nothing on a read-only page.
				writeLastValues(plainProperties);
				Properties properties = new Properties();
				properties.putAll(plainProperties);
				StringWriter output = new StringWriter(512);
				// Properties.store escapes keys and values and still writes a timestamp comment
				// line, even though the header comment is null.
				properties.store(output, null);
				output.flush();
				extensionProperties.put("ifccfg", output.toString());
				getLogger().debug("apply({0},{1}", parentServerProperties, extensionProperties);
			} catch ( Exception e) {
				getLogger().error("unexpected exception during applying the configuration: {0}", e);
			}
		}
	}
	/**
	 * When "service.onlineResource" is set and non-empty, "ifc.base.url" copies it. Otherwise both
	 * keys are set to the service URL, for example a URL passed to setServiceURL. Either way, the
	 * base URL always follows the online resource.
	 */
	protected void postReadProperties(final ConfigurationProperties properties) {
		String onlineResource = properties.getValue(null, "service.onlineResource");
		if (onlineResource != null && !onlineResource.isEmpty()) {
			properties.setValue(null, "ifc.base.url", onlineResource);
		} else {
			properties.setValue(null, "ifc.base.url", getServiceURL());
			properties.setValue(null, "service.onlineResource", getServiceURL());
		}
	}
	protected abstract void preApplyProperties(Map<String, String> plainProperties);
	/**
	 * Only builds the lazy DomainLoadingResult; nothing is loaded here, as loading happens later
	 * in the renderFutureDomainItems worker.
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
		// Keys are cast to String, so a non-String key throws ClassCastException, which
		// initMainFrame catches and shows as an error label.
		for ( String key : (Set<String>) parentServerProperties.keySet()) {
			Object val = parentServerProperties.get(key);
			ctx.setAttribute(key, val);
		}
	}
	protected MessageResources createMessageResources(String soeName) {
		// Three bundle names are passed in this order: the SOE-specific name from the constructor,
		// then "layer_resource", then "soe_messages".
		ResourceBundleMessageResources msg = new ResourceBundleMessageResources(new String[] { soeName, "layer_resource", "soe_messages" });
		msg.setDefaultLocale(new ArcGISLocaleWrapper().getLocale());
		return new ValidationBlockRemovingMessageResourcesDecorator(msg);
	}
	protected Logger createLogger(Logger.LOG_COMPONENT logComponent, Logger.LOG_LEVEL logLevel) {
		// Named after the runtime subclass, so each concrete page logs under its own
		// java.util.logging logger.
		return new JavaUtilLogger(java.util.logging.Logger.getLogger(getClass().getName()), logLevel, logComponent);
	}
	public SwingFactory createSwingFactory() {
		// Each call returns a new factory, but all of them share this page's message resources.
		return new SwingFactory(m_messageResources);
	}
	public Logger getLogger() {
		return m_logger;
	}
	public String getSoeName() {
		return m_soeName;
	}
	public String getServerType() {
		return m_serverType;
	}
	public MessageResources getMessageResources() {
		return m_messageResources;
	}
	@Override
	public String getServerObjectExtensionType() {
		return m_soeName;
	}
	@Override
	public String getServerObjectType() {
		return m_serverType;
	}
	protected DefaultValuesConfigurationPropertiesDecorator getCurrentDefaultValuesPropertiesDecorator() {
		return m_currentDefaultValuesPropertiesDecorator;
	}
	/**
	 * Order matters. Pending work is cancelled and state is reset, the stored text is parsed into
	 * a new property map, saved user values are loaded, the decorator is built, derived URL keys
	 * are written through it, and finally the frame is created. A frame is returned even when the
	 * domain model fails, showing an error label instead of the form.
	 */
	@Override
	public JFrame initGUI(HashMap parentServerProperties, HashMap extensionProperties) {
		Logger.Current.bind(getLogger());
		resetFutureLoad();
		m_nonDisablingComponents.clear();
		m_initialized = false;
		getLogger().debug("initGUI({0},{1}", parentServerProperties, extensionProperties);
		// A missing or empty "ifccfg" value gives an empty map, so the page starts from defaults
		// only.
		Map<String, String> properties = readConfigPropertiesFromExtensionProperties(extensionProperties);
		clearOldStateOfCurrentConfigProperties(properties);
		Map<String, String> lastUserDefinedConfigProperties = loadLastSavedValues();
		m_currentDefaultValuesPropertiesDecorator = new DefaultValuesConfigurationPropertiesDecorator(m_currentConfigProperties, lastUserDefinedConfigProperties, getMessageResources());
		final ConfigurationProperties configProperties = m_currentDefaultValuesPropertiesDecorator;
		// Runs through the decorator so the derived keys are written the same way UI edits are.
		postReadProperties(configProperties);
		return initMainFrame(parentServerProperties, extensionProperties);
	}
	/**
	 * Builds the frame and scrollable base panel, then the domain model. The base panel is filled
	 * only if the model is created without an exception.
	 */
	private JFrame initMainFrame(HashMap parentServerProperties, HashMap extensionProperties) {
		final SwingFactory sw = createSwingFactory();
		final JFrame mainFrame = sw.createFrame(new GridBagLayout(), "proppage.title", getSoeName());
		m_mainFrame = mainFrame;
		final JPanel container = sw.createPanel(new GridBagLayout());
		m_baseFrameContainer = container;
		container.setOpaque(true);
		initMainFraimeProperties(sw, mainFrame, container);
		try {
			m_lastDomainInformationResult = createDomainModel(parentServerProperties, extensionProperties);
			// Must be set before reinitConfigComponentsFromDomainModel, which returns early while
			// the page is not initialised.
			m_initialized = true;
			reinitConfigComponentsFromDomainModel();
		} catch ( Exception e) {
			getLogger().error("unexpected exception during ui initialization: {0}", e);
			container.add(sw.createLabel("propage.error", e));
			// Resetting these keeps later reinit and apply calls as no-ops after a failed start.
			m_initialized = false;
			m_mainFrame = null;
			m_baseFrameContainer = null;
		}
		return mainFrame;
	}
	private void initMainFraimeProperties(SwingFactory sw, final JFrame mainFrame, final JPanel container) {
		// The base panel sits inside a scroll pane because the frame below has a fixed 480 by 221
		// size and cannot be resized.
		mainFrame.getContentPane().add(sw.createScrollPane(container), sw.gbConstrain(0, 1, 1.0, 1.0, 1, GridBagConstraints.NORTHWEST));
		mainFrame.setResizable(false);
		mainFrame.setSize(480, 221);
	}
	private void clearOldStateOfCurrentConfigProperties(Map<String, String> properties) {
		// A new map object per initGUI, so values left over from an earlier session are not
		// carried into this one.
		m_currentConfigProperties = new MapConfigurationProperties(properties);
		m_currentConfigProperties.addPropertyChangeListener(new NotifyPageDirtyListener(this));
	}
	private Map<String, String> readConfigPropertiesFromExtensionProperties(HashMap extensionProperties) {
		// TreeMap keeps keys sorted; if reading fails part-way, the error is logged and the keys
		// read before the failure are kept.
		Map<String, String> properties = new TreeMap<>();
		String cfgProps = (String) extensionProperties.get("ifccfg");
		if (isNotEmpty(cfgProps)) {
			Properties p = new Properties();
			try {
				p.load(new StringReader(cfgProps));
				for ( Object k : p.keySet()) {
					String key = (String) k;
					properties.put(key, p.getProperty(key));
				}
			} catch ( IOException e) {
				this.m_logger.warn("error reading <ifccfg> property. Msg:{0}", e);
			}
		}
		return properties;
	}
	private boolean isNotEmpty(String cfgProps) {
		return cfgProps != null && cfgProps.length() > 0;
	}
	/**
	 * Rebuilds the whole page from the current decorator and the cached domain result. When the
	 * property "unitTest" is "true", it also adds an Apply button.
	 */
	private void reinitConfigComponentsFromDomainModel() {
		if (!m_initialized) {
			return;
		}
		final JPanel container = m_baseFrameContainer;
		container.removeAll();
		final ConfigurationProperties configProperties = m_currentDefaultValuesPropertiesDecorator;
		final SwingFactory sw = createSwingFactory();
		initConfigComponentsFromDomainModel(configProperties, m_lastDomainInformationResult, container, sw);
		if (disablePropertyPageComponents()) {
			disableComponents(container);
		}
		if ("true".equals(configProperties.getValue(null, "unitTest"))) {
			JButton button = sw.createButton("Apply");
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// Uses throwaway maps, so the serialised text is discarded, while
						// writeLastValues still updates the user's default file.
						apply(new HashMap(), new HashMap());
					} catch (Exception e1) {
					}
				}
			});
			container.add(button, sw.gbConstrain(0, 1, 0.0, 0.0, 0, GridBagConstraints.EAST));
		}
	}
	private boolean disablePropertyPageComponents() {
		// Read-only pages are disabled except for the SOE named here, compared case-insensitively.
		return isPageReadOnly() && !getSoeName().equalsIgnoreCase("InspirePredefinedDatasetDownloadService");
	}
	/**
	 * Recursion only reaches children of focusable components not in m_nonDisablingComponents. A
	 * non-focusable or excluded container therefore keeps its whole subtree enabled, which is why
	 * the header panel is made non-focusable.
	 */
	private void disableComponents(Component comp) {
		if (comp.isFocusable() && !m_nonDisablingComponents.contains(comp)) {
			comp.setEnabled(false);
			if (comp instanceof Container) {
				for ( int i = 0, l = ((Container) comp).getComponentCount(); i < l; i++) {
					disableComponents(((Container) comp).getComponent(i));
				}
			}
		}
	}
	/**
	 * Builds a white, non-focusable title panel with the icon and a version line at 90% of the
	 * label font size. When requested, it adds a bold warning line below the version.
	 */
	protected void addHeader(Container container, SwingFactory sw, boolean addWMSWarning) {
		JPanel titlePanel = sw.createPanel(new GridBagLayout());
		titlePanel.setFocusable(false);
		titlePanel.setOpaque(true);
		titlePanel.setBackground(Color.white);
		container.add(titlePanel, sw.gbConstrain(0, 1, 0.0, 0.0, 2, GridBagConstraints.NORTHWEST));
		ImageIcon inspireIcon = new ImageIcon(getClass().getResource("/images/arcgis4inspire.png"));
		JLabel label = sw.addLabel(titlePanel, sw.gbConstrain(1, 1, 0.0, 0.0, 0, GridBagConstraints.WEST, new Insets(0, 5, 5, 0)), null);
		label.setIcon(inspireIcon);
		Container textPanel = sw.createPanel(new GridBagLayout());
		titlePanel.add(textPanel, sw.gbConstrain(2, 1, 0.0, 0.0, 0, GridBagConstraints.NORTHWEST, new Insets(5, 15, 5, 0)));
		label = sw.addLabel(titlePanel, sw.gbConstrain(0, 1, 1.0, 0.0, 2), null);
		label = sw.addLabel(textPanel, sw.gbConstrain(0, 1, 0.0, 0.0, 0, GridBagConstraints.NORTHWEST, new Insets(0, 0, 0, 0)), "propage.header.version", getIFCVersionString());
		label.setForeground(SwingFactory.COLOR_HEADLINE);
		label.setFont(new Font(label.getFont().getName(), Font.PLAIN, (int) (label.getFont().getSize() * 0.9)));
		if (addWMSWarning) {
			label = sw.addLabel(textPanel, sw.gbConstrain(0, 1, 0.0, 0.0, 0, GridBagConstraints.NORTHWEST, new Insets(10, 0, 0, 0)),
					"propage.wms.warning");
			label.setForeground(SwingFactory.COLOR_HEADLINE);
			label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
		}
	}
	/**
	 * commonPanelRef is an out parameter: index 0 receives the created panel so callers can add to
	 * it. The returned language model drives the language tables added later.
	 */
	protected LanguageModel addCommonProperties(final ConfigurationProperties properties, Container container, final SwingFactory sw,
			boolean addSaveLoadBtns, JPanel[] commonPanelRef) {
		final JPanel commonPanel = sw.createPanel(new GridBagLayout());
		commonPanelRef[0] = commonPanel;
		commonPanel.setBorder(sw.createTitledBorder(sw.msg("common.properties")));
		container.add(commonPanel, sw.gbConstrain(0, 1, 0.0, 0.0, 2, GridBagConstraints.WEST));
		LanguageModel langModel = addSupportedLanguagesField(properties, commonPanel, sw);
		if (addSaveLoadBtns) {
			JPanel btnPanel = sw.createPanel(new GridBagLayout());
			// Load and save act on whole configurations through .ifccfg files chosen by the user;
			// see loadData and saveData.
			JButton loadbtn = new JButton(new ImageIcon(getClass().getResource("/images/btn_load.png")));
			loadbtn.setPreferredSize(new Dimension(22, 22));
			loadbtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					loadData();
				}
			});
			btnPanel.add(loadbtn, sw.gbConstrain(1, 1, 0.0, 0.0, 0));
			JButton savebtn = new JButton(new ImageIcon(getClass().getResource("/images/btn_save.png")));
			savebtn.setPreferredSize(new Dimension(22, 22));
			savebtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					saveData();
				}
			});
			btnPanel.add(savebtn, sw.gbConstrain(0, 1, 0.0, 0.0, 0));
			commonPanel.add(btnPanel, sw.gbConstrain(2, 1, 0.0, 0.0, 0, GridBagConstraints.NORTH, new Insets(0, 20, 0, 0)));
		}
		sw.addLabel(commonPanel, sw.gbConstrain(0, 1, 1.0, 0.0, 2), null);
		return langModel;
	}
	protected void addNonDisablingComponents(final Component btn) {
		m_nonDisablingComponents.add(btn);
	}
	protected void removeNonDisablingComponents(final Component btn) {
		m_nonDisablingComponents.remove(btn);
	}
	protected LanguageModel addCommonProperties(final ConfigurationProperties properties, Container container, final SwingFactory sw,
			boolean addSaveLoadBtns) {
		// Passes a throwaway one-element array for callers that do not need the panel.
		return addCommonProperties(properties, container, sw, addSaveLoadBtns, new JPanel[1]);
	}
	/**
	 * Fills in missing values. An absent or empty "supported.languages" becomes "en", and an
	 * absent "default.language" becomes the first model language. Both defaults are written back
	 * to the properties so they are stored on apply.
	 */
	protected LanguageModel addSupportedLanguagesField(final ConfigurationProperties properties, Container container,
			final SwingFactory sw) {
		String supportedLanguages = properties.getValue(null, "supported.languages");
		if (supportedLanguages == null || supportedLanguages.isEmpty()) {
			supportedLanguages = "en";
			properties.setValue(null, "supported.languages", supportedLanguages);
		}
		LanguageModel langModel = new LanguageModel(LanguageTextInputController.toLanguageLocaleList(supportedLanguages));
		// drop the values of languages that were removed from the model
		langModel.addPropertyChangeListener("languages", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Example: going from [en, de] to [en] calls setValue(de, null, null), so values
				// kept for a removed language are not stored any more.
				List<Locale> o = ((List<Locale>) evt.getOldValue());
				List<Locale> n = ((List<Locale>) evt.getNewValue());
				for ( Locale l : o) {
					if (!n.contains(l)) {
						properties.setValue(l, null, null);
					}
				}
			}
		});
		String defaultLanguageString = properties.getValue(null, "default.language");
		if (defaultLanguageString == null || defaultLanguageString.isEmpty()) {
			// Relies on the model holding at least one language. With the "en" fallback above, the
			// default becomes "en".
			defaultLanguageString = langModel.getLanguages().get(0).getLanguage();
			properties.setValue(null, "default.language", defaultLanguageString);
		}
		Locale defaultLanguage = LocaleUtil.getLocaleForISOCode(defaultLanguageString);
		LanguageInputField inputField = new LanguageInputField(sw, langModel, defaultLanguage, properties);
		container.add(inputField.getLangInput(), sw.gbConstrain(1, 1, 0.0, 0.0, 0, GridBagConstraints.WEST));
		return langModel;
	}
	/**
	 * Wraps the properties in the "contact." prefix decorator and then the validating decorator,
	 * the same chain createPropertiesDecorator builds. Keys under "contact." are exactly the ones
	 * the default file also remembers. The field panel for non-language keys is added only when
	 * that list is non-null and non-empty.
	 */
	protected void addContactPropertiesToDialogContainer(final ConfigurationProperties properties, Container container,
			final SwingFactory sw, final LanguageModel langModel, final List<String> langAwarePropertyKeys,
			List<String> nonLangAwarePropertyKeys) {
		final PrePostFixConfigurationPropertiesDecorator preFixedProperties = new PrePostFixConfigurationPropertiesDecorator("contact.", "", properties);
		final ValidatingConfigurationPropertiesDecorator validationDecorator = new ValidatingConfigurationPropertiesDecorator(preFixedProperties,
				sw.getMessageResources());
		final ConfigurationProperties propDecorator = validationDecorator;
		final LanguagePropertyTable langTable = sw.createLanguagePropertyTable(langModel, langAwarePropertyKeys, propDecorator);
		final JPanel propertyPanel = sw.createPanel(new GridBagLayout());
		propertyPanel.setBorder(sw.createTitledBorder(sw.msg("contact.properties")));
		propertyPanel.add(langTable, sw.gbConstrain(0, 1, 1.0, 1.0, 1));
		if (isSetNonLangAwarePropertyKeys(nonLangAwarePropertyKeys)) {
			JPanel propInput = sw.createPropertyInputField(nonLangAwarePropertyKeys, propDecorator);
			addPropertyFieldsToPropertyPanel(sw, propertyPanel, propInput);
		}
		container.add(propertyPanel, sw.gbConstrain(0, 1, 1.0, 1.0, 1));
	}
	/**
	 * Same layout as the contact section but under the "service." prefix. The panel also has a
	 * required-fields label above the language table.
	 */
	protected void addServiceProperties(final ConfigurationProperties properties, Container container, final SwingFactory sw,
			final LanguageModel langModel, final List<String> langAwarePropertyKeys, List<String> nonLangAwarePropertyKeys) {
		final ConfigurationProperties propDecorator = createPropertiesDecoratorForService(properties, sw);
		final JPanel propertyPanel = createPropertyPanelWithLanguageTable(sw, langModel, langAwarePropertyKeys, propDecorator);
		if (isSetNonLangAwarePropertyKeys(nonLangAwarePropertyKeys)) {
			JPanel propInput = sw.createPropertyInputField(nonLangAwarePropertyKeys, propDecorator);
			addPropertyFieldsToPropertyPanel(sw, propertyPanel, propInput);
		}
		addPropertyPanelToContainer(container, sw, propertyPanel);
	}
	protected JPanel createPropertyPanelWithLanguageTable(final SwingFactory sw, final LanguageModel langModel,
			final List<String> langAwarePropertyKeys, final ConfigurationProperties propDecorator) {
		final LanguagePropertyTable langTable = sw.createLanguagePropertyTable(langModel, langAwarePropertyKeys, propDecorator);
		final JPanel propertyPanel = sw.createPanel(new GridBagLayout());
		propertyPanel.setBorder(sw.createTitledBorder(sw.msg("service.properties")));
		JLabel markedRequiredLabel = sw.createLabelWithValue(sw.msg("service.required"));
		propertyPanel.add(markedRequiredLabel, sw.gbConstrain(0, 1, 1.0, 1.0, 1));
		propertyPanel.add(langTable, sw.gbConstrain(0, 1, 1.0, 1.0, 1));
		return propertyPanel;
	}
	protected void addPropertyPanelToContainer(Container container, final SwingFactory sw, JComponent propertyPanel) {
		container.add(propertyPanel, sw.gbConstrain(0, 1, 1.0, 1.0, 1));
	}
	protected void addPropertyFieldsToPropertyPanel(final SwingFactory sw, final JPanel propertyPanel, JPanel propInput) {
		propertyPanel.add(propInput, sw.gbConstrain(0, 1, 1.0, 1.0, 1, 10, new Insets(2, 0, 0, 0)));
	}
	protected boolean isSetNonLangAwarePropertyKeys(List<String> nonLangAwarePropertyKeys) {
		// A null list and an empty list both mean there are no plain input fields to add.
		return nonLangAwarePropertyKeys != null && nonLangAwarePropertyKeys.size() > 0;
	}
	protected ConfigurationProperties createPropertiesDecoratorForService(final ConfigurationProperties properties,
			final SwingFactory sw) {
		return createPropertiesDecorator(properties, sw, "service.");
	}
	protected ConfigurationProperties createPropertiesDecorator(final ConfigurationProperties properties, final SwingFactory sw,
			String prefix) {
		// The prefix decorator goes inside the validating decorator, so validation sees the
		// caller's keys before the prefix is applied.
		final PrePostFixConfigurationPropertiesDecorator preFixedProperties = new PrePostFixConfigurationPropertiesDecorator(prefix, "", properties);
		final ValidatingConfigurationPropertiesDecorator validationDecorator = new ValidatingConfigurationPropertiesDecorator(preFixedProperties,
				sw.getMessageResources());
		final ConfigurationProperties propDecorator = validationDecorator;
		return propDecorator;
	}
	/**
	 * Collects feature types only from layers defined by INSPIRE. The LinkedHashSet drops
	 * duplicates and keeps first-seen order, so layers [A, B] and [B, C] give "A,B,C". The value
	 * is written only when it differs, so an unchanged list fires no property change.
	 */
	protected void addAllInspireFeatureTypesToHiddenPropertySupportedFeatureTypes(final ConfigurationProperties properties,
			InspireDomainInformation domainInformation) {
		Set<String> types = new LinkedHashSet<String>();
		for ( InspireLayer l : domainInformation.getInspireLayers()) {
			if (l.isDefinedByInspire()) {
				types.addAll(l.getFeatureTypes());
			}
		}
		String supportedFeatureTypes = MessageUtil.toSeparatedItems(types, ',');
		if (!supportedFeatureTypes.equals(properties.getValue(null, "supported.featuretypes"))) {
			properties.setValue(null, "supported.featuretypes", supportedFeatureTypes);
		}
	}
	/**
	 * Shows a loading icon, loads the domain in a SwingWorker and renders it, or an error panel,
	 * when the worker finishes. On read-only pages the whole root is disabled during loading and
	 * the new content is disabled after rendering.
	 */
	protected void renderFutureDomainItems(final Container container, final SwingFactory sw,
			final DomainLoadingResult domainInfo, final DomainItemRenderer render) {
		resetFutureLoad();
		final ImageIcon loadingIcon = new ImageIcon(getClass().getResource("/images/loading.gif"));
		final JLabel loadingLabel = sw.addLabel(container, sw.gbConstrain(0, 1, 0.0, 0.0, 0), null);
		loadingLabel.setIcon(loadingIcon);
		// The root is taken before loading so the whole page can be disabled and revalidated, not
		// just this container.
		final Container parent = getContainerRoot(container);
		if (disablePropertyPageComponents()) {
			disableComponents(parent);
		}
		final Logger logger = getLogger();
		// domain information is loaded in the background and rendered on the EDT when done
		SwingWorker<DomainLoadingResult, Void> futureRendering = new SwingWorker<DomainLoadingResult, Void>() {
			@Override
			protected DomainLoadingResult doInBackground() throws Exception {
				// doInBackground runs on a worker thread, so the logger and message resources are
				// bound again there for code called by load.
				Logger.Current.bind(logger);
				MessageResources.Current.bind(sw.getMessageResources(), null);
				// load stores any Throwable in the result, so failures arrive through
				// isLoadingError, not as an exception from get.
				domainInfo.load();
				if (isCancelled()) {
					return null;
				}
				return domainInfo;
			}
			@Override
			protected void done() {
				try {
					// A cancelled worker leaves the UI untouched, because a newer load or an apply
					// has already taken over.
					if (isCancelled()) {
						return;
					}
					DomainLoadingResult loadingResult = get();
					container.remove(loadingLabel);
					if (loadingResult.isLoadingError()) {
						writeLoadingErrorMsg(container, sw, loadingResult, render);
					} else {
						render.render(container, sw, loadingResult.getDomainInformation());
					}
					// Checked again because cancellation can happen while the renderer is running;
					// disabling and validation are then skipped.
					if (isCancelled()) {
						return;
					}
					if (disablePropertyPageComponents()) {
						disableComponents(container);
					}
					parent.validate();
				} catch ( Exception e) {
					getLogger().error("unexpected exception during ui initialization: {0}", e);
				}
			}
		};
		futureRendering.execute();
		// Stored only after execute, so resetFutureLoad only ever sees a started worker.
		m_futureLoad = futureRendering;
	}
	private void resetFutureLoad() {
		if (m_futureLoad != null && !m_futureLoad.isDone()) {
			// cancel(true) may interrupt the worker thread; the field is cleared whether or not a
			// worker was pending.
			m_futureLoad.cancel(true);
		}
		m_futureLoad = null;
	}
	private Container getContainerRoot(final Container container) {
		Container cont = container;
		// Climbs until the parent is null, a Window, or the starting container. For a panel inside
		// the frame's scroll pane this stops at the JRootPane just below the JFrame.
		while (cont.getParent() != null && cont.getParent() != container && !(cont.getParent() instanceof Window)) {
			cont = cont.getParent();
		}
		return cont;
	}
	/**
	 * container is an out parameter: index 0 receives the dialog's content panel. Close and Cancel
	 * stay enabled so a read-only dialog can still be dismissed. The dialog is tracked so apply
	 * hides it.
	 */
	protected DialogComponentsWrapper createAdvancedDialog(SwingFactory sw, Container[] container) {
		final DialogComponentsWrapper componentsWrapper = new DialogComponentsWrapper(sw, getSoeName());
		addScrollPanesToDialog(sw, componentsWrapper);
		addNonDisablingComponents(componentsWrapper.getCloseButton());
		addNonDisablingComponents(componentsWrapper.getCancelButton());
		container[0] = componentsWrapper.getDialogContainer();
		m_openedWindowList.add(componentsWrapper.getDialog());
		return componentsWrapper;
	}
	private void addScrollPanesToDialog(SwingFactory sw, final DialogComponentsWrapper componentsWrapper) {
		JScrollPane scrollPane = sw.createScrollPane(componentsWrapper.getDialogContainer());
		// Scroll bars stay enabled so read-only content can still be scrolled.
		addNonDisablingComponents(scrollPane.getHorizontalScrollBar());
		addNonDisablingComponents(scrollPane.getVerticalScrollBar());
		componentsWrapper.getDialog().getContentPane().add(scrollPane, BorderLayout.CENTER);
	}
	/**
	 * Logs the error and shows it in red, wrapped, with the source path. A path field, a browse
	 * button and a Load button let the user retry loading with another file.
	 */
	private void writeLoadingErrorMsg(final Container container, final SwingFactory sw,
			final DomainLoadingResult loadingResult, final DomainItemRenderer render) {
		getLogger().error("unexpected exception during ui initialization: {0}", loadingResult.getLoadingError());
		final JPanel errorPanel = sw.createPanel(new GridBagLayout());
		container.add(errorPanel, sw.gbConstrain(0, 1, 1.0, 0.0, 2, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5)));
		String msg = sw.msg("propage.loading.error", loadingResult.getFilePath(), loadingResult.getLoadingError().getMessage());
		JTextArea label = new JTextArea(msg);
		label.setEditable(false);
		label.setLineWrap(true);
		label.setWrapStyleWord(true);
		label.setColumns(6);
		label.setFont(new Font(label.getFont().getName(), label.getFont().getStyle(), (int) (label.getFont().getSize() * 0.9)));
		label.setForeground(Color.RED);
		errorPanel.add(label, sw.gbConstrain(0, 1, 1.0, 1.0, 1));
		sw.addLabel(errorPanel, sw.gbConstrain(1, 1, 0.0, 0.0, 0), "propage.file.path");
		final JTextField newmxdPath = sw.createTextField(loadingResult.getFilePath());
		errorPanel.add(newmxdPath, sw.gbConstrain(2, 1, 1.0, 0.0, 2));
		JButton search = new JButton(new ImageIcon(getClass().getResource("/images/btn_load.png")));
		search.setPreferredSize(new Dimension(22, 22));
		errorPanel.add(search, sw.gbConstrain(3, 1, 0.0, 0.0, 0));
		search.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setAcceptAllFileFilterUsed(false);
				// A service URL containing "/MapServer/" allows only msd and mxd files; any other
				// URL also allows sde.
				if (getServiceURL().contains("/MapServer/")) {
					chooser.setFileFilter(new FileNameExtensionFilter("*.msd,*.mxd", "msd", "mxd"));
				} else {
					chooser.setFileFilter(new FileNameExtensionFilter("*.msd,*.mxd,*.sde", "msd", "mxd", "sde"));
				}
				int returnVal = chooser.showOpenDialog(m_mainFrame);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String file = chooser.getSelectedFile().getAbsolutePath();
					getLogger().debug("source file {0} selected", file);
					newmxdPath.setText(file);
				}
			}
		});
		JButton load = sw.createButton(sw.msg("propage.file.load"));
		errorPanel.add(load, sw.gbConstrain(0, 1, 0.0, 0.0, 0));
		load.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				container.remove(errorPanel);
				// Clearing the error and the domain information makes isLoaded false, so the next
				// load call reads again.
				loadingResult.prepareReload();
				final String file = newmxdPath.getText();
				// Empty text keeps the previous file path stored in the context.
				if (isNotEmpty(file)) {
					loadingResult.setFilePath(file);
				}
				renderFutureDomainItems(container, sw, loadingResult, render);
			}
		});
	}
	/**
	 * Reads every key from the chosen file and sets it through the decorator with no locale, then
	 * rebuilds the page. Keys missing from the file keep their current values.
	 */
	protected void loadData() {
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("load data requested");
		}
		JFileChooser chooser = getConfigFileChooser();
		int returnVal = chooser.showOpenDialog(m_mainFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String file = chooser.getSelectedFile().getAbsolutePath();
			if (!file.endsWith(CONFIG_FILE_ENDING)) {
				file += CONFIG_FILE_ENDING;
			}
			getLogger().debug("File {0} selected", file);
			Map<String, String> props = loadProperties(".*", file);
			for ( String key : props.keySet()) {
				m_currentDefaultValuesPropertiesDecorator.setValue(null, key, props.get(key));
			}
			reinitConfigComponentsFromDomainModel();
		}
	}
	/**
	 * Writes the full current map, unlike the default file, which keeps only the contact and
	 * language keys.
	 */
	protected void saveData() {
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("save data requested");
		}
		JFileChooser chooser = getConfigFileChooser();
		int returnVal = chooser.showSaveDialog(m_mainFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String file = chooser.getSelectedFile().getAbsolutePath();
			if (!file.endsWith(CONFIG_FILE_ENDING)) {
				file += CONFIG_FILE_ENDING;
			}
			getLogger().debug("File {0} selected", file);
			writeProperties(m_currentConfigProperties.getMap(), ".*", file);
		}
	}
	/**
	 * Keeps only keys matching DEFAULT_CONFIG_PROPERTIES_FILTER: all "contact." keys plus exactly
	 * "default.language" and "supported.languages". Read-only pages never write the file.
	 */
	protected void writeLastValues(Map<String, String> pProperties) {
		if (!isPageReadOnly()) {
			writeProperties(pProperties, DEFAULT_CONFIG_PROPERTIES_FILTER, getDefaultFilePath());
		}
	}
	/**
	 * Creates the file if it is missing and returns after logging if that fails. A file that
	 * cannot be written is skipped without a log entry. Otherwise the file is overwritten with
	 * only the keys that match.
	 */
	private void writeProperties(Map<String, String> props, String filterPattern, String targetFile) {
		File propertyFile = new File(targetFile);
		if (!propertyFile.exists()) {
			try {
				propertyFile.createNewFile();
			} catch ( IOException e) {
				m_logger.error("IOException while creating properties file. Error message is {0}", e);
				return;
			}
		}
		if (propertyFile.canWrite()) {
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(propertyFile);
				Properties properties = new Properties();
				for ( String k : props.keySet()) {
					// String.matches needs the whole key to match, so "contact.email" passes the
					// default filter while "service.contact.email" does not.
					if (k.matches(filterPattern)) {
						properties.put(k, props.get(k));
					}
				}
				properties.store(stream, "ArcGIS for INSPIRE properties, don't modify this file!");
			} catch ( FileNotFoundException e) {
				m_logger.error("FileNotFoundException while storing user's default properties. error message is {0}", e);
			} catch ( IOException e) {
				m_logger.error("IOException while storing user's default properties. error message is {0}", e);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch ( IOException e) {
					}
				}
			}
		}
	}
	/**
	 * Read-only pages get an empty map, so saved user values never show up on them.
	 */
	private Map<String, String> loadLastSavedValues() {
		if (!isPageReadOnly()) {
			return loadProperties(DEFAULT_CONFIG_PROPERTIES_FILTER, getDefaultFilePath());
		}
		return Collections.emptyMap();
	}
	/**
	 * Returns an empty map when the file is missing, is not a regular file, cannot be read, or
	 * fails to parse. Only keys fully matching the pattern are returned.
	 */
	private Map<String, String> loadProperties(String filterPattern, String targetFile) {
		HashMap<String, String> map = new HashMap<>();
		Properties properties = new Properties();
		File propFile = new File(targetFile);
		if (propFile.exists() && propFile.isFile() && propFile.canRead()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(propFile);
				properties.load(in);
				for ( String k : properties.stringPropertyNames()) {
					if (k.matches(filterPattern)) {
						map.put(k, properties.getProperty(k));
					}
				}
			} catch ( IOException e) {
				m_logger.error("error while loading ifc properties. Error message is {0}", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch ( IOException e) {
					}
				}
			}
		}
		return map;
	}
	private String getDefaultFilePath() {
		// Example: a home directory "/home/u" gives "/home/u/IFC.default.ifccfg".
		return new StringBuilder().append(System.getProperty("user.home")).append(File.separator)
				.append("IFC").append(".default")
				.append(CONFIG_FILE_ENDING).toString();
	}
	private JFileChooser getConfigFileChooser() {
		// Created once and reused, so load and save dialogs open in the directory last used.
		if (m_filerChooser == null) {
			m_filerChooser = new JFileChooser();
			m_filerChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			m_filerChooser.setAcceptAllFileFilterUsed(false);
			m_filerChooser.setFileFilter(DEFAULT_CONFIG_FILTER);
		}
		return m_filerChooser;
	}
	/**
	 * Depth-first search in component order. A component's own name is checked before its
	 * children, names match by prefix, and null is returned when nothing matches.
	 */
	protected Component findComponentByName(final Container container, String componentName) {
		for ( Component component : container.getComponents()) {
			if (component.getName() != null && component.getName().startsWith(componentName)) {
				return component;
			}
			if (component instanceof Container) {
				Container newContainer = (Container) component;
				Component tempComponent = findComponentByName(newContainer, componentName);
				if (tempComponent != null) {
					return tempComponent;
				}
			}
		}
		return null;
	}
	/**
	 * Called on the event dispatch thread from the worker's done step, only when loading
	 * succeeded.
	 */
	protected static interface DomainItemRenderer {
		public void render(Container container, SwingFactory sw, InspireDomainInformation domainInformation);
	}
	/**
	 * The context constructor makes a lazy result that load fills in. The other constructor fixes
	 * the outcome directly and sets no context, so the file-path accessors work only on
	 * context-based results.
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
			// The source path is kept as the "FilePath" context attribute, so the provider reading
			// that context sees the path set by the retry panel.
			return (String) m_ctx.getAttribute("FilePath");
		}
		public void setFilePath(String path) {
			m_ctx.setAttribute("FilePath", path);
		}
		protected void prepareReload() {
			m_loadingError = null;
			m_domainInformation = null;
		}
		/**
		 * Does nothing once a result or an error is present. Otherwise it asks a new provider
		 * factory for a provider and stores either the extracted information or the Throwable
		 * thrown.
		 */
		protected void load() {
			if (!this.isLoaded()) {
				try {
					m_domainInformation = new InspireDomainInformationProviderFactory().getProvider(m_ctx).extractInformation(m_ctx,
							m_configProperties);
				} catch ( Throwable e) {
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
		public boolean isLoaded() {
			// True after either a success or a failure, which stops load from retrying until
			// prepareReload clears both.
			return m_loadingError != null || m_domainInformation != null;
		}
	}
}
