/*
 * Builds the ArcGIS Server configuration page for the InspireViewService extension on MapServer
 * services. The page is a main panel plus an "advanced" dialog, and
 * initConfigComponentsFromDomainModel assembles both in a fixed order. Two scenario radio buttons
 * switch the service text fields between editable and read-only through ScenarioActionListener and
 * the Scenario1Properties/Scenario2Properties lookups. Per-layer sections need the domain
 * information, so a DomainItemRenderer draws them only the first time the advanced button is
 * pressed. Closing the dialog goes through a listener that holds four validators. Before
 * properties are applied, the online resource URL is copied to ifc.base.url.
 */
package com.esri.a4i.ifc.soe.view.config;

import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.config.AbstractSOEPropertyPage;
import com.esri.a4i.ifc.soe.common.config.ConfigurationProperties;
import com.esri.a4i.ifc.soe.common.config.DefaultValueLayerMessageLookupAdapter;
import com.esri.a4i.ifc.soe.common.config.DialogComponentsWrapper;
import com.esri.a4i.ifc.soe.common.config.GemetThemeInputField;
import com.esri.a4i.ifc.soe.common.config.GemetThemeModel;
import com.esri.a4i.ifc.soe.common.config.GemetThemeTextInputController;
import com.esri.a4i.ifc.soe.common.config.LanguageModel;
import com.esri.a4i.ifc.soe.common.config.LanguagePropertyTable;
import com.esri.a4i.ifc.soe.common.config.MetadataContactEmailValidator;
import com.esri.a4i.ifc.soe.common.config.MetadataContactOrganisationValidator;
import com.esri.a4i.ifc.soe.common.config.MetadataPublicationDateValidator;
import com.esri.a4i.ifc.soe.common.config.MetadataUrlValidator;
import com.esri.a4i.ifc.soe.common.config.ServicePropertiesOnCloseListener;
import com.esri.a4i.ifc.soe.common.config.ServicePropertiesValidator;
import com.esri.a4i.ifc.soe.common.config.SwingFactory;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.common.domain.InspireLayer;
import com.esri.arcgis.interop.extn.ArcGISExtension;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Property page for the view service.
 */
@ArcGISExtension(categories = { "AGSExtension_Parameter_Page" })
public class ViewServicePropPage extends AbstractSOEPropertyPage {

    /**
     * Color used to mark required properties.
     */
    public static final Color COLOR_REQUIRED = new Color(0xFE, 0xF4, 0x7E);
    private static final long serialVersionUID = -452684999400376870L;
    /** Scenario 1 identifier. */
    public static final String SCENARIO_1 = "scenario1";
    /** Scenario 2 identifier. */
    public static final String SCENARIO_2 = "scenario2";
 

    /**
     * Creates prop page.
     */
    public ViewServicePropPage() {
        // Passes the extension name and the service type it attaches to up to the base page.
        super("InspireViewService", "MapServer");
    }

    /**
     * From {@link AbstractSOEPropertyPage}.
     */
    @Override
    public void initConfigComponentsFromDomainModel(final ConfigurationProperties properties, final DomainLoadingResult domainInformationFuture, final Container container,
            final SwingFactory sw) {
        // The one-element arrays act as out-parameters. addCommonProperties fills
        // commonPanelRef[0], so the checkbox step must follow it; otherwise slot 0 would still be
        // null when the checkbox is added.
        addHeader(container, sw, true);
        final JPanel[] commonPanelRef = new JPanel[1];
        final LanguageModel langModel = addCommonProperties(properties, container, sw, true, commonPanelRef);
        createAndAddWMSUsesLayerCheckbox(properties, sw, commonPanelRef);

        // createAdvancedDialog stores the dialog's content container in rootCont[0], which is read
        // just below as dialogContainer.
        final Container[] rootCont = new Container[1];
        final DialogComponentsWrapper componentsWrapper = createAdvancedDialog(sw, rootCont);

        // Close handling is wired before anything is shown, so every close of the dialog from then
        // on passes through the validating listener.
        addValidationListenerToDialog(sw, componentsWrapper);
        final Window dialog = componentsWrapper.getDialog();
        /*
         * The layer related parts of the advanced dialog need the domain information; they are
         * rendered the first time the "advanced" button is pressed.
         */
        final Container dialogContainer = rootCont[0];

        // The scenario buttons and the service text fields must both be in dialogContainer before
        // the scenario listener step. That step finds them by component name, and a missing button
        // would leave a null receiver for addActionListener.
        addScenarioRadioButtons(properties, dialogContainer, sw, langModel);
        final List<String> languageAwarePropertyKeys = createLanguageAwarePropertyKeys();
        final List<String> nonLanguageAwarePropertyKeys = createNonLanguageAwarePropertyKeys();
        
        // Runs before the service fields are built, so an empty publication date is already filled
        // with today's date when the fields read the properties.
        setDefaultPublicationDate(properties);
        addServiceProperties(properties, dialogContainer, sw, langModel, languageAwarePropertyKeys, nonLanguageAwarePropertyKeys);
        addScenarioListenerToScenarioRadioButtons(dialogContainer, nonLanguageAwarePropertyKeys, properties);
        addGemetThemeInputField(dialogContainer, sw, properties);
        
        List<String> contactProperties = createContactProperties();
        // Contact fields go into the same dialog container right after the GEMET themes panel. The
        // trailing null is passed straight to the base-class method.
        addContactPropertiesToDialogContainer(properties, dialogContainer, sw, langModel, 
                                              contactProperties, null);
        

        // Called later from renderFutureDomainItems, once the domain information is available. The
        // legend explanation goes into the captured dialogContainer, while the layer sections go
        // into the container passed to render.
        final DomainItemRenderer renderer = new DomainItemRenderer() {

            @Override
            public void render(final Container container, final SwingFactory sw, final InspireDomainInformation domainInformation) {
                addCustomLegendsExplanationToContainer(dialogContainer, sw, domainInformation, getCtx());
                // Layers are visited in the order getInspireLayers returns them; hidden layers get
                // no section.
                for (final InspireLayer layer : domainInformation.getInspireLayers()) {
                    if (layer.isHidden()) {
                        continue;
                    }
                    addLayerProperties(properties, layer, container, sw, langModel, domainInformation);
                }
                // Runs after the loop, so it covers every INSPIRE feature type in the domain,
                // including those of hidden layers that got no visible section.
                addAllInspireFeatureTypesToHiddenPropertySupportedFeatureTypes(properties, domainInformation);
            }

        };

        // The advanced button is added to the main container last, below the common properties and
        // the checkbox.
        createAndAddAdvancedPropertiesButton(domainInformationFuture, container, sw, dialog, dialogContainer, renderer);
    }


    // Shows a read-only text explaining where custom legends go. The message is filled with the
    // lower-cased first non-root INSPIRE layer name, the lower-cased current request language, the
    // literal inspire_common_default and the legend output directory.
    private void addCustomLegendsExplanationToContainer(Container dialogContainer, final SwingFactory sw, final InspireDomainInformation domainInformation, SOEProcessContext ctx) {
        final JPanel customLegendExplanationPanel = sw.createPanel(new GridBagLayout());
        dialogContainer.add(customLegendExplanationPanel, sw.gbConstrain(0, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5)));
        String viewserviceOutputDirectory = getViewserviceOutputDirectory(ctx);
        // If every layer is a root layer, this is the empty string.
        String firstInspireLayer = getFirstInspireLayer(domainInformation).toLowerCase();
        String currentRequestLanguage = domainInformation.getCurrentRequestLanguage().toLowerCase();
        final JTextArea textArea = new JTextArea(sw.msg("default.layer.legend.explanation", firstInspireLayer, currentRequestLanguage, "inspire_common_default", viewserviceOutputDirectory));
        textArea.setEditable(false);
        textArea.setLineWrap(true);  
        textArea.setWrapStyleWord(true);
        textArea.setColumns(6);
        // Shrinks the font to 90% of its size, truncated by the int cast. A 12-point font gives
        // 10.8, which becomes 10.
        textArea.setFont(new Font(textArea.getFont().getName(),  textArea.getFont().getStyle(),(int)(textArea.getFont().getSize() * 0.9))); 
        // Matching the panel background makes the wrapped text area look like a label rather than
        // an input.
        textArea.setBackground(customLegendExplanationPanel.getBackground());
        customLegendExplanationPanel.add(textArea, sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.BOTH));
        
    }


    // Joins the server's OutputDir attribute, a backslash, the qualified default name, an
    // underscore, the server type and "_legends". With OutputDir "D:\out", name "svc" and type
    // "T", the result is "D:\out\svc_T_legends". If the attribute is null, string concatenation
    // inserts the text "null".
    private String getViewserviceOutputDirectory(SOEProcessContext ctx) {
        
        return ctx.getAttribute("OutputDir") + "\\" + getQualifiedDefaultName() + "_" + getServerType() + "_legends";
    }

  

    // Returns the INSPIRE name of the first layer, in list order, that is not a root layer. Unlike
    // the renderer, this does not skip hidden layers; with no such layer it returns "".
    private String getFirstInspireLayer(InspireDomainInformation domainInformation) {
        for(InspireLayer inspireLayer : domainInformation.getInspireLayers()){
            if(!inspireLayer.isRootLayer()) {
                return inspireLayer.getInspireName();
            }
        }
        return "";
    }


    /**
     * From {@link AbstractSOEPropertyPage}.
     */
    @Override
    protected void preApplyProperties(final Map<String, String> plainProperties) {
        // ifc.base.url is overwritten only when service.onlineResource exists and is non-empty.
        // Otherwise it keeps whatever value the map already had.
        if (plainProperties.containsKey("service.onlineResource")) {
            if (!plainProperties.get("service.onlineResource").isEmpty()) {
                plainProperties.put("ifc.base.url", plainProperties.get("service.onlineResource"));
            }
        }

    }

    /**
     * Adds validation listeners to the close actions of the dialog.
     * 
     * @param sw - the swing factory
     * @param componentsWrapper - the dialog input components
     */
    private void addValidationListenerToDialog(final SwingFactory sw, final DialogComponentsWrapper componentsWrapper) {
         
        // DO_NOTHING_ON_CLOSE stops the window's close box from hiding the dialog by itself, so
        // the same listener handles both the close box and the close button.
        componentsWrapper.getDialog().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        final ServicePropertiesOnCloseListener onCloseListener = createOnCloseListener(sw, componentsWrapper);
        componentsWrapper.getDialog().addWindowListener(onCloseListener);
        componentsWrapper.getCloseButton().addActionListener(onCloseListener);
        // Cancel only hides the dialog. It bypasses the validating listener, so no validator runs
        // on this path.
        componentsWrapper.getCancelButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                componentsWrapper.getDialog().setVisible(false);
            }
        });
    }
    
    /**
     * Creates the listener that validates the properties when the dialog is closed.
     * 
     * @param sw - the swing factory
     * @param componentsWrapper - the dialog input components
     * @return new OnClose Listener for checking the validation properties
     */
    private ServicePropertiesOnCloseListener createOnCloseListener(final SwingFactory sw, final DialogComponentsWrapper componentsWrapper) {
        // The list is built once per dialog and shared by the window listener and the close
        // button, because both are the same listener object.
        List<ServicePropertiesValidator> validators = createPropertyValidators(sw, componentsWrapper);
        ServicePropertiesOnCloseListener onCloseListener = new ServicePropertiesOnCloseListener(componentsWrapper, validators);
        return onCloseListener;
    }


    /**
     * @param sw - the swing factory
     * @param componentsWrapper - the dialog input components
     * @return the result property validators
     */
    private List<ServicePropertiesValidator> createPropertyValidators(final SwingFactory sw, final DialogComponentsWrapper componentsWrapper) {
        // LinkedList keeps insertion order: publication date, contact organisation, contact email,
        // then URL.
        List<ServicePropertiesValidator> validators = new LinkedList<ServicePropertiesValidator>();
        validators.add(new MetadataPublicationDateValidator(sw, componentsWrapper));
        validators.add(new MetadataContactOrganisationValidator(sw, componentsWrapper));
        validators.add(new MetadataContactEmailValidator(sw, componentsWrapper));
        validators.add(new MetadataUrlValidator(sw, componentsWrapper));
        return validators;
    }


    // The checkbox is bound to the wms.uses.layernames property and appended to the common panel
    // filled in by addCommonProperties.
    private void createAndAddWMSUsesLayerCheckbox(final ConfigurationProperties properties, final SwingFactory sw, final JPanel[] commonPanelRef) {
        final JCheckBox wmsUsesLayersBox = createWMSUsersLayerCheckbox(properties, sw);
        addWMSUsesLayerCheckboxToCommonPanel(sw, commonPanelRef, wmsUsesLayersBox);
    }


    private void createAndAddAdvancedPropertiesButton(final DomainLoadingResult domainInformationFuture, final Container container, final SwingFactory sw, final Window dialog, final Container dialogContainer,
            final DomainItemRenderer renderer) {
        final JPanel advancedBtnPanel = sw.createPanel(new GridBagLayout());
        final JButton editBtn = sw.createButton(sw.msg("propage.edit.advanced.btn"));

        // The edit button is registered through addNonDisablingComponents before any listener is
        // attached.
        addNonDisablingComponents(editBtn);

        editBtn.addActionListener(new ActionListener() {

            // Per-button flag. The first press shows the dialog and then renders the
            // domain-dependent items once; later presses only show the dialog, so layer sections
            // are never added twice.
            private boolean m_first = true;

            @Override
            public void actionPerformed(final ActionEvent e) {
                dialog.setVisible(true);
                if (m_first) {
                    renderFutureDomainItems(dialogContainer, sw, domainInformationFuture, renderer);
                    m_first = false;
                }
            }
        });

        advancedBtnPanel.add(editBtn, sw.gbConstrain(0, 1, 1, 0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST));
        container.add(advancedBtnPanel, sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST, new Insets(0, 5, 0, 0)));
    }


    private List<String> createContactProperties() {
        List<String> languageAwarePropertyKeys = new ArrayList<String>();
        languageAwarePropertyKeys.add("primaryContactPersonName{required='true'}");
        languageAwarePropertyKeys.add("primaryContactPersonOrganization{required='true'}");
        languageAwarePropertyKeys.add("primaryContactPersonPosition{required='true'}");
        languageAwarePropertyKeys.add("primaryContactAddressType");
        languageAwarePropertyKeys.add("primaryContactAddressStreet");
        languageAwarePropertyKeys.add("primaryContactAddressCity");
        languageAwarePropertyKeys.add("primaryContactAddressStateOrProvince");
        languageAwarePropertyKeys.add("primaryContactAddressPostCode");
        languageAwarePropertyKeys.add("primaryContactAddressCountry");
        languageAwarePropertyKeys.add("primaryContactVoiceTelephone");
        languageAwarePropertyKeys.add("primaryContactFacsimileTelephone");
        languageAwarePropertyKeys.add("primaryContactElectronicMailAddress{required='true',regex='^[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+(\\.[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$'}");
        return languageAwarePropertyKeys;
    }


    private void addWMSUsesLayerCheckboxToCommonPanel(final SwingFactory sw, final JPanel[] commonPanelRef, final JCheckBox wmsUsesLayersBox) {
        commonPanelRef[0].add(wmsUsesLayersBox, sw.gbConstrain(0, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
    }


    private JCheckBox createWMSUsersLayerCheckbox(final ConfigurationProperties properties, final SwingFactory sw) {
        return sw.createPropertiesCheckBox(sw.msg("propage.wms.uses.layernames"), "wms.uses.layernames", properties);
    }


    // These keys get one input per language in the language table. All but keywords are marked
    // required.
    private List<String> createLanguageAwarePropertyKeys() {
        List<String> languageAwarePropertyKeys = new ArrayList<String>();
        languageAwarePropertyKeys.add("title{required='true'}");
        languageAwarePropertyKeys.add("abstract{required='true'}");
        languageAwarePropertyKeys.add("keywords");
        languageAwarePropertyKeys.add("accessConstraints{required='true'}");
        languageAwarePropertyKeys.add("fees{required='true'}");
        return languageAwarePropertyKeys;
    }


    
    // These keys get a single input each, without per-language values. Each full key string,
    // braces included, also becomes the text field's component name; the scenario code relies on
    // this in both the name lookup and the "required='true'" check. There are fourteen keys in
    // all. The date patterns check only the shape: four digits, dash, two digits, dash, two
    // digits, so "9999-99-99" also passes. authorityname accepts any text without whitespace,
    // including the empty string.
    private List<String> createNonLanguageAwarePropertyKeys() {
        List<String> nonLangAwarepropertyKeys = new ArrayList<String>();
        nonLangAwarepropertyKeys.add("onlineResource{required='true',regex='https?://.*'}");
        nonLangAwarepropertyKeys.add("external.getfeatureinfoservice{regex='https?://.*'}");
        nonLangAwarepropertyKeys.add("authorityname{regex='^[\\S]*$'}");
        nonLangAwarepropertyKeys.add("authorityurl{regex='https?://.*'}");
        nonLangAwarepropertyKeys.add("metadataurl{regex='https?://.*'}");
        nonLangAwarepropertyKeys.add("metadatadate{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d',required='true'}");
        nonLangAwarepropertyKeys.add("metadata_contact_organisation{required='true'}");
        nonLangAwarepropertyKeys.add("metadata_contact_email{required='true',regex='^[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+(\\.[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$'}");
        nonLangAwarepropertyKeys.add("dateofcreation{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        nonLangAwarepropertyKeys.add("dateoflastrevision{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        nonLangAwarepropertyKeys.add("dateofpublication{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d',required='true'}");
        nonLangAwarepropertyKeys.add("temporalextentindividual{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        nonLangAwarepropertyKeys.add("temporalextentbegin{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        nonLangAwarepropertyKeys.add("temporalextentend{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        return nonLangAwarepropertyKeys;
    }


    /**
     * Adds service properties panel.
     * 
     * @param properties - The service properties
     * @param container - A container for all properties 
     * @param sw - The swing factory
     * @param langModel - The language model containing all supported languages
     * @param langAwarePropertyKeys - All language aware property keys
     * @param nonLangAwarePropertyKeys - All not language aware property keys
     */
    @Override
    protected void addServiceProperties(final ConfigurationProperties properties, final Container container, final SwingFactory sw,
            final LanguageModel langModel, final List<String> langAwarePropertyKeys, final List<String> nonLangAwarePropertyKeys) {

        // The service decorator is shared by the language table and the single-value fields, so
        // both read and write through the same wrapped properties.
        final ConfigurationProperties propDecorator = createPropertiesDecoratorForService(properties, sw);

        final JPanel propertyPanel = createPropertyPanelWithLanguageTable(sw, langModel, langAwarePropertyKeys, propDecorator);

        // The single-value block with its conformity switch is added only when
        // isSetNonLangAwarePropertyKeys accepts the list; the language table is always added.
        if (isSetNonLangAwarePropertyKeys(nonLangAwarePropertyKeys)) {
            final JPanel propInput = sw.createPropertyInputFieldWithConformitySwitch(nonLangAwarePropertyKeys, propDecorator);
            
            addPropertyFieldsToPropertyPanel(sw, propertyPanel, propInput);
        }
        addPropertyPanelToContainer(container, sw, propertyPanel);

    }
    
    
    private void setDefaultPublicationDate(ConfigurationProperties properties) 
    {
        // The yyyy-MM-dd pattern produces the same shape the dateofpublication regex requires, so
        // the default passes that check.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The null first argument is the language, which selects the language-independent value.
        String dateOfPublication = properties.getValue(null,"service.dateofpublication");
        if (dateOfPublication.equals("") || dateOfPublication.length() == 0)
        {
            properties.setValue(null,"service.dateofpublication", sdf.format(new Date()));
        }
    }

    // Both buttons are bound to the service.caps.scenario property, with SCENARIO_1 and SCENARIO_2
    // as their values, in a titled panel added to the dialog.
    private void addScenarioRadioButtons(final ConfigurationProperties properties, final Container dialogContainer, final SwingFactory sw, final LanguageModel langModel) {

        final JPanel propertyPanel = sw.createPanel(new GridBagLayout());
        propertyPanel.setBorder(sw.createTitledBorder(sw.msg("service.scenario")));

        final JRadioButton scenario1 = createScenario1Button(properties, sw);
        final JRadioButton scenario2 = createScenario2Button(properties, sw);
 
        addScenarioButtonsToButtonGroup(scenario1, scenario2);
        addScenarioButtonsToPropertyPanel(sw, propertyPanel, scenario1, scenario2);

        addPropertyPanelToContainer(dialogContainer, sw, propertyPanel);
    }
    
    

    private void addScenarioButtonsToPropertyPanel(final SwingFactory sw, final JPanel propertyPanel, final JRadioButton scenario1, final JRadioButton scenario2) {
        propertyPanel.add(scenario1, sw.gbConstrain(0, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
        propertyPanel.add(scenario2, sw.gbConstrain(0, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
    }


    private void addScenarioButtonsToButtonGroup(final JRadioButton scenario1, final JRadioButton scenario2) {
        // Grouping makes the two buttons mutually exclusive, so selecting one clears the other.
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(scenario1);
        buttonGroup.add(scenario2);
    }


    private JRadioButton createScenario2Button(final ConfigurationProperties properties, final SwingFactory sw) {
        final JRadioButton scenario2 = sw.createScenarioRadioButton(SCENARIO_2, sw.msg("service.caps.scenario2"), "service.caps.scenario", properties);
        // The component name is how findScenarioRadioButton later locates this button inside the
        // dialog.
        scenario2.setName(SCENARIO_2);
        return scenario2;
    }


    private JRadioButton createScenario1Button(final ConfigurationProperties properties, final SwingFactory sw) {
        final JRadioButton scenario1 = sw.createScenarioRadioButton(SCENARIO_1, sw.msg("service.caps.scenario1"), "service.caps.scenario", properties);
        scenario1.setName(SCENARIO_1);
        return scenario1;
    }
    
  
    
    
    // Reads the stored service.gemet.themes string and turns it into a theme list for the model
    // behind the input field. The field also receives the properties object.
    private void addGemetThemeInputField(Container dialogContainer, final SwingFactory sw,final ConfigurationProperties properties) {
        final JPanel propertyPanel = sw.createPanel(new GridBagLayout());
        propertyPanel.setBorder(sw.createTitledBorder(sw.msg("service.themes.gemet")));
        String gemetThemeKeys = properties.getValue(null, "service.gemet.themes");
        GemetThemeModel themeModel = new GemetThemeModel(GemetThemeTextInputController.toGemetThemesListFromKeys(gemetThemeKeys));
        GemetThemeInputField themeInputField = new GemetThemeInputField(sw, themeModel, properties);
        propertyPanel.add(themeInputField.getThemeInput(),  sw.gbConstrain(0, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
        addPropertyPanelToContainer(dialogContainer, sw, propertyPanel); 
    }



    

    // Text fields are looked up by their exact key string; keys without a matching component are
    // skipped. Each found field is first set up for the stored scenario, then given one listener
    // on each button. With all fourteen keys present, each button carries fourteen listeners.
    private void addScenarioListenerToScenarioRadioButtons(final Container dialogContainer, final List<String> nonLangAwarepropertyKeys, final ConfigurationProperties properties) {
        final JRadioButton scenario1 = findScenarioRadioButton(dialogContainer, SCENARIO_1);
        final JRadioButton scenario2 = findScenarioRadioButton(dialogContainer, SCENARIO_2);
        for (final String propKey : nonLangAwarepropertyKeys) {
            final JTextField textField = findTextFieldByPropertyKey(dialogContainer, propKey);
            if (textField != null) {
                // The initial state comes from the stored property, not from the buttons, so the
                // fields match the saved scenario before any click.
                initTextFieldForScenario(textField, properties.getValue(null, "service.caps.scenario"));
                addActionListenerToScenarioButtons(properties, scenario1, scenario2, textField);
            }
        }
    }


    private void addActionListenerToScenarioButtons(final ConfigurationProperties properties, final JRadioButton scenario1, final JRadioButton scenario2, final JTextField textField) {
        scenario1.addActionListener(new ScenarioActionListener(textField, properties));
        scenario2.addActionListener(new ScenarioActionListener(textField, properties));
    }


    private JTextField findTextFieldByPropertyKey(final Container dialogContainer, final String propKey) {
        return (JTextField) findComponentByName(dialogContainer, propKey);
    }


    private JRadioButton findScenarioRadioButton(final Container dialogContainer, final String scenarioType) {
        return (JRadioButton) findComponentByName(dialogContainer, scenarioType);
    }


    // A stored value that is neither scenario identifier leaves the field exactly as it was
    // created.
    private void initTextFieldForScenario(final JTextField textField, final String scenario) {
        if (scenario.equals(SCENARIO_2)) {
            initScenario2(textField);
        } else if (scenario.equals(SCENARIO_1)) {
            initScenario1(textField);
        }
    }


    // Scenario 1 enables its own fields and makes fields that belong only to scenario 2 read-only;
    // fields in neither set are untouched. The metadataurl key has no required='true', so
    // enableTextField paints it white, and the next lines then repaint it with COLOR_REQUIRED.
    private void initScenario1(final JTextField textField) {
        final String textFieldName = textField.getName();
        if (Scenario1Properties.isScenario1Property(textFieldName)) {
            enableTextField(textField);
            if (textField.getName().startsWith("metadataurl"))
                textField.setBackground(COLOR_REQUIRED);
        } else if (Scenario2Properties.isScenario2Property(textFieldName) && !Scenario1Properties.isScenario1Property(textFieldName)) {
            disableTextField(textField);
        }
    }


    // Mirrors initScenario1. Fields that belong only to scenario 1 become read-only and scenario 2
    // fields become editable, so a field listed for both scenarios stays editable.
    private void initScenario2(final JTextField textField) {
        final String textFieldName = textField.getName();
        if (Scenario1Properties.isScenario1Property(textFieldName) && !Scenario2Properties.isScenario2Property(textFieldName)) {
            disableTextField(textField);
        } else if (Scenario2Properties.isScenario2Property(textFieldName)) {
            enableTextField(textField);
        }
    }


    private void disableTextField(final JTextField textField) {
        // Setting the background to null removes the field's own colour, so it takes the
        // background of its parent. This drops the required highlight.
        textField.setBackground(null);
        textField.setEditable(false);
    }


    private void enableTextField(final JTextField textField) {
        textField.setEditable(true);
        // The component name holds the full key, so its attribute text tells whether the field is
        // mandatory.
        if (textField.getName().contains("required='true'")) {
            textField.setBackground(COLOR_REQUIRED);
        } else {
            textField.setBackground(Color.WHITE);
        }
    }


    
    // Each visible layer gets its own section. The section contains a per-language table for
    // title, abstract and keywords, plus, for any layer whose internal id is not
    // Integer.MAX_VALUE, single fields for metadataurl, identifier and, for INSPIRE-defined
    // layers, dataurl.
    private void addLayerProperties(final ConfigurationProperties properties, final InspireLayer layer, final Container container, final SwingFactory sw, 
            final LanguageModel langModel, final InspireDomainInformation domainInformation) {
    
        List<String> propertyKeys = createLayerPropertyKeys();

        // Builds the property prefix from the layer's INSPIRE name. A layer named "HY" gives
        // "layer.HY.", so each layer reads and writes its own keys.
        final String layerPropertyPrefix = MessageUtil.formatMessage("layer.{0}.", new Object[] { layer.getInspireName() });
        final ConfigurationProperties propDecorator = createPropertiesDecorator(properties, sw, layerPropertyPrefix);

        // Adds a default-value lookup adapter for this layer to the current defaults decorator;
        // one adapter is added for each layer rendered.
        getCurrentDefaultValuesPropertiesDecorator()
                .addMessageResourceLookupAdapter(new DefaultValueLayerMessageLookupAdapter(layer,layerPropertyPrefix));

        final LanguagePropertyTable langTable = sw.createLanguagePropertyTable(langModel, propertyKeys, propDecorator);
        
        final JPanel layerPropertyPanel = createAndInitLayerPropertyPanel(layer, sw, domainInformation, langTable);
        
        // Layers whose internal id is Integer.MAX_VALUE get only the language table.
        if (layer.getInternalId() != Integer.MAX_VALUE) {
            propertyKeys = reinitLayerPropertyKeysForLayerMetadata(layer);
            createAndAddPropertyInputPanel(sw, propertyKeys, propDecorator, layerPropertyPanel);
        }
        addPropertyPanelToContainer(container, sw, layerPropertyPanel);

    }


    private void createAndAddPropertyInputPanel(final SwingFactory sw, final List<String> propertyKeys, final ConfigurationProperties propDecorator, final JPanel layerPropertyPanel) {
        final JPanel propInput = sw.createPropertyInputField(propertyKeys, propDecorator);
        // The input panel is added beneath the language table in the layer's panel.
        layerPropertyPanel.add(propInput, sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, new Insets(2, 0, 0, 0)));

    }


    // Replaces the table keys with the single-value metadata keys. dataurl appears only for
    // INSPIRE-defined layers, so other layers get just metadataurl and identifier.
    private List<String> reinitLayerPropertyKeysForLayerMetadata(final InspireLayer layer) {
        List<String> propertyKeys;
        propertyKeys = new ArrayList<String>();
        propertyKeys.add("metadataurl{regex='https?://.*'}");
        if (layer.isDefinedByInspire()) {
            propertyKeys.add("dataurl{regex='https?://.*'}");
        }
        propertyKeys.add("identifier");
        return propertyKeys;
    }


    private JPanel createAndInitLayerPropertyPanel(final InspireLayer layer, final SwingFactory sw, final InspireDomainInformation domainInformation, final LanguagePropertyTable langTable) {
        final JPanel layerPropertyPanel = sw.createPanel(new GridBagLayout());
        // The border title uses the slash-separated path of internal names. INSPIRE-defined layers
        // also get their INSPIRE name in parentheses, for example "... (HY)".
        String legend = sw.msg("layer.properties", getHierarchycalLayerName(layer, domainInformation));
        if (layer.isDefinedByInspire()) {
            legend = legend + " (" + layer.getInspireName() + ")";
        }
        layerPropertyPanel.setBorder(sw.createTitledBorder(legend));
        layerPropertyPanel.add(langTable, sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.BOTH));
        return layerPropertyPanel;
    }
    
    
    private List<String> createLayerPropertyKeys() {
        List<String> propertyKeys = new ArrayList<String>();
        propertyKeys.add("title{required='true'}");
        propertyKeys.add("abstract");
        propertyKeys.add("keywords");
        return propertyKeys;
    }


    // The helper writes "/name" for each layer from the top ancestor down to this layer.
    // substring(1) then drops the leading slash. A child "B" whose parent "A" has parent id -1
    // yields "/A/B", returned as "A/B".
    private String getHierarchycalLayerName(final InspireLayer layer, final InspireDomainInformation domainInformation) {
        final StringBuffer name = new StringBuffer(); 
        getHierarchycalLayerName(layer,domainInformation,name);
        return name.substring(1);
    }

    

    private void getHierarchycalLayerName(final InspireLayer layer, final InspireDomainInformation domainInformation, final StringBuffer resultName) {
        // A parent id of -1 marks the top of the chain and ends the recursion. Otherwise the
        // parent is resolved by internal id and written first, which puts ancestors before
        // descendants.
        if (layer.getInternalParentId() != -1) {
            getHierarchycalLayerName(domainInformation.getInspireLayerByInternalId(layer.getInternalParentId()),domainInformation,resultName);
        }
        if (layer != null) {
            resultName.append("/");
        	resultName.append(layer.getInternalName());
        }
    }


  


}
