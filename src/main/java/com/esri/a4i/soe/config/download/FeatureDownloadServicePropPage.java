/*
 * Builds the Swing property page for the "InspireFeatureDownload" map service extension and keeps
 * the chosen settings in one ConfigurationProperties object. initConfigComponentsFromDomainModel
 * builds the page top to bottom: common checkboxes, the "as is" data panel, and an advanced dialog
 * holding scenario buttons, service metadata, themes and contact fields. Parts that need domain
 * information are handed as DomainItemRenderer callbacks to renderFutureDomainItems, and the
 * feature type section is rendered only when the edit button first opens the dialog. The
 * properties object is kept in a field, so extractAsIsFromRestIDI and apply depend on
 * initialization having run first. apply checks the as-is prefix and URL before the superclass
 * apply runs.
 */
package com.esri.a4i.soe.config.download;

import com.esri.a4i.soe.api.MapConfigProperties;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.WorkspaceName;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireDomainInformationProviderFactory;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.a4i.soe.config.common.AbstractSOEPropertyPage;
import com.esri.a4i.soe.config.common.ConfigurationProperties;
import com.esri.a4i.soe.config.common.DialogComponentsWrapper;
import com.esri.a4i.soe.config.common.GemetThemeInputField;
import com.esri.a4i.soe.config.common.GemetThemeModel;
import com.esri.a4i.soe.config.common.GemetThemeTextInputController;
import com.esri.a4i.soe.config.common.LanguageModel;
import com.esri.a4i.soe.config.common.MetadataContactEmailValidator;
import com.esri.a4i.soe.config.common.MetadataContactOrganisationValidator;
import com.esri.a4i.soe.config.common.MetadataPublicationDateValidator;
import com.esri.a4i.soe.config.common.MetadataUrlValidator;
import com.esri.a4i.soe.config.common.PrePostFixConfigurationPropertiesDecorator;
import com.esri.a4i.soe.config.common.ServicePropertiesOnCloseListener;
import com.esri.a4i.soe.config.common.ServicePropertiesValidator;
import com.esri.a4i.soe.config.common.SpatialIdentifierCodeValidator;
import com.esri.a4i.soe.config.common.SpatialIdentifierNamespaceValidator;
import com.esri.a4i.soe.config.common.SwingFactory;
import com.esri.a4i.soe.config.common.ValidatingConfigurationPropertiesDecorator;
import com.esri.a4i.soe.config.common.ValidationException;
import com.esri.a4i.soe.config.view.Scenario1Properties;
import com.esri.a4i.soe.config.view.Scenario2Properties;
import com.esri.a4i.soe.config.view.ScenarioActionListener;
import com.esri.arcgis.carto.MSDHelper;
import com.esri.arcgis.datasourcesGDB.FileGDBWorkspaceFactory;
import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.extn.ArcGISExtension;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.IStringArray;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Registered through the ArcGISExtension annotation in the parameter page category. The
 * constructor passes the extension name and the MapServer type to the base page.
 */
@ArcGISExtension(categories = {"AGSExtension_Parameter_Page" })
public class FeatureDownloadServicePropPage extends AbstractSOEPropertyPage{

	// Background of editable fields that must be filled. It is also used for the as-is fields when
	// their checkbox is selected, and for metadataUrl in scenario 1.
	public static final Color COLOR_REQUIRED = new Color(0xFEF47E);
	// Background of the as-is namespace fields while their checkbox is cleared. Scenario-disabled
	// fields use a null background instead, which inherits the parent's color.
	public static final Color COLOR_DISABLED = new Color(0xCCCCCC);
	
	private static final long serialVersionUID = -452684999400376870L;

    public FeatureDownloadServicePropPage() {
        super("InspireFeatureDownload", "MapServer");
    }
    
    // Set true once the feature type section has been rendered into the advanced dialog, so later
    // clicks of the edit button do not add it again. Clearing the as-is checkbox resets it.
    private boolean domainItemsLoaded = false;
    
    // Null until initConfigComponentsFromDomainModel stores the page's properties.
    // extractAsIsFromRestIDI and apply read and write through this field.
    private ConfigurationProperties configurationProperties = null;
    
    // Used both as the value stored under the "scenario" property and as the radio button's
    // component name, which lets findComponentByName locate the button later.
    public static final String SCENARIO_1 = "scenario1";
    
    // Second scenario value, used like SCENARIO_1 as both property value and component name.
    public static final String SCENARIO_2 = "scenario2";
    
	
	// The order of the steps matters. The field and the common panel must exist before the as-is
	// panel, which may write the feature type list. The radio buttons and service fields must
	// exist before the scenario listeners look them up by component name.
	@Override
	public void initConfigComponentsFromDomainModel(
			final ConfigurationProperties properties,
			DomainLoadingResult domainInformationFuture,
			Container container, SwingFactory sw) {
		
        addHeader(container, sw, false);
        
        // Single-element array used as an out parameter: addCommonProperties puts the common panel
        // into it so that the following helpers can add rows to that same panel.
        final JPanel[] commonPanelRef = new JPanel[1];
        
        // Stored before createAndAddWfsAsIsConfiguration, because that method may call
        // extractAsIsFromRestIDI, which writes through this field.
        this.configurationProperties = properties;
        
        LanguageModel langModel = addCommonProperties(properties, container,
				sw, true, commonPanelRef);

        createAndAddDownloadServiceCheckBoxesForDirectAccess(properties, sw, commonPanelRef);
        
        createAllowStoredQueryManagementExternalRequests(properties, sw, commonPanelRef);
        
        createAndAddWfsAsIsConfiguration(properties, sw, commonPanelRef);
        
        // Out parameter that createAdvancedDialog fills with the dialog's content container; every
        // later dialog section is added to rootCont[0].
        final Container[] rootCont = new Container[1];
        final DialogComponentsWrapper componentsWrapper = createAdvancedDialog(sw, rootCont);
        
        addValidationListenerToDialog(sw, componentsWrapper);
        
        final Window dialog = componentsWrapper.getDialog();
        
        final Container dialogContainer = rootCont[0];
        
        // The buttons are added before the service fields so that
        // addScenarioListenerToScenarioRadioButtons can find both buttons by name in the same
        // container.
        addScenarioRadioButtons(properties, dialogContainer, sw);
        
        List<String> languageAwarePropertyKeys = createLanguageAwarePropertyKeys();
        
        List<String> nonLanguageAwarePropertyKeys = createNonLanguageAwarePropertyKeys();
        
        // Runs before addServiceProperties so that the publication date field is created showing
        // the filled-in default.
        setDefaultPublicationDate(properties);
        
        addServiceProperties(properties, dialogContainer, sw, langModel, 
        		languageAwarePropertyKeys, nonLanguageAwarePropertyKeys);
        
        // Must follow addServiceProperties, since it finds each non-language field by its full
        // key, braces included, as the component name.
        addScenarioListenerToScenarioRadioButtons(dialogContainer, nonLanguageAwarePropertyKeys, properties);
        
        addGemetThemeInputField(dialogContainer, sw, properties);
        
        List<String> contactProperties = createContactProperties();
        
        List<String> nonLanguageAwareContactPropertyKeys = createNonLanguageAwareContactPropertyKeys();
		
        addContactPropertiesToDialogContainer(properties, dialogContainer, sw,
				langModel, contactProperties, nonLanguageAwareContactPropertyKeys);
        
        // Feature type rendering is deferred: the edit button passes this renderer to
        // renderFutureDomainItems on its first qualifying click.
        DomainItemRenderer renderer = new DomainItemRenderer() {
            
            @Override
            public void render(Container container, SwingFactory sw, InspireDomainInformation domainInformation) {
                addFeatureTypeSelectionProperties(properties, container, sw, domainInformation);
            }
        };
        
        createAndAddAdvancedPropertiesButton(domainInformationFuture, container, sw, dialog,
				dialogContainer, renderer, properties);
        
        // Read once while the page is built. The stored query renderer below sees this captured
        // value, not later changes of the checkbox.
        final boolean wfsAsIsActivated = "true".equalsIgnoreCase(properties.getValue(null, "wfsUseDataAsIs"));
        
        final StoredQueryProperties storedQueryProperties = new StoredQueryProperties(container, sw, properties);
        
        // Opened eagerly while the page is built. It may be null when no workspace can be
        // resolved, and it is handed to the domain information in that state.
        final IWorkspace workspace = createWorkspaceFromServerObjectExtensionProperties();
        final String onlineResource = properties.getValue(null, "onlineResource");
        
        // Renders stored query settings into the page container once domain information is
        // available.
        DomainItemRenderer storedQueriesRenderer = new DomainItemRenderer() {
            @Override
            public void render(Container container, SwingFactory sw, InspireDomainInformation domainInformation) {
                
                // An error label replaces the stored query section only when the domain is not on
                // an INSPIRE workspace and as-is mode was off when the page was built.
                if (!domainInformation.isWorkingOnInspireWorkspace() && !wfsAsIsActivated) {
                    sw.addLabel(container, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH), "error.noninspire.workspace");
                }else {
                	// The default workspace is set before init so that the stored query setup can
                	// use it.
                	domainInformation.setDefaultInspireWorkspace(workspace);
                    storedQueryProperties.init(domainInformation, getMessageResources(), onlineResource, getServiceURL(), getServiceName(), getCtx());
                }
            }
        };
        
        renderFutureDomainItems(container, sw, domainInformationFuture, storedQueriesRenderer);
	}
    
    
    // Closing through the window frame is disabled, so the on-close listener alone decides whether
    // the dialog closes. The same listener handles the close button. Cancel hides the dialog
    // without running any validator.
    private void addValidationListenerToDialog(SwingFactory sw,
			final DialogComponentsWrapper componentsWrapper) {
		componentsWrapper.getDialog().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		ServicePropertiesOnCloseListener onCloseListener = createOnCloseListener(sw, componentsWrapper);
        componentsWrapper.getDialog().addWindowListener(onCloseListener);
        componentsWrapper.getCloseButton().addActionListener(onCloseListener);
        componentsWrapper.getCancelButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				componentsWrapper.getDialog().setVisible(false);	
			}
		});
	}

	// Wraps the dialog components and the validator list into one listener that is used for both
	// the window close and the close button.
	private ServicePropertiesOnCloseListener createOnCloseListener(
			SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
		List<ServicePropertiesValidator> validators = createOnClosePropertyValidators(sw, componentsWrapper);
		return new ServicePropertiesOnCloseListener(componentsWrapper, validators);
	}

	// The six validators are handed over in a fixed order, and LinkedList keeps it. Each one
	// receives the same factory and dialog components.
	private List<ServicePropertiesValidator> createOnClosePropertyValidators(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
		List<ServicePropertiesValidator> validators = new LinkedList<ServicePropertiesValidator>();
		validators.add(new SpatialIdentifierCodeValidator(sw, componentsWrapper));
		validators.add(new SpatialIdentifierNamespaceValidator(sw, componentsWrapper));
		validators.add(new MetadataPublicationDateValidator(sw, componentsWrapper));
		validators.add(new MetadataContactOrganisationValidator(sw, componentsWrapper));
		validators.add(new MetadataContactEmailValidator(sw, componentsWrapper));
		validators.add(new MetadataUrlValidator(sw, componentsWrapper));
		return validators;
	}

	// Adds a titled "as is" panel to the common panel: a checkbox bound to wfsUseDataAsIs and two
	// namespace fields, prefix and URL, that are editable only while the box is checked.
	private void createAndAddWfsAsIsConfiguration(final ConfigurationProperties properties, final SwingFactory sw, final JPanel[] commonPanelRef) {
		// Decides whether the namespace fields start out editable and whether the feature type
		// list is recomputed right away.
		final boolean wfsAsIsActivated = "true".equalsIgnoreCase(properties.getValue(null, "wfsUseDataAsIs"));
		JCheckBox wfsUseDataAsIs = createCheckBox(properties, sw, "propage.wfs.asis.use", "wfsUseDataAsIs");
		
		MessageResources.Current.bind(sw.getMessageResources(), null);
		
		JPanel wfsAsIsPanel = sw.createPanel(new GridBagLayout());
		commonPanelRef[0].add(wfsAsIsPanel, sw.gbConstrain(
				0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));		
		wfsAsIsPanel.setBorder(sw.createTitledBorder(sw.msg("propage.wfs.asis.header")));
		
		addCheckBoxToCommonPanel(sw, wfsAsIsPanel, wfsUseDataAsIs);
		
		JPanel propInput = sw.createPanel(new GridBagLayout());
		final JTextField prefix = createAsIsField(properties, sw, wfsAsIsActivated, 
				propInput,"propage.wfs.asis.namespace.prefix", "wfsUseDataAsIsNamespacePrefix");
		final JTextField url = createAsIsField(properties, sw, wfsAsIsActivated, 
				propInput,"propage.wfs.asis.namespace.url", "wfsUseDataAsIsNamespaceUrl");
		// When the setting is already on, the stored feature type list is refreshed at build time
		// as well as on each later selection.
		if (wfsAsIsActivated) {
			extractAsIsFromRestIDI();
		}
		// Clearing the box locks and greys both fields and resets domainItemsLoaded. Checking it
		// unlocks them, colors them as required and rebuilds the feature type list.
		wfsUseDataAsIs.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					domainItemsLoaded = false;
					prefix.setEditable(false);
					url.setEditable(false);
					prefix.setBackground(COLOR_DISABLED);
					url.setBackground(COLOR_DISABLED);
				} else if (e.getStateChange() == ItemEvent.SELECTED) {
					prefix.setEditable(true);
					url.setEditable(true);
					prefix.setBackground(COLOR_REQUIRED);
					url.setBackground(COLOR_REQUIRED);
					extractAsIsFromRestIDI();
				}
			}
		});
		addPropertyFieldsToPropertyPanel(sw, wfsAsIsPanel, propInput);
	}
	

	// Collects unqualified names from the domain's layers and tables into a slash-delimited list
	// stored under wfsUseDataAsIsFeatureTypes, which has no field on the page. For example, layers
	// "a.b.Roads" and "Rivers" plus table "x.Roads" give "Roads/" and then "Roads/Rivers/". The
	// table's Roads is skipped because "/Roads/Rivers/" already contains "/Roads/", and the stored
	// value is "/Roads/Rivers/".
	private void extractAsIsFromRestIDI() {
		InspireDomainInformation inspireDomainInformation = new InspireDomainInformationProviderFactory().getProvider(getCtx()).
				extractInformation(getCtx(), new MapConfigProperties(getExtensionPropertiesMap()));
		Iterable<InspireLayer> inspireLayers = inspireDomainInformation.getInspireLayers();
		StringBuilder asisFeatureTypes = new StringBuilder();
		for (Iterator<InspireLayer> iterator = inspireLayers.iterator(); iterator.hasNext();) {
			InspireLayer layer = iterator.next();
			LayerInfoRow inspireInfo = layer.getInspireInfo();
			String fcName = ValueUtil.chkStr(layer.getInternalName());
			// A layer with INSPIRE info takes the feature class name from that row, otherwise from
			// the layer itself.
			if (inspireInfo != null) {
				fcName = ValueUtil.chkStr(inspireInfo.getFcName());
			} else {
				fcName = ValueUtil.chkStr(layer.getFeatureClassName());
			}
			int internalId = layer.getInternalId();
			// Names that are the text "null" or "N/A", empty names, and layers whose internal id
			// is above 10000 are not listed.
			if (!"null".equals(fcName) && !"N/A".equals(fcName) && fcName.length() != 0 && internalId <= 10000) {
				// Only the part after the last dot is kept, so "db.owner.Roads" becomes "Roads".
				if (fcName.indexOf(".") > -1) {
					String[] parts = fcName.split("\\.");
					fcName = parts[parts.length-1]; 
				}
				String currentList = asisFeatureTypes.toString();
				// The list is checked for "/name/" so that a name already collected is not appended
				// twice, and a name that only ends another one still is.
				if (!("/" + currentList).contains("/" + fcName + "/")) {
					asisFeatureTypes.append(fcName).append("/");
				}
			}
		}
		// Table names go through the same empty check, trimming of the qualifier and duplicate
		// test as layers, but are not filtered for "null" or "N/A".
		List<String> tables = inspireDomainInformation.getMapServiceTableInfos();
		for (Iterator<String> iterator = tables.iterator(); iterator.hasNext();) {
			String table = iterator.next();
			table = ValueUtil.chkStr(table);
			if (table.length() == 0) {
				continue;
			}
			if (table.indexOf(".") > -1) {
				String[] parts = table.split("\\.");
				table = parts[parts.length-1]; 
			}
			String currentList = asisFeatureTypes.toString();
			if (!("/" + currentList).contains("/" + table + "/")) {
				asisFeatureTypes.append(table).append("/");
			}			
		}
		// The leading slash is added only when something was collected, so an empty result is
		// stored as "" rather than "/".
		String sAsisFeatureTypes = "";
		if (asisFeatureTypes.length() > 0) {
			sAsisFeatureTypes = "/" + asisFeatureTypes.toString();
		}
		// update the other setting in configuration but don't show it on UI!
		configurationProperties.setValue(null, "wfsUseDataAsIsFeatureTypes", sAsisFeatureTypes);
	}

	// Refuses to apply while as-is mode is on and the prefix or URL is missing or empty. The
	// prefix is checked first, so only one error is reported per attempt. On failure an
	// AutomationException wrapping the ValidationException is thrown and super.apply is skipped.
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void apply(HashMap parentServerProperties, HashMap extensionProperties) throws IOException, AutomationException {
		final boolean wfsAsIsActivated = "true".equalsIgnoreCase(configurationProperties.getValue(null, "wfsUseDataAsIs"));
		final String wfsAsIsPrefix = configurationProperties.getValue(null, "wfsUseDataAsIsNamespacePrefix");
		final String wfsAsIsUrl = configurationProperties.getValue(null, "wfsUseDataAsIsNamespaceUrl");
		if (wfsAsIsActivated) {
			if (wfsAsIsPrefix == null || wfsAsIsPrefix.length() == 0) {
				ValidationException ve = displayError("validation.value.wfsasis.prefix");
				throw new AutomationException(ve);				
			} else if (wfsAsIsUrl == null || wfsAsIsUrl.length() == 0) {
				ValidationException ve = displayError("validation.value.wfsasis.url");
				throw new AutomationException(ve);				
			}
		}
		super.apply(parentServerProperties, extensionProperties);
	}


	// Both texts are resolved immediately. The message dialog is queued with invokeLater, so it
	// appears on the event thread after apply has already thrown. The returned exception carries
	// the message and the "error.title" key.
	private ValidationException displayError(String errorKey) {
		MessageResources msgResources = getMessageResources();
		final String errorMsg = msgResources.getMessage(null, errorKey);
		final String errorMsgTitle = msgResources.getMessage(null, "error.title");
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(null, errorMsg, errorMsgTitle, JOptionPane.ERROR_MESSAGE);
			}
		});
		
		return new ValidationException(errorMsg, "error.title");
	}


	// Builds a field bound to propName and adds it to propInput. It is editable only when as-is
	// mode was on at build time, and the checkbox listener changes that later.
	private JTextField createAsIsField(ConfigurationProperties properties,
			SwingFactory sw, boolean wfsAsIsActivated, JPanel propInput, String labelKey, String propName) {
		JTextField field = sw.createField(properties, propInput, labelKey, propName);
		field.setEditable(wfsAsIsActivated);
		propInput.add(field, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));
		return field;
	}

	// Adds a checkbox bound to the enableDirectAccess property to the common panel.
	private void createAndAddDownloadServiceCheckBoxesForDirectAccess(
			ConfigurationProperties properties, SwingFactory sw,
			final JPanel[] commonPanelRef) {
		JCheckBox enableDirectAccess = createCheckBox(properties, sw, "propage.enable.direct.access", "enableDirectAccess");
		
		addCheckBoxToCommonPanel(sw, commonPanelRef, enableDirectAccess);
	}

	// Adds a checkbox bound to the storedQueryManagementExternalRequests key to the common panel;
	// the local name is reused from the previous method.
	private void createAllowStoredQueryManagementExternalRequests(
			ConfigurationProperties properties, SwingFactory sw,
			final JPanel[] commonPanelRef) {
		JCheckBox enableDirectAccess = createCheckBox(properties, sw, "propage.allow.storedQueryManagementExternalRequests", "storedQueryManagementExternalRequests");		
		addCheckBoxToCommonPanel(sw, commonPanelRef, enableDirectAccess);
	}

	// Each click shows the advanced dialog. Feature types are rendered into it only on a click
	// where this listener has not rendered yet, domainItemsLoaded is false and wfsUseDataAsIs is
	// not "true". A first click made with as-is on leaves m_first true, so a later click with
	// as-is off still renders.
	private void createAndAddAdvancedPropertiesButton(
			final DomainLoadingResult domainInformationFuture, Container container,
			final SwingFactory sw, final Window dialog, final Container dialogContainer,
			final DomainItemRenderer renderer, final ConfigurationProperties properties) {
		JPanel advancedBtnPanel = sw.createPanel(new GridBagLayout()); 
        JButton editBtn = sw.createButton(sw.msg("propage.edit.advanced.btn"));
        addNonDisablingComponents(editBtn);
        editBtn.addActionListener(new ActionListener() {
            // Per-listener flag. Once rendering has happened it stays false, even if
            // domainItemsLoaded is reset later.
            private boolean m_first = true;
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(true);
                
                if (m_first && !domainItemsLoaded && 
                		!"true".equalsIgnoreCase(properties.getValue(null, "wfsUseDataAsIs"))) {
                	renderFutureDomainItems(dialogContainer, sw, domainInformationFuture, renderer);
                	domainItemsLoaded = true;
                	m_first = false;
                }
            }
        });
        advancedBtnPanel.add(editBtn, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST));
        container.add(advancedBtnPanel,
        		sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST, new Insets(0, 5, 0, 0)));
	}
	
    
	

	// Contact keys shown in the language table. Braces after a key carry attributes such as
	// required='true' or a regex that the fields are built with.
	private List<String> createContactProperties() {
		List<String> languageAwarePropertyKeys = new ArrayList<String>();
		languageAwarePropertyKeys.add("primaryContactPersonName{required='true'}");
		languageAwarePropertyKeys.add("primaryContactPersonOrganization{required='true'}");
		languageAwarePropertyKeys.add("primaryContactPersonOrganizationUrl{regex='https?://.*'}");
		languageAwarePropertyKeys.add("primaryContactAddressStreet");
		languageAwarePropertyKeys.add("primaryContactAddressCity");
		languageAwarePropertyKeys.add("primaryContactAddressStateOrProvince");
		languageAwarePropertyKeys.add("primaryContactAddressPostCode");
		languageAwarePropertyKeys.add("primaryContactAddressCountry");
		languageAwarePropertyKeys.add("primaryContactVoiceTelephone");
		languageAwarePropertyKeys.add("primaryContactFacsimileTelephone");
		languageAwarePropertyKeys.add("primaryContactElectronicMailAddress{required='true',"+
				"regex='^[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+(\\.[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+)*@"+
				"[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$'}");
		return languageAwarePropertyKeys;
	}
	
	// Keys that get one value per language in the language table; title, abstract, access
	// constraints and fees are required.
	private List<String> createLanguageAwarePropertyKeys() {
		List<String> languageAwarePropertyKeys = new ArrayList<String>();
		languageAwarePropertyKeys.add("title{required='true'}");
		languageAwarePropertyKeys.add("abstract{required='true'}");
		languageAwarePropertyKeys.add("keywords");
		languageAwarePropertyKeys.add("accessConstraints{required='true'}");
		languageAwarePropertyKeys.add("fees{required='true'}");
		return languageAwarePropertyKeys;
	}
	
	// Single-value keys. The full text, braces included, becomes the field's component name, which
	// is how the scenario code finds these fields and tests them for required='true'.
	private List<String> createNonLanguageAwarePropertyKeys() {
		List<String> nonLangAwarepropertyKeys = new ArrayList<String>();
		
		nonLangAwarepropertyKeys.add("onlineResource{regex='https?://.*',required='true'}");
		nonLangAwarepropertyKeys.add("onlineResourcePost{regex='https?://.*',required='true'}");
		
		// The regex allows no whitespace anywhere, though an empty value passes it;
		// required='true' covers that case.
		nonLangAwarepropertyKeys.add("inspireSpatialDatasetIdentifierCode{required='true',regex='^[\\S]*$'}");
		nonLangAwarepropertyKeys.add("inspireSpatialDatasetIdentifierNamespace{required='true',regex='^[\\S]*$'}");
		nonLangAwarepropertyKeys.add("metadataUrl{regex='https?://.*'}");
		// The date regex checks only the shape: four digits, a dash, two digits, a dash, two
		// digits. It does not check the ranges of month or day.
		nonLangAwarepropertyKeys.add("metadataDate{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d',required='true'}");
		nonLangAwarepropertyKeys.add("metadataContactOrganisation{required='true'}");
		nonLangAwarepropertyKeys.add("metadataContactEmail{required='true',"+
			"regex='^[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+"+
			"(\\.[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+)*@"+			
			"[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$'}");
		nonLangAwarepropertyKeys.add("dateOfCreation{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
		nonLangAwarepropertyKeys.add("dateOfLastRevision{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
		nonLangAwarepropertyKeys.add("dateOfPublication{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d',required='true'}");
		
		nonLangAwarepropertyKeys.add("temporalExtentIndividual{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
		nonLangAwarepropertyKeys.add("temporalExtentBegin{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
		nonLangAwarepropertyKeys.add("temporalExtentEnd{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
		// The bounding box corners carry a type attribute instead of a regex: bbox180 for the X
		// values and bbox90 for the Y values.
		nonLangAwarepropertyKeys.add("bbox.minX{type='bbox180'}");
		nonLangAwarepropertyKeys.add("bbox.minY{type='bbox90'}");
		nonLangAwarepropertyKeys.add("bbox.maxX{type='bbox180'}");
		nonLangAwarepropertyKeys.add("bbox.maxY{type='bbox90'}");
		
		return nonLangAwarepropertyKeys;
	}

	@Override
	protected void addServiceProperties(ConfigurationProperties properties,
			Container container, SwingFactory sw, LanguageModel langModel,
			List<String> langAwarePropertyKeys, List<String> nonLangAwarePropertyKeys) {
		
		// All fields in this section read and write through the decorated properties rather than
		// the raw object.
		ConfigurationProperties propDecorator = createPropertiesDecoratorForService(properties, sw);

		JPanel propertyPanel = createPropertyPanelWithLanguageTable(sw,
				langModel, langAwarePropertyKeys, propDecorator);
		
		// The single-value fields are built with a conformity switch and placed under the language
		// table in the same titled panel. They are skipped when there are no such keys.
		if (isSetNonLangAwarePropertyKeys(nonLangAwarePropertyKeys)) {
			JPanel propInput = sw.createPropertyInputFieldWithConformitySwitch(nonLangAwarePropertyKeys, propDecorator);			
			addPropertyFieldsToPropertyPanel(sw, propertyPanel, propInput);
		}
		
		addPropertyPanelToContainer(container, sw, propertyPanel);
	}

	// Fills "service.dateOfPublication" on the undecorated properties with today's date in
	// yyyy-MM-dd form when it is empty. An existing value is never replaced.
	private void setDefaultPublicationDate(ConfigurationProperties properties) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateOfPublication = properties.getValue(null, "service.dateOfPublication");
		// Both tests check the same condition, so only an empty string triggers the default.
		if (dateOfPublication.equals("") || dateOfPublication.length() == 0) {
			properties.setValue(null, "service.dateOfPublication", sdf.format(new Date()));
		}
	}

	// Adds a titled panel with two mutually exclusive radio buttons bound to the "scenario"
	// property to the dialog.
	private void addScenarioRadioButtons(ConfigurationProperties properties,
			Container dialogContainer, SwingFactory sw) {
		
		JPanel propertyPanel = sw.createPanel(new GridBagLayout());
		propertyPanel.setBorder(sw.createTitledBorder(sw.msg("service.scenario")));
		
		JRadioButton scenario1 = createScenario1Button(properties, sw);
		JRadioButton scenario2 = createScenario2Button(properties, sw);
		
		addScenarioButtonsToButtonGroup(scenario1, scenario2);
		
		addScenarioButtonsToPropertyPanel(sw, propertyPanel, scenario1, scenario2);
		
		addPropertyPanelToContainer(dialogContainer, sw, propertyPanel);
	}

	private void addScenarioButtonsToPropertyPanel(SwingFactory sw,
			JPanel propertyPanel, JRadioButton scenario1, JRadioButton scenario2) {
		propertyPanel.add(scenario1, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
		propertyPanel.add(scenario2, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
	}

	private void addScenarioButtonsToButtonGroup(JRadioButton scenario1,
			JRadioButton scenario2) {
		// The group lives only in this local variable, but each button's model keeps a reference
		// to it, so the buttons stay mutually exclusive.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(scenario1);
		buttonGroup.add(scenario2);
	}

	private JRadioButton createScenario2Button(ConfigurationProperties properties, SwingFactory sw) {
		// The component name is set to the scenario value so that findScenarioRadioButton can look
		// the button up in the dialog.
		JRadioButton scenario2 = sw.createScenarioRadioButton(SCENARIO_2, sw.msg("service.caps.scenario2"), "scenario", properties);
		scenario2.setName(SCENARIO_2);
		return scenario2;
	}

	private JRadioButton createScenario1Button(ConfigurationProperties properties, SwingFactory sw) {
		JRadioButton scenario1 = sw.createScenarioRadioButton(SCENARIO_1, sw.msg("service.caps.scenario1"), "scenario", properties);
		scenario1.setName(SCENARIO_1);
		return scenario1;
	}

	// The stored "gemet.themes" keys are parsed into a theme model. The input field is then built
	// from that model and the same properties.
	private void addGemetThemeInputField(Container dialogContainer, SwingFactory sw, ConfigurationProperties properties) {
		JPanel propertyPanel = sw.createPanel(new GridBagLayout());
		propertyPanel.setBorder(sw.createTitledBorder(sw.msg("gemet.themes")));
		
		String gemetThemeKeys = properties.getValue(null, "gemet.themes");
		GemetThemeModel themeModel = new GemetThemeModel(GemetThemeTextInputController.toGemetThemesListFromKeys(gemetThemeKeys));
		
		GemetThemeInputField themeInputField = new GemetThemeInputField(sw, themeModel, properties);
		propertyPanel.add(themeInputField.getThemeInput(), sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
		addPropertyPanelToContainer(dialogContainer, sw, propertyPanel);
	}

	// For each non-language key whose field exists in the dialog, the field's initial state is set
	// from the stored scenario. A listener for that field is then attached to both buttons, so
	// each button ends up with one listener per field found.
	private void addScenarioListenerToScenarioRadioButtons(
			Container dialogContainer, List<String> nonLangAwarepropertyKeys, ConfigurationProperties properties) {
		JRadioButton scenario1 = findScenarioRadioButton(dialogContainer, SCENARIO_1);
		JRadioButton scenario2 = findScenarioRadioButton(dialogContainer, SCENARIO_2);
		
		for (String propKey : nonLangAwarepropertyKeys) {
			JTextField textField = findTextFieldByPropertyKey(dialogContainer, propKey);
			// Keys without a matching component in the dialog are skipped silently.
			if (textField != null) {
				initTextFieldForScenario(textField, properties.getValue(null, "scenario"));
				addActionListenerToScenarioButtons(properties, scenario1, scenario2, textField);
			}
		}
	}

	private void addActionListenerToScenarioButtons(
			ConfigurationProperties properties, JRadioButton scenario1,
			JRadioButton scenario2, JTextField textField) {
		scenario1.addActionListener(new ScenarioActionListener(textField, properties));
		scenario2.addActionListener(new ScenarioActionListener(textField, properties));
	}

	private JTextField findTextFieldByPropertyKey(Container dialogContainer,
			String propKey) {
		return (JTextField) findComponentByName(dialogContainer, propKey);
	}

	private JRadioButton findScenarioRadioButton(Container dialogContainer, String scenarioType) {
		return (JRadioButton) findComponentByName(dialogContainer, scenarioType);
	}

	// Only the two known scenario values change the field; any other stored value leaves it as it
	// was built.
	private void initTextFieldForScenario(JTextField textField, String scenario) {
		if (scenario.equals(FeatureDownloadServicePropPage.SCENARIO_2)) {
			initScenario2(textField);
		
		} else if (scenario.equals(FeatureDownloadServicePropPage.SCENARIO_1)) {
			initScenario1(textField);
		}
	}

	// Scenario 1 fields become editable. metadataUrl is colored as required even though its key
	// lacks required='true'. Fields that belong only to scenario 2 are locked, and fields in
	// neither list stay as they are.
	private void initScenario1(JTextField textField) {		
		String textFieldName = textField.getName();
		if (Scenario1Properties.isScenario1Property(textFieldName)) {
			enableTextField(textField);
			if (textField.getName().startsWith("metadataUrl")) {
				textField.setBackground(COLOR_REQUIRED);
			}
		} else if (Scenario2Properties.isScenario2Property(textFieldName) && !Scenario1Properties.isScenario1Property(textFieldName)) {
			disableTextField(textField);
		}
	}

	// Mirror of initScenario1: fields that belong only to scenario 1 are locked and scenario 2
	// fields become editable. metadataUrl gets no special color here.
	private void initScenario2(JTextField textField) {
		String textFieldName = textField.getName();
		if (Scenario1Properties.isScenario1Property(textFieldName) && 
				!Scenario2Properties.isScenario2Property(textFieldName)) {
			disableTextField(textField);
			
		} else if (Scenario2Properties.isScenario2Property(textFieldName)) {
			enableTextField(textField);
		}
	}

	// A null background makes Swing inherit the parent's color, so a locked field no longer looks
	// required.
	private void disableTextField(JTextField textField) {
		textField.setBackground(null);
		textField.setEditable(false);
	}

	// The required test reads the component name.
	// "onlineResource{regex='https?://.*',required='true'}" turns yellow, while
	// "metadataUrl{regex='https?://.*'}" turns white.
	private void enableTextField(JTextField textField) {
		textField.setEditable(true);
		if (textField.getName().contains("required='true'")) {
			textField.setBackground(COLOR_REQUIRED);
		}else {
			textField.setBackground(Color.WHITE);
		}
	}

	// Tries three sources in order. First, no filePath but a connection string opens an SDE
	// workspace. Second, a non-blank extension connection string opens by workspaceType (FGDB or
	// SDE), and any other type gives null. Third, the map document at filePath is opened and the
	// workspace of the first feature layer of its first map is used. Any IOException gives null.
	private IWorkspace createWorkspaceFromServerObjectExtensionProperties() {
		IWorkspace workspace = null;
		try {
			IPropertySet serverObjectProperties = getServerObjectProperties();
			IPropertySet serverObjectExtProperties = getExtensionProperties();
			String filePath = getValueFromProperties(serverObjectProperties, "filePath");
			String connectionString = getValueFromProperties(serverObjectExtProperties, "connectionString");
			if (isSdeConnectionDefinition(filePath, connectionString)) {
				workspace = new SdeWorkspaceFactory().openFromString(connectionString, 0);
				return workspace;
			} 			
			if (connectionString != null && connectionString.trim().length() > 0) {
				String workspaceType = getValueFromProperties(serverObjectExtProperties, "workspaceType");
				String schemaName = getValueFromProperties(serverObjectExtProperties, "schemaName");
				// The schema name goes into the context before the type is checked, so it is set
				// even when the method then returns null.
				getCtx().setSdeSchemaName(schemaName);
				
				if ("FGDB".equalsIgnoreCase(workspaceType)) {
					workspace = new FileGDBWorkspaceFactory().openFromString(connectionString, 0);
					return workspace;
				} else if ("SDE".equalsIgnoreCase(workspaceType)) {
					workspace = new SdeWorkspaceFactory().openFromString(connectionString, 0);
					return workspace;
				} 
				return null;
			} 
			
			MSDHelper helper = new MSDHelper();			
			helper.open(filePath);
			IStringArray layers = getLayersFromFirstMap(helper);
			String layerPath = getLayerStringFromFeatureLayer(helper, layers);
			if (layerPath == null) {
				return null;
			}
			String connection = helper.getWorkspaceConnectionStringFromLayer(layerPath);
			String type = helper.getWorkspaceFactoryType(layerPath);
			String dataset = helper.getDataset(layerPath);
			// The schema is derived from the layer's dataset name before the workspace is opened.
			getCtx().setSdeSchemaName(new WorkspaceName(dataset).getSchema());
			// The factory type matches by substring, such as "File Geodatabase", or by the exact
			// short form "FGDB", ignoring case.
			if (type.contains("File Geodatabase") || "FGDB".equalsIgnoreCase(type)) {
				workspace = new FileGDBWorkspaceFactory().openFromString(connection, 0);
				return workspace;
							
			} else if (type.contains("Enterprise Geodatabase") || "SDE".equalsIgnoreCase(type)) {
				workspace = new SdeWorkspaceFactory().openFromString(connection, 0);
				return workspace;
			} 
			return null;
			
		} catch (IOException e) {
			//No handle
			return null;
		}
	}
	// Like the method above, but both filePath and connectionString come from the server object
	// properties, and there is no workspaceType branch: a connection string together with a
	// filePath goes straight to the map document path.
	private IWorkspace createWorkspaceFromServerObjectProperties() {
		try {
			IPropertySet serverObjectProperties = getServerObjectProperties();
			String filePath = getValueFromProperties(serverObjectProperties, "filePath");
			String connectionString = getValueFromProperties(serverObjectProperties, "connectionString");
			
			if (isSdeConnectionDefinition(filePath, connectionString)) {
				return new SdeWorkspaceFactory().openFromString(connectionString, 0);
			} 
			
			MSDHelper helper = new MSDHelper();			
			helper.open(filePath);
			IStringArray layers = getLayersFromFirstMap(helper);
			String layerPath = getLayerStringFromFeatureLayer(helper, layers);
			if (layerPath == null) {
				return null;
			}
			String connection = helper.getWorkspaceConnectionStringFromLayer(layerPath);
			String type = helper.getWorkspaceFactoryType(layerPath);
			String dataset = helper.getDataset(layerPath);
			getCtx().setSdeSchemaName(new WorkspaceName(dataset).getSchema());
			if (type.contains("File Geodatabase") || "FGDB".equalsIgnoreCase(type)) {
				return new FileGDBWorkspaceFactory().openFromString(connection, 0);
							
			} else if (type.contains("Enterprise Geodatabase") || "SDE".equalsIgnoreCase(type)) {
				return new SdeWorkspaceFactory().openFromString(connection, 0);
			} 
			return null;
			
		} catch (IOException e) {
			//No handle
			return null;
		}
	}


	// Lists the layers of the map at index 0 only; layers of any other map are not considered.
	private IStringArray getLayersFromFirstMap(MSDHelper helper)
			throws IOException {
		return helper.getLayers(helper.getMaps().getElement(0));
	}
	// Returns the first layer whose type equals "feature layer", ignoring case. It returns null
	// when no layer matches, including when the array is empty, because a non-matching entry
	// resets the result.
	private String getLayerStringFromFeatureLayer(MSDHelper helper, IStringArray layers) throws IOException {
		String layerstring = null;
		for (int i = 0; i < layers.getCount(); i++) {
			layerstring = layers.getElement(i);
			String layerType = helper.getLayerType(layerstring);
			if (layerType.equalsIgnoreCase("feature layer")) {
				break;
			} else {
				layerstring = null;
			}
		}
		return layerstring;
	}

	// A connection string counts as SDE only when no file path is present; an empty string for
	// either still counts as present.
	private boolean isSdeConnectionDefinition(String filePath, String connectionString) {
		return filePath == null && connectionString != null;
	}


	// A missing property and a failed read both give null; anything else is turned into text with
	// String.valueOf.
	private String getValueFromProperties(IPropertySet serverObjectProperties,
			String property) {
		try {
			Object object = serverObjectProperties.getProperty(property);
			if (object == null) {
				return null;
			}
			return String.valueOf(object);
		} catch (IOException e) {
			// don't handle
			return null;
		}
	}
	
	// Renders one checkbox per spatial object type, grouped by theme (index 2) and application
	// schema (index 1), each followed by a hidden metadataUrl field. Checked types are kept in a
	// comma-separated supportedFeaturetypes list. The listener never lets that list become empty,
	// and if nothing was selected before, the first box in sorted order is checked.
	private void addFeatureTypeSelectionProperties(final ConfigurationProperties properties, Container container, final SwingFactory sw,
		InspireDomainInformation domainInformation) {
        JPanel featureSelectionDialog = sw.createPanel(new GridBagLayout()); 
        featureSelectionDialog.setBorder(sw.createTitledBorder(sw.msg("featureselection.properties")));	
        container.add(featureSelectionDialog, sw.gbConstrain(0, 1, 0.0d, 0.0d, GridBagConstraints.BOTH));
        String featureTypes = properties.getValue(null, "supportedFeaturetypes");
        Set<String> oldTypes = MessageUtil.parseSeparatedItemsToSet(featureTypes, ',', true);
        // Insertion order is kept, so the stored list follows the order in which types were added:
        // sorted order at build time, click order afterwards.
        final Set<String> types = new LinkedHashSet<String>();
        // Maps each type name to its metadataUrl panel so the listener can show or hide it.
        final Map<String, JPanel> metadataurlPanels = new HashMap<String, JPanel>();
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                JCheckBox source = (JCheckBox)e.getSource();
                if (source.isSelected()) {
                    types.add(source.getActionCommand());
                    metadataurlPanels.get(source.getActionCommand()).setVisible(true);
                } else {
                    // Clearing the last selected box re-checks it. That fires this listener again
                    // as a selection, which keeps the type in the set and its panel visible.
                    if (types.size() == 1) {
                        source.setSelected(true);
                    } else {
                        types.remove(source.getActionCommand());
                        metadataurlPanels.get(source.getActionCommand()).setVisible(false);
                    }
                }
                // The stored list is rewritten after every change, so the properties always match
                // the checkboxes.
                properties.setValue(null, "supportedFeaturetypes", MessageUtil.toSeparatedItems(types, ','));
            }
        };
        List<String[]> spatialObjectTypeInfos = domainInformation.getSpatialObjectTypeInfos();
        // Sorts the type rows by theme, then application schema, then name. The loop relies on
        // this to start a new panel only when theme or schema changes.
        Collections.sort(spatialObjectTypeInfos, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int c = a[2].compareTo(b[2]);
                if (c != 0) {
                    return c;
                }
                c = a[1].compareTo(b[1]);
                if (c != 0) {
                    return c;
                }
                return a[0].compareTo(b[0]);
            }
        });
        List<String> propertyKeys = new ArrayList<String>();
        propertyKeys.add("metadataUrl{required='true',regex='https?://.*'}");
        JPanel checkBoxThemePanel = null;
        JPanel checkBoxPanel = null;
        String currentAppSchema = "";
        String currentTheme = "";
        // Boxes are laid out in two columns per schema panel; i counts the boxes placed in the
        // current panel.
        final int columns = 2;
        int i = 0;
        List<JCheckBox> currentThemeCheckBoxes = null;
        JCheckBox first = null;
        for (Iterator<String[]> iterator = spatialObjectTypeInfos.iterator(); iterator.hasNext();) {
            final String[] spatialObjectTypeInfo = iterator.next();
            String ft = spatialObjectTypeInfo[0];
            boolean selected = oldTypes.contains(ft);
            // A new theme starts a bordered panel with an enlarged title, 1.3 times the default
            // font size, and a "select all" box. The schema is reset so that the first row also
            // opens a schema panel.
            if (!currentTheme.equals(spatialObjectTypeInfo[2])) {
                currentTheme = spatialObjectTypeInfo[2];
                currentAppSchema = "";
                checkBoxThemePanel = new JPanel(new GridBagLayout());
                TitledBorder themeBorder = BorderFactory.createTitledBorder(MessageFormat.format("{0}", spatialObjectTypeInfo[2]));
                themeBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
                themeBorder.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
                themeBorder.setTitleFont(new Font(themeBorder.getTitleFont().getFontName(), themeBorder
                		.getTitleFont().getStyle(), (int) (themeBorder.getTitleFont().getSize() * 1.3)));
                checkBoxThemePanel.setBorder(themeBorder);
                
                currentThemeCheckBoxes = new ArrayList<JCheckBox>();
                // Final copy of the current theme's list for the listener, so "select all" affects
                // only this theme's boxes. Each change goes through the item listener, so a clear
                // that would empty the selection re-checks one box.
                final List<JCheckBox> allLayersBoxes = currentThemeCheckBoxes;
                JCheckBox allLayersBox = new JCheckBox(sw.msg("selectall"));
                allLayersBox.addActionListener(new ActionListener() {
                	@Override
                	public void actionPerformed(ActionEvent e) {
                		boolean selected = ((JCheckBox) e.getSource()).isSelected();
                		for (final JCheckBox box : allLayersBoxes) {
                			box.setSelected(selected);
                		}
                	}
                });
                checkBoxThemePanel.add(allLayersBox, sw.gbConstrain(0, 1, 1.0d, 1.0d, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 0)));
                featureSelectionDialog.add(checkBoxThemePanel, sw.gbConstrain(0, 1, 1.0d, 1.0d, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets(5, 0, 5, 0)));
            }
            if (!currentAppSchema.equals(spatialObjectTypeInfo[1])) {
                currentAppSchema = spatialObjectTypeInfo[1];
                int col = i % columns;
                // When the previous schema panel ended on an odd count, for example 3 boxes giving
                // 3 % 2 = 1, an empty filler panel is added to it.
                if (col > 0 && checkBoxPanel != null) {
                    checkBoxPanel.add(new JPanel(), sw.gbConstrain(0, 1, 1.0d, 1.0d, GridBagConstraints.BOTH, GridBagConstraints.WEST, null));
                }
                checkBoxPanel = new JPanel(new GridBagLayout());
                checkBoxPanel.setBorder(BorderFactory.createTitledBorder(MessageFormat.format("{0}", spatialObjectTypeInfo[1])));
                checkBoxThemePanel.add(checkBoxPanel, sw.gbConstrain(0, 1, 1.0d, 1.0d, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets(2, 0, 0, 0)));
                i = 0;
            }
            JCheckBox layerBox = sw.createCheckBox(ft, selected);
            layerBox.setToolTipText(ft);
            if (first == null) {
                first = layerBox;
            }
            layerBox.setActionCommand(ft);
            layerBox.addItemListener(listener);
            if (selected) {
                types.add(ft);
            }
            // col is taken before i is incremented. Boxes in column 0 get a fixed width of
            // fontBlock * 31; for a 12 point font that is 14 * 31 = 434 pixels.
            int col = i++ % columns;
            boolean endCol = col == columns - 1;
            if (!endCol) {
                int fontBlock = (int) (layerBox.getFont().getSize() * 1.2);
                layerBox.setPreferredSize(new Dimension(fontBlock * 31, (int) layerBox.getPreferredSize().getHeight()));
            }
            currentThemeCheckBoxes.add(layerBox);
            checkBoxPanel.add(layerBox, sw.gbConstrain(0, 1, 1.0d, 0.0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
            // Each type's metadataUrl is stored under its own prefix, with colons turned into
            // dots; "ns:Road" uses "featuretype.ns.Road.".
            String layerPropertyPrefix = MessageUtil.formatMessage("featuretype.{0}.", new Object[] { ft.replace(':', '.') });
            PrePostFixConfigurationPropertiesDecorator preFixedProperties = new PrePostFixConfigurationPropertiesDecorator(layerPropertyPrefix, "", properties);
            // The prefixed properties are wrapped in a validating decorator that uses the page's
            // message resources.
            ValidatingConfigurationPropertiesDecorator validationDecorator = new ValidatingConfigurationPropertiesDecorator(preFixedProperties, sw.getMessageResources());
            JPanel propInput = sw.createPropertyInputField(propertyKeys, validationDecorator);
            metadataurlPanels.put(ft, propInput);
            if (!selected) {
                propInput.setVisible(false);
            }
            checkBoxPanel.add(propInput, sw.gbConstrain(0, 1, 1.0d, 0.0d, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(2, 0, 0, 0)));
        }
        // Checking the first box fires the listener, which adds the type and shows its panel. The
        // explicit add that follows is harmless because the set ignores duplicates.
        if (types.isEmpty() && first != null) {
            first.setSelected(true);
            types.add(first.getActionCommand());
        }
        // Writes the list once at build time, so the stored value reflects the default selection
        // even if the user changes nothing.
        properties.setValue(null, "supportedFeaturetypes", MessageUtil.toSeparatedItems(types, ','));	
	}

}
