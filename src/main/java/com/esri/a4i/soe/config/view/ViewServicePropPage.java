/*
 * Builds the ArcGIS property page for the INSPIRE view service on map servers. The main container
 * gets a header, the common properties and two WMS checkboxes. An advanced dialog gets scenario
 * radio buttons, service metadata fields, GEMET themes and contact fields. Layer panels and the
 * legend explanation are built by a renderer that runs only on the first press of the advanced
 * button. The selected scenario enables or disables text fields, which are found by component
 * name, so the order of construction matters. Pressing Close or closing the window runs four
 * validators, while Cancel only hides the dialog.
 */
package com.esri.a4i.soe.config.view;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.config.common.AbstractSOEPropertyPage;
import com.esri.a4i.soe.config.common.ConfigurationProperties;
import com.esri.a4i.soe.config.common.DefaultValueLayerMessageLookupAdapter;
import com.esri.a4i.soe.config.common.DialogComponentsWrapper;
import com.esri.a4i.soe.config.common.GemetThemeInputField;
import com.esri.a4i.soe.config.common.GemetThemeModel;
import com.esri.a4i.soe.config.common.GemetThemeTextInputController;
import com.esri.a4i.soe.config.common.LanguageModel;
import com.esri.a4i.soe.config.common.LanguagePropertyTable;
import com.esri.a4i.soe.config.common.MetadataContactEmailValidator;
import com.esri.a4i.soe.config.common.MetadataContactOrganisationValidator;
import com.esri.a4i.soe.config.common.MetadataPublicationDateValidator;
import com.esri.a4i.soe.config.common.MetadataUrlValidator;
import com.esri.a4i.soe.config.common.ServicePropertiesOnCloseListener;
import com.esri.a4i.soe.config.common.ServicePropertiesValidator;
import com.esri.a4i.soe.config.common.SwingFactory;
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Property page for view service.
 */
@ArcGISExtension(categories = { "AGSExtension_Parameter_Page" })
public class ViewServicePropPage extends AbstractSOEPropertyPage {

	// Background for mandatory fields. enableTextField applies it when a field's name carries
	// required='true', and initScenario1 also applies it to metadataUrl fields.
	public static final Color COLOR_REQUIRED = new Color( 254, 244, 126 );

	private static final long serialVersionUID = -452684999400376870L;

	// Stored as the value of the "scenario" property and also set as the radio buttons' component
	// names, so findScenarioRadioButton can look them up.
	public static final String SCENARIO_1 = "scenario1";
	public static final String SCENARIO_2 = "scenario2";

	/**
	 * Creates property page
	 */
	public ViewServicePropPage() {
		super( "InspireView", "MapServer" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initConfigComponentsFromDomainModel( final ConfigurationProperties properties,
			final DomainLoadingResult domainInformationFuture,
			final Container container, final SwingFactory sw ) {
		addHeader( container, sw, true );
		// One-element array used as an out parameter: addCommonProperties stores the common panel
		// in it, so the WMS checkboxes can be appended to that panel afterwards.
		final JPanel[] commonPanelRef = new JPanel[ 1 ];
		final LanguageModel langModel = addCommonProperties( properties, container, sw, true, commonPanelRef );
        createAndAddViewServiceCheckBoxesForWMS(properties, sw, commonPanelRef);
        // Receives the dialog's content container from createAdvancedDialog; every later section
        // of the advanced dialog is added to it.
        final Container[] rootCont = new Container[1];
        final DialogComponentsWrapper componentsWrapper = createAdvancedDialog( sw, rootCont );
        // Attached right after the dialog is created, so every close path of the dialog goes
        // through the validators.
        addValidationListenerToDialog(sw, componentsWrapper);
        final Window dialog = componentsWrapper.getDialog();
        Container dialogContainer = rootCont[ 0 ];
        // The radio buttons must be in dialogContainer before
        // addScenarioListenerToScenarioRadioButtons looks them up by name.
        addScenarioRadioButtons( properties, dialogContainer, sw, langModel );
        List<String> languageAwarePropertyKeys = createLanguageAwarePropertyKeys();
        List<String> nonLanguageAwarePropertyKeys = createNonLanguageAwarePropertyKeys();
        // Runs before the fields are built, so an empty publication date is already replaced by
        // today's date when the dateOfPublication field reads its value.
        setDefaultPublicationDate( properties );
        addServiceProperties( properties, dialogContainer, sw, langModel, languageAwarePropertyKeys, nonLanguageAwarePropertyKeys );
        // Must follow addServiceProperties, because it finds the non-language-aware text fields by
        // name in dialogContainer, and those fields are created there.
        addScenarioListenerToScenarioRadioButtons( dialogContainer, nonLanguageAwarePropertyKeys, properties );
        addGemetThemeInputField( dialogContainer, sw, properties );
        List<String> contactProperties = createContactProperties();
        List<String> nonLanguageAwareContactPropertyKeys = createNonLanguageAwareContactPropertyKeys();
        addContactPropertiesToDialogContainer( properties, dialogContainer, sw, langModel, contactProperties, nonLanguageAwareContactPropertyKeys );


		// Holds the layer-dependent part of the dialog. It adds the legend explanation, then one
		// panel per layer that is not hidden, then passes the whole domain information to the
		// hidden supported-feature-types property.
		final DomainItemRenderer renderer = new DomainItemRenderer() {

			@Override
			public void render( final Container container, final SwingFactory sw, final InspireDomainInformation domainInformation ) {
				// Uses dialogContainer captured from the enclosing method, not the container
				// passed to render, so the explanation always lands in the dialog.
				addCustomLegendsExplanationToContainer(dialogContainer, sw, domainInformation, getCtx());
				for ( final InspireLayer layer : domainInformation.getInspireLayers() ) {
					if ( !layer.isHidden() ) {
						addLayerProperties( properties, layer, container, sw, langModel, domainInformation );
					}
				}


				// Gets the full domainInformation. The hidden check above only controls which
				// layers get panels.
				addAllInspireFeatureTypesToHiddenPropertySupportedFeatureTypes( properties, domainInformation );
			}
		};
        createAndAddAdvancedPropertiesButton(domainInformationFuture, container, sw, dialog, dialogContainer, renderer);
    }

    // Builds a read-only, word-wrapped text block from the message
    // "default.layer.legend.explanation". Its four arguments are the first non-root layer name,
    // the request language (both lowercased), the fixed name "inspire_common_default" and the
    // output directory. The font is shrunk to 90 percent and truncated to an int, so 12 pt becomes
    // 10 (10.8 truncated). The panel's background is reused so the block reads like a label.
    private void addCustomLegendsExplanationToContainer(Container dialogContainer, SwingFactory sw, InspireDomainInformation domainInformation, final SOEProcessContext ctx) {

        JPanel customLegendExplanationPanel = sw.createPanel(new GridBagLayout());
        dialogContainer.add(customLegendExplanationPanel, sw.gbConstrain(0, 1,
			                                                                1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			                                                                new Insets( 5, 5, 5, 5 )));

        String viewserviceOutputDirectory = getViewserviceOutputDirectory(ctx);
        // When there is no non-root layer, this is the empty string, and lowercasing keeps it
        // empty.
        String firstInspireLayer = getFirstInspireLayer(domainInformation).toLowerCase();
        String currentRequestLanguage = domainInformation.getCurrentRequestLanguage().toLowerCase();


        JTextArea textArea = new JTextArea(sw.msg( "default.layer.legend.explanation", firstInspireLayer, currentRequestLanguage, "inspire_common_default", viewserviceOutputDirectory ));

        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // A small column count keeps the preferred width low, so the text wraps within the width
        // the layout gives it instead of widening the dialog.
        textArea.setColumns(6);
        textArea.setFont(new Font(textArea.getFont().getName(), textArea.getFont().getStyle(), (int)(textArea.getFont().getSize() * 0.9) ));
        textArea.setBackground(customLegendExplanationPanel.getBackground());

        customLegendExplanationPanel.add(textArea, sw.gbConstrain( 0, 1, 1.0, 1.0, GridBagConstraints.BOTH ));

    }

    private String getViewserviceOutputDirectory(final SOEProcessContext ctx) {
        // Joins with a backslash, e.g. outputDir "C:\out" gives
        // "C:\out\<defaultName>_<serverType>". A null attribute is concatenated as the text
        // "null".
        return ctx.getAttribute("outputDir") + "\\" + getQualifiedDefaultName() + "_" + getServerType();
    }

    // Returns the INSPIRE name of the first non-root layer in iteration order, or "" when every
    // layer is a root layer or the list is empty.
    private String getFirstInspireLayer(InspireDomainInformation domainInformation) {
        for (InspireLayer inspireLayer : domainInformation.getInspireLayers()) {
            if (!inspireLayer.isRootLayer()) {
               return inspireLayer.getInspireName();
            }
        }
        return "";
    }

    private void addValidationListenerToDialog(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
        // DO_NOTHING_ON_CLOSE stops the window's own close button from hiding the dialog. The same
        // listener then handles both window events and the Close button, so the validators decide
        // whether the dialog closes.
        componentsWrapper.getDialog().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        ServicePropertiesOnCloseListener onCloseListener = createOnCloseListener(sw, componentsWrapper);
        componentsWrapper.getDialog().addWindowListener(onCloseListener);
        componentsWrapper.getCloseButton().addActionListener( onCloseListener);
        // Cancel hides the dialog directly and runs no validation.
        componentsWrapper.getCancelButton().addActionListener(new ActionListener() {
            public void actionPerformed( final ActionEvent e ) {
                componentsWrapper.getDialog().setVisible( false );
            }
        });
    }

    private ServicePropertiesOnCloseListener createOnCloseListener(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
        List<ServicePropertiesValidator> validators = createOnClosePropertyValidators(sw, componentsWrapper);
        return new ServicePropertiesOnCloseListener(componentsWrapper, validators);
    }


    // Validators are listed in this order: publication date, contact organisation, contact email,
    // metadata URL. The listener gets the list in that order.
    private List<ServicePropertiesValidator> createOnClosePropertyValidators(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
        List<ServicePropertiesValidator> validators = new LinkedList<ServicePropertiesValidator>();
        validators.add(new MetadataPublicationDateValidator( sw, componentsWrapper));
        validators.add(new MetadataContactOrganisationValidator( sw, componentsWrapper));
        validators.add(new MetadataContactEmailValidator( sw, componentsWrapper));
        validators.add(new MetadataUrlValidator( sw, componentsWrapper));
        return validators;
    }

    private void createAndAddViewServiceCheckBoxesForWMS(ConfigurationProperties properties, SwingFactory sw, JPanel[] commonPanelRef) {
        JCheckBox wmsUsesLayersBox = createCheckBox( properties, sw, "propage.wms.uses.layernames", "wmsUsesLayernames");
        JCheckBox usesTileCacheBox = createCheckBox( properties, sw, "propage.wms.uses.tilecache", "usesTilesCache");
        addCheckBoxToCommonPanel(sw, commonPanelRef, wmsUsesLayersBox);
        addCheckBoxToCommonPanel(sw, commonPanelRef, usesTileCacheBox);
    }

    // Places the advanced button in the main container. Its listener keeps its own m_first flag,
    // so the first press both shows the dialog and renders the domain items, and later presses
    // only show it.
    private void createAndAddAdvancedPropertiesButton(DomainLoadingResult domainInformationFuture, final Container container, final SwingFactory sw, final Window dialog, final Container dialogContainer, final DomainItemRenderer renderer) {
        final JPanel advancedBtnPanel = sw.createPanel( new GridBagLayout() );
        JButton editBtn = sw.createButton( sw.msg( "propage.edit.advanced.btn" ) );
        addNonDisablingComponents(editBtn);
        editBtn.addActionListener(new ActionListener() {

            private boolean m_first = true;

            public void actionPerformed( final ActionEvent e ) {
                dialog.setVisible( true );
                if ( m_first) {
                    // Rendering again would add a second legend explanation and duplicate layer
                    // panels to the dialog, so the flag is cleared right after the first run.
                    renderFutureDomainItems(dialogContainer, sw, domainInformationFuture, renderer);
                    m_first = false;
                }
            }

        } );
        advancedBtnPanel.add( editBtn, sw.gbConstrain( 0, 1, 1.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST ) );
        container.add( advancedBtnPanel, sw.gbConstrain( 0, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                                                         new Insets( 0, 5, 0, 0 ) ) );
    }

    // Contact keys, passed as contactProperties together with a separate non-language-aware list.
    // Each entry is a property name optionally followed by a {…} block: required='true' marks a
    // field as mandatory, and regex gives its pattern. The email pattern needs letters, digits or
    // listed symbols in dot-separated parts, then @, then dot-separated labels of letters, digits
    // or hyphens.
    private List<String> createContactProperties() {
        List<String> languageAwarePropertyKeys = new ArrayList<String>();
        languageAwarePropertyKeys.add( "primaryContactPersonName{required='true'}");
        languageAwarePropertyKeys.add( "primaryContactPersonOrganization{required='true'}");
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

    // Shown per language in the language table. Title, abstract, access constraints and fees are
    // required, and keywords are optional.
    private List<String> createLanguageAwarePropertyKeys() {
        List<String> languageAwarePropertyKeys = new ArrayList<String>();
        languageAwarePropertyKeys.add( "title{required='true'}");
        languageAwarePropertyKeys.add( "abstract{required='true'}");
        languageAwarePropertyKeys.add( "keywords");
        languageAwarePropertyKeys.add( "accessConstraints{required='true'}");
        languageAwarePropertyKeys.add( "fees{required='true'}");
        return languageAwarePropertyKeys;
    }

    private List<String> createNonLanguageAwarePropertyKeys() {
        List<String> nonLangAwarepropertyKeys = new ArrayList<String>();
        nonLangAwarepropertyKeys.add("onlineResource{regex='https?://.*'}");
        nonLangAwarepropertyKeys.add("externalGetFeatureInfoService{regex='https?://.*'}");
        nonLangAwarepropertyKeys.add("authorityName{regex='^[\\S]*$'}");
        nonLangAwarepropertyKeys.add("authorityUrl{regex='https?://.*'}");
        nonLangAwarepropertyKeys.add("metadataUrl{regex='https?://.*'}");
        nonLangAwarepropertyKeys.add("metadataDate{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d',required='true'}");
        nonLangAwarepropertyKeys.add("metadataContactOrganisation{required='true'}");
        nonLangAwarepropertyKeys.add("metadataContactEmail{required='true',regex='^[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+(\\.[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$'}");
        nonLangAwarepropertyKeys.add("dateOfCreation{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        nonLangAwarepropertyKeys.add("dateOfLastRevision{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        nonLangAwarepropertyKeys.add("dateOfPublication{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d',required='true'}");
        nonLangAwarepropertyKeys.add("temporalExtentIndividual{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        nonLangAwarepropertyKeys.add("temporalExtentBegin{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        nonLangAwarepropertyKeys.add("temporalExtentEnd{regex='\\d\\d\\d\\d-\\d\\d-\\d\\d'}");
        return nonLangAwarepropertyKeys;
    }

    // Builds one panel for the service section: a language table for the language-aware keys,
    // followed by an input block with a conformity switch for the other keys. That block is added
    // only when isSetNonLangAwarePropertyKeys accepts the list. The panel then goes into the
    // container.
    @Override
    protected void addServiceProperties(final ConfigurationProperties properties, final Container container, final SwingFactory sw,final LanguageModel langModel, List<String> langAwarePropertyKeys, List<String> nonLangAwarePropertyKeys) {
        ConfigurationProperties propDecorator = createPropertiesDecoratorForService(properties, sw);
        JPanel propertyPanel = createPropertyPanelWithLanguageTable(sw, langModel, langAwarePropertyKeys, propDecorator);
        if (isSetNonLangAwarePropertyKeys(nonLangAwarePropertyKeys)) {
            final JPanel propInput = sw.createPropertyInputFieldWithConformitySwitch( nonLangAwarePropertyKeys, propDecorator );
            addPropertyFieldsToPropertyPanel(sw, propertyPanel, propInput);
        }
        addPropertyPanelToContainer(container, sw, propertyPanel);
    }

    // Writes today's date in yyyy-MM-dd form into service.dateOfPublication when the stored value
    // is the empty string. A non-empty stored value is left unchanged.
    private void setDefaultPublicationDate(ConfigurationProperties properties) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateOfPublication = properties.getValue(null, "service.dateOfPublication");
        if (dateOfPublication.equals("") || dateOfPublication.length() == 0) {
            properties.setValue( null, "service.dateOfPublication", sdf.format(new Date()));
        }
    }

    // Creates two radio buttons bound to the "scenario" property, grouped so that selecting one
    // deselects the other, inside a titled panel that is appended to the dialog.
    private void addScenarioRadioButtons(ConfigurationProperties properties, Container dialogContainer, SwingFactory sw, LanguageModel langModel) {
        JPanel propertyPanel = sw.createPanel( new GridBagLayout() );
        propertyPanel.setBorder( sw.createTitledBorder( sw.msg( "service.scenario" ) ) );
        final JRadioButton scenario1 = createScenario1Button(properties, sw);
        final JRadioButton scenario2 = createScenario2Button(properties, sw);
        addScenarioButtonsToButtonGroup(scenario1, scenario2);
        addScenarioButtonsToPropertyPanel(sw, propertyPanel, scenario1, scenario2);
        addPropertyPanelToContainer(dialogContainer, sw, propertyPanel);
    }

    private void addScenarioButtonsToPropertyPanel(SwingFactory sw, JPanel propertyPanel, JRadioButton scenario1, JRadioButton scenario2) {
        propertyPanel.add( scenario1, sw.gbConstrain( 0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST ) );
        propertyPanel.add( scenario2, sw.gbConstrain( 0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST ) );
    }

    // The group is not kept in a field. Each button's model refers to it, so grouping still holds
    // after this method returns.
    private void addScenarioButtonsToButtonGroup(JRadioButton scenario1, JRadioButton scenario2) {
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add( scenario1 );
        buttonGroup.add( scenario2 );
    }

    private JRadioButton createScenario2Button(ConfigurationProperties properties, SwingFactory sw) {
        final JRadioButton scenario2 = sw.createScenarioRadioButton( SCENARIO_2, sw.msg( "service.caps.scenario2" ), "scenario", properties );
        // The component name lets findScenarioRadioButton locate this button later by searching
        // the dialog.
        scenario2.setName( SCENARIO_2 );
        return scenario2;
    }

    private JRadioButton createScenario1Button(ConfigurationProperties properties, SwingFactory sw) {
        final JRadioButton scenario1 = sw.createScenarioRadioButton( SCENARIO_1, sw.msg( "service.caps.scenario1" ), "scenario", properties );
        scenario1.setName( SCENARIO_1 );
        return scenario1;
    }

    // Reads the stored theme keys from "gemet.themes" and turns them into the list for the theme
    // model. The input field gets the same properties object, and its component is placed in a
    // titled panel in the dialog.
    private void addGemetThemeInputField(Container dialogContainer, SwingFactory sw, ConfigurationProperties properties) {
        JPanel propertyPanel = sw.createPanel( new GridBagLayout() );
        propertyPanel.setBorder( sw.createTitledBorder( sw.msg( "gemet.themes" ) ) );
        final String gemetThemeKeys = properties.getValue( null, "gemet.themes" );
        final GemetThemeModel themeModel = new GemetThemeModel( GemetThemeTextInputController.toGemetThemesListFromKeys( gemetThemeKeys ) );
        final GemetThemeInputField themeInputField = new GemetThemeInputField( sw, themeModel, properties );
        propertyPanel.add( themeInputField.getThemeInput(), sw.gbConstrain( 0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST ) );
        addPropertyPanelToContainer(dialogContainer, sw, propertyPanel);
    }

    // For every non-language-aware key, finds the text field of that name and sets its initial
    // state from the stored scenario. It then gives the field its own pair of listeners, so each
    // radio button gets one ScenarioActionListener per field. Keys with no matching field are
    // skipped.
    private void addScenarioListenerToScenarioRadioButtons(Container dialogContainer, List<String> nonLangAwarepropertyKeys, ConfigurationProperties properties) {
        JTextField textField;
        JRadioButton scenario1 = findScenarioRadioButton(dialogContainer, SCENARIO_1);
        JRadioButton scenario2 = findScenarioRadioButton(dialogContainer, SCENARIO_2);
        for (String propKey : nonLangAwarepropertyKeys) {
            textField = findTextFieldByPropertyKey(dialogContainer, propKey); // NB: The textfield is retrieved by its name, which is equal to the Property Key
            if (textField != null) {
                initTextFieldForScenario(textField, properties.getValue( null, "scenario" ));
                addActionListenerToScenarioButtons(properties, scenario1, scenario2, textField);
            }
        }
    }

    private void addActionListenerToScenarioButtons(ConfigurationProperties properties, JRadioButton scenario1, JRadioButton scenario2, JTextField textField) {
        scenario1.addActionListener( new ScenarioActionListener( textField, properties ));
        scenario2.addActionListener( new ScenarioActionListener( textField, properties ) );
    }

    private JTextField findTextFieldByPropertyKey(Container dialogContainer, String propKey) {
        return (JTextField)findComponentByName(dialogContainer, propKey);
    }

    private JRadioButton findScenarioRadioButton(Container dialogContainer, String scenarioType) {
        return (JRadioButton)findComponentByName(dialogContainer, scenarioType);
    }

    // Any stored scenario value other than the two constants leaves the field as it was built.
    private void initTextFieldForScenario(JTextField textField, String scenario) {
        if (scenario.equals( SCENARIO_2 )) {
            initScenario2(textField);
        } else if (scenario.equals( SCENARIO_1 )){
            initScenario1(textField);
        }
    }

    // Enables fields listed in Scenario1Properties and disables fields listed only in
    // Scenario2Properties. Fields in neither list are left alone. metadataUrl fields get the
    // required colour after enabling even though their key has no required flag, which overrides
    // the white that enableTextField set.
    private void initScenario1(JTextField textField) {
        String textFieldName = textField.getName();
        if (Scenario1Properties.isScenario1Property(textFieldName)) {
            enableTextField(textField);
            if (textField.getName().startsWith( "metadataUrl" )) {
                textField.setBackground( COLOR_REQUIRED );
            }
        } else if (Scenario2Properties.isScenario2Property( textFieldName ) && !Scenario1Properties.isScenario1Property( textFieldName )) {
            disableTextField(textField);
        }
    }

    // Mirror of initScenario1: disables fields that belong only to scenario 1 and enables fields
    // that belong to scenario 2.
    private void initScenario2(JTextField textField) {
        // disable/enable text field according scenario
        String textFieldName = textField.getName();
        if (Scenario1Properties.isScenario1Property(textFieldName) && !Scenario2Properties.isScenario2Property( textFieldName )) {
            disableTextField(textField);
        } else if (Scenario2Properties.isScenario2Property(textFieldName)) {
            enableTextField(textField);
        }
    }

    private void disableTextField(JTextField textField) {
        // A null background lets the look and feel's default colour show, which marks the field as
        // inactive.
        textField.setBackground( null );
        textField.setEditable( false );
    }

    private void enableTextField(JTextField textField) {
        textField.setEditable( true );
        // Works because the field's name is the full key including its {…} block, so the required
        // flag can be read from the name.
        if (textField.getName().contains( "required='true'")) {
            textField.setBackground( COLOR_REQUIRED );
        } else {
            textField.setBackground( Color.WHITE );
        }
    }

    // Adds one titled panel per layer to the dialog. Its properties are read and written under the
    // prefix "layer.<inspireName>." (e.g. "layer.roads."), and a default-value lookup adapter is
    // registered for the layer, one more each time a layer is rendered. Root layers get only the
    // title/abstract/keywords table. Other layers also get a block for metadataUrl, identifier
    // and, when INSPIRE-defined, dataUrl.
    private void addLayerProperties( final ConfigurationProperties properties, final InspireLayer layer,
                                     final Container container,
                                     final SwingFactory sw, final LanguageModel langModel,
                                     final InspireDomainInformation domainInformation ) {
        List<String> propertyKeys = createLayerPropertyKeys();
        // The layer's INSPIRE name is substituted for {0}, so the prefix ends with a dot and keys
        // attach directly, e.g. "layer.roads.title".
        final String layerPropertyPrefix = MessageUtil.formatMessage( "layer.{0}.", new Object[]{ layer.getInspireName() } );
        final ConfigurationProperties propDecorator = createPropertiesDecorator( properties, sw, layerPropertyPrefix );
        getCurrentDefaultValuesPropertiesDecorator().
                addMessageResourceLookupAdapter(new DefaultValueLayerMessageLookupAdapter( layer, layerPropertyPrefix ));
        LanguagePropertyTable langTable = sw.createLanguagePropertyTable(langModel, propertyKeys, propDecorator);
        final JPanel layerPropertyPanel = createAndInitLayerPropertyPanel(layer, sw, domainInformation, langTable);
        if ( !layer.isRootLayer() ) {
            // The table was already built from the original keys, so replacing the list here only
            // changes what the input block below shows.
            propertyKeys = reinitLayerPropertyKeysForLayerMetadata(layer);
            createAndAddPropertyInputPanel(sw, propertyKeys, propDecorator, layerPropertyPanel);
        }
        addPropertyPanelToContainer( container, sw, layerPropertyPanel );
    }

    private void createAndAddPropertyInputPanel(SwingFactory sw, List<String> propertyKeys, ConfigurationProperties propDecorator, JPanel layerPropertyPanel) {
        final JPanel propInput = sw.createPropertyInputField( propertyKeys, propDecorator );
        layerPropertyPanel.add( propInput, sw.gbConstrain( 0, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                new Insets( 2, 0, 0, 0 ) ) );
    }

    private List<String> reinitLayerPropertyKeysForLayerMetadata(InspireLayer layer) {
        List<String> propertyKeys;
        propertyKeys = new ArrayList<String>();
        propertyKeys.add( "metadataUrl{regex='https?://.*'}");
        // Only layers defined by INSPIRE get a data URL field.
        if (layer.isDefinedByInspire())
            propertyKeys.add( "dataUrl{regex='https?://.*'}");
        propertyKeys.add( "identifier");
        return propertyKeys;
    }

    private JPanel createAndInitLayerPropertyPanel(InspireLayer layer, SwingFactory sw, InspireDomainInformation domainInformation, LanguagePropertyTable langTable) {
        final JPanel layerPropertyPanel = sw.createPanel( new GridBagLayout() );
        // The title uses the layer's hierarchical name, and INSPIRE-defined layers also show their
        // INSPIRE name in parentheses.
        String legend = sw.msg( "layer.properties", layer.getHierarchycalLayerName( domainInformation ) );
        if ( layer.isDefinedByInspire() ) {
            legend += " (" + layer.getInspireName() + ")";
        }
        layerPropertyPanel.setBorder( sw.createTitledBorder( legend ) );
        layerPropertyPanel.add( langTable, sw.gbConstrain( 0, 1, 1.0, 1.0, GridBagConstraints.BOTH ) );
        return layerPropertyPanel;
    }

    // Layer-level language keys. Only the title is required, whereas at service level the abstract
    // is required as well.
    private List<String> createLayerPropertyKeys() {
        List<String> propertyKeys = new ArrayList<String>();
        propertyKeys.add( "title{required='true'}");
        propertyKeys.add( "abstract");
        propertyKeys.add( "keywords");
        return propertyKeys;
    }
}
