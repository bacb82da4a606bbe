/*
 * Lets a user pick a local Atom feed XML file for a predefined dataset download service and, on
 * apply, processes it into the service's output folder. Setup in
 * initConfigComponentsFromDomainModel stores the configuration properties, creates one
 * AtomProcessingContext and builds the load panel, an advanced-properties dialog and the button
 * that opens it. registerAtom fills that shared context with the chosen file's path, name and
 * directory. apply then completes the context with output folders and URLs, runs AtomProcessor and
 * writes the result keys back into the configuration before delegating to the superclass. Without
 * a chosen file, apply only stores a changed online resource URL and resets the Atom keys.
 */
package com.esri.a4i.soe.config.atom;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.a4i.soe.config.common.AbstractSOEPropertyPage;
import com.esri.a4i.soe.config.common.ConfigurationProperties;
import com.esri.a4i.soe.config.common.DialogComponentsWrapper;
import com.esri.a4i.soe.config.common.ServicePropertiesOnCloseListener;
import com.esri.a4i.soe.config.common.ServicePropertiesValidator;
import com.esri.a4i.soe.config.common.SwingFactory;
import com.esri.a4i.soe.config.common.ValidationException;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.extn.ArcGISExtension;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The annotation registers this class in the extension category used for service parameter pages.
 */
@ArcGISExtension(categories = {
    "AGSExtension_Parameter_Page"
})
public class PredefinedDatasetDownloadServicePropPage extends AbstractSOEPropertyPage {

    private static final long serialVersionUID = 1L;

    // Ending enforced on the selected file and used for the chooser filter, which takes it without
    // the leading dot, so the filter extension is "xml".
    private static final String ATOM_FILE_ENDING = ".xml";
    private static final FileFilter DEFAULT_ATOM_FILTER = new FileNameExtensionFilter("*" + ATOM_FILE_ENDING, ATOM_FILE_ENDING.substring(1));
    // These three fields are set in initConfigComponentsFromDomainModel; apply and registerAtom
    // dereference configurationProperties and atomProcessingContext, so setup must run before
    // either.
    private ConfigurationProperties configurationProperties = null;
    private AtomProcessingContext atomProcessingContext = null;
    // Cached online resource URL, read at setup and replaced in apply when the service-level value
    // differs; it feeds both the Atom base URL and the service URL.
    private String onlineResourceUrl = null;
    // Shows the path chosen in registerAtom; created in buildLoadUI.
    JTextField inputFile = null;

    public PredefinedDatasetDownloadServicePropPage() {
        super("InspirePredefinedDatasetDownload", "MapServer");
    }

    // Order matters: the context and URL are set before buildLoadUI, which reads
    // configurationProperties; the dialog gets its listeners before the service property fields
    // are added into its root container, and the button that shows it is added last.
    @Override
    public void initConfigComponentsFromDomainModel(ConfigurationProperties properties, DomainLoadingResult domainInformationFuture, Container container, SwingFactory sw) {

        addHeader(container, sw, false);

        // Single-element array so buildLoadUI can hand back the panel it creates.
        JPanel[] commonPanelRef = new JPanel[1];

        configurationProperties = properties;
        atomProcessingContext = new AtomProcessingContext();
        onlineResourceUrl = properties.getValue(null, "onlineResource");
        buildLoadUI(container, sw, commonPanelRef);

        // createAdvancedDialog fills element 0 with the dialog's content container, which then
        // receives the service property fields.
        Container[] rootCont = new Container[1];

        final DialogComponentsWrapper componentsWrapper = createAdvancedDialog(sw, rootCont);
        addValidationListenerToDialog(sw, componentsWrapper);

        final Window dialog = componentsWrapper.getDialog();
        final Container dialogContainer = rootCont[0];

        List<String> nonLanguageAwarePropertyKeys = createNonLanguageAwarePropertyKeys();
        addServiceProperties(properties, dialogContainer, sw, nonLanguageAwarePropertyKeys);
        createAndAddAdvancedPropertiesButton(domainInformationFuture, container, sw, dialog, dialogContainer);
    }

    private void createAndAddAdvancedPropertiesButton(DomainLoadingResult domainInformationFuture, Container container, SwingFactory sw, final Window dialog, Container dialogContainer) {
        // Create the Advanced Properties button
        JPanel advancedBtnPanel = sw.createPanel(new GridBagLayout());
        JButton editBtn = sw.createButton(sw.msg("propage.edit.advanced.btn"));
        addNonDisablingComponents(editBtn);

        editBtn.addActionListener(new ActionListener() {
            // Called when the Edit button is pressed
            public void actionPerformed(ActionEvent e) {
                // Only shows the dialog built once at setup, so repeated clicks reuse the same
                // fields and listeners.
                dialog.setVisible(true);
            }
        });

        // Horizontal weight 1.0 with no fill keeps the button at its preferred size in the
        // top-left of its panel.
        advancedBtnPanel.add(editBtn, sw.gbConstrain(1, 1, 1.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST));

        container.add(advancedBtnPanel, sw.gbConstrain(1, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                new Insets(0, 1, 0, 0)));
    }

    private void addValidationListenerToDialog(SwingFactory sw, final DialogComponentsWrapper componentsWrapper) {
        // To validate properties we register a listener on the dialog and its close button
        componentsWrapper.getDialog().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // With DO_NOTHING_ON_CLOSE the frame's close box no longer hides the dialog by itself; the
        // same listener handles both window events and Close-button clicks.
        final ServicePropertiesOnCloseListener onCloseListener = createOnCloseListener(sw, componentsWrapper);
        componentsWrapper.getDialog().addWindowListener(onCloseListener);
        componentsWrapper.getCloseButton().addActionListener(onCloseListener);
        // Cancel hides the dialog without passing through the close listener.
        componentsWrapper.getCancelButton().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                componentsWrapper.getDialog().setVisible(false);
            }
        });
    }

    private ServicePropertiesOnCloseListener createOnCloseListener(SwingFactory sw, final DialogComponentsWrapper componentsWrapper) {
        List<ServicePropertiesValidator> validators = createOnClosePropertyValidators(sw, componentsWrapper);
        return new ServicePropertiesOnCloseListener(componentsWrapper, validators);
    }

    // The list is empty, so the close listener gets no property checks from this page.
    private List<ServicePropertiesValidator> createOnClosePropertyValidators(SwingFactory sw, final DialogComponentsWrapper componentsWrapper) {
        return new LinkedList<ServicePropertiesValidator>();
    }

    // Builds a titled panel with a required-field hint and, when isSetNonLangAwarePropertyKeys
    // accepts the key list, one input group for those keys, editing a decorator over the given
    // properties.
    protected void addServiceProperties(ConfigurationProperties properties, Container container, SwingFactory sw, List<String> nonLangAwarePropertyKeys) {
        ConfigurationProperties propDecorator = createPropertiesDecoratorForService(properties, sw);
        JPanel propertyPanel = sw.createPanel(new GridBagLayout());
        propertyPanel.setBorder(sw.createTitledBorder(sw.msg("service.properties")));
        JLabel markedRequiredLabel = sw.createLabelWithValue(sw.msg("service.required"));
        propertyPanel.add(markedRequiredLabel, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH));

        if (isSetNonLangAwarePropertyKeys(nonLangAwarePropertyKeys)) {
            JPanel propInput = sw.createPropertyInputField(nonLangAwarePropertyKeys, propDecorator);
            addPropertyFieldsToPropertyPanel(sw, propertyPanel, propInput);
        }

        container.add(propertyPanel, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
    }

    // Joins the context's "outputDir" attribute, the service name and the server type, e.g.
    // "/out", "Roads" and "MapServer" give "/out/Roads_MapServer"; a null attribute is
    // concatenated as "null".
    private String getInspireServiceAtomOutputDirectory(final SOEProcessContext ctx) {
        return ctx.getAttribute("outputDir") + "/" + getFolderPath() + "_" + getServerType();
    }

    private String getFolderPath() {
        return getServiceName();
    }

    // Same folder naming under the "virtualOutputDir" attribute; only used to build the published
    // base URL.
    private String getInspireServiceVirtualAtomOutputDirectory(final SOEProcessContext ctx) {
        return ctx.getAttribute("virtualOutputDir") + "/" + getFolderPath() + "_" + getServerType();
    }

    private String getInspireServiceVirtualAtomOutputBaseUrl(final SOEProcessContext ctx) {
        final String folderPath = getInspireServiceVirtualAtomOutputDirectory(ctx);

        // When onlineResourceUrl contains "/rest/", the base is everything before it, so a
        // service path "/arcgis/rest/services/..." keeps only up to "/arcgis", and the virtual
        // folder is appended to that. Otherwise the whole URL (or nothing, if unset) is the base.
        if (onlineResourceUrl == null) {
            return folderPath;
        }
        final int idx = onlineResourceUrl.indexOf("/rest/");
        final String baseUrl = idx < 0 ? onlineResourceUrl : onlineResourceUrl.substring(0, idx);
        return baseUrl + folderPath;
    }

    // Builds the common-properties panel: a status row for a previously processed file and a row
    // with the path field and load button.
    private void buildLoadUI(Container container, SwingFactory sw, JPanel[] commonPanelRef) {
        JPanel commonPanel = sw.createPanel(new GridBagLayout());
        commonPanelRef[0] = commonPanel;
        commonPanel.setBorder(sw.createTitledBorder(sw.msg("common.properties")));
        container.add(commonPanel, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));

        JPanel inputPanel = sw.createPanel(new GridBagLayout());
        // A non-empty "isProcessed" value means a file was loaded before, so the status label
        // changes and the stored "topLevelAtom" path is shown read-only when it is non-empty.
        String isProcessed = ValueUtil.chkStr(configurationProperties.getValue(null, "isProcessed"));
        JLabel fileStatus = null;
        final JTextField fileText = sw.createTextField("");
        fileText.setEditable(false);
        if (isProcessed.length() > 0) {

            String filePath = ValueUtil.chkStr(configurationProperties.getValue(null, "topLevelAtom"));
            fileStatus = sw.createLabel("common.originalAtomFile.label", "");
            if (filePath.length() > 0) {
                fileText.setText(filePath);
            }
        } else {
            fileStatus = sw.createLabel("common.atomFileNotLoaded.label", "");
        }

        JLabel atomUrlLabel = sw.createLabel("common.atomUrl.label", "");
        inputFile = sw.createTextField("");

        // Clicking the 22x22 icon button opens the file chooser through registerAtom.
        JButton loadbtn = new JButton(new javax.swing.ImageIcon(getClass().getResource("/images/btn_load.png")));
        loadbtn.setPreferredSize(new Dimension(22, 22));
        loadbtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                registerAtom();
            }
        });

        addComponent(inputPanel, fileStatus, 0, 0, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        // Row 0 holds the status label, with the stored path beside it only when one is set; row 1
        // holds label, path field and load button.
        if (fileText != null && fileText.getText().length() > 0) {
            addComponent(inputPanel, fileText, 1, 0, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        }

        addComponent(inputPanel, atomUrlLabel, 0, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        addComponent(inputPanel, inputFile, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        addComponent(inputPanel, loadbtn, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
        commonPanel.add(inputPanel, sw.gbConstrain(1, 1, 0.0, 5.0, GridBagConstraints.NONE,
                GridBagConstraints.NORTH, new Insets(0, 20, 0, 0)));

        sw.addLabel(commonPanel, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL), null);
    }

    // Every cell gets weights 1.0 on both axes and zero insets, so extra space is shared evenly
    // among cells.
    private void addComponent(Container container, Component component, int gridx, int gridy,
            int gridwidth, int gridheight, int anchor, int fill) {
        Insets insets = new Insets(0, 0, 0, 0);
        GridBagConstraints gbc = new GridBagConstraints(gridx, gridy, gridwidth, gridheight, 1.0, 1.0,
                anchor, fill, insets, 0, 0);
        container.add(component, gbc);
    }

    // Two paths: with a file chosen via registerAtom, the file is processed and the results
    // stored; without one, only a changed online resource is saved.
    @Override
    public void apply(HashMap parentServerProperties, HashMap extensionProperties) throws IOException, AutomationException {
        // Both keys are read before any update, so the comparison sees the stored value against
        // the service-level one.
        String serviceOnlineResource = configurationProperties.getValue(null, "service.onlineResource");
        String onlineResource = configurationProperties.getValue(null, "onlineResource");

        final String atomServiceOutputDirectory = getInspireServiceAtomOutputDirectory(getCtx());

        // A path exists only if registerAtom ran after this page's setup, since setup creates a
        // fresh context.
        String atomInputFilePath = this.atomProcessingContext.getAtomInputFilePath();
        if (atomInputFilePath != null && atomInputFilePath.trim().length() > 0) {
            final FileAtomSource fileAtomSource = new FileAtomSource();
            final AtomProcessingContext atomProcessingContext = this.atomProcessingContext;
            atomProcessingContext.setSoeCtx(getCtx());
            atomProcessingContext.setLogger(getLogger());
            atomProcessingContext.setAtomOutputDirectory(atomServiceOutputDirectory);
            atomProcessingContext.setAtomSource(fileAtomSource);
            
            // The base URL and the service URL set below are both derived after the update.
            if(null != onlineResource && null != serviceOnlineResource){
                if(!onlineResource.equals(serviceOnlineResource)){
                    configurationProperties.setValue(null, "onlineResource", serviceOnlineResource);
                    this.onlineResourceUrl = serviceOnlineResource;
                }
            } 
            atomProcessingContext.setServiceAtomBaseUrl(getInspireServiceVirtualAtomOutputBaseUrl(getCtx()));
            atomProcessingContext.setServiceUrl(this.onlineResourceUrl);
            atomProcessingContext.setMessageResources(getMessageResources());

            try {
                // If process throws ValidationException, the message is shown and rethrown as
                // AutomationException, so no result keys are written and super.apply is skipped.
                AtomProcessor atomProcessor = new AtomProcessor(atomProcessingContext);

                atomProcessor.process();
                // Stored only on success: a timestamp, the context's JSON, and the input path that
                // buildLoadUI later shows.
                configurationProperties.setValue(null, "isProcessed", String.valueOf(System.currentTimeMillis()));
                configurationProperties.setValue(null, "atomJson", atomProcessingContext.getAtomJson().toString());
                configurationProperties.setValue(null, "topLevelAtom", atomProcessingContext.getAtomInputFilePath());
                super.apply(parentServerProperties, extensionProperties);
            } catch (ValidationException ve) {
                displayError(ve, ve.getMessage());
                throw new AutomationException(ve);
            }

        } else {            
            // Without a file, nothing happens, not even super.apply, unless both URLs exist and
            // differ.
            if(null != onlineResource && null != serviceOnlineResource){
                if(!onlineResource.equals(serviceOnlineResource)){                    
                    configurationProperties.setValue(null, "onlineResource", serviceOnlineResource);
                    configurationProperties.setValue(null, "onlineResourcePost", serviceOnlineResource);
                    configurationProperties.setValue(null, "service.onlineResourcePost", serviceOnlineResource);
                    configurationProperties.setValue(null, "isProcessed", String.valueOf(System.currentTimeMillis()));                    
                    // isProcessed still gets a timestamp, so the next setup shows the
                    // original-file label but no path, because topLevelAtom is empty.
                    configurationProperties.setValue(null, "atomJson", "{atomJson: []}");
                    configurationProperties.setValue(null, "topLevelAtom", "");
                    super.apply(parentServerProperties, extensionProperties);
                }
            }
        }

    }

    // Shows errorMsg in a modal error dialog queued with invokeLater so it runs on the Swing event
    // thread; the title comes from "error.title" with a null locale.
    private void displayError(ValidationException e, final String errorMsg) {
        MessageResources m_messageResources = getMessageResources();
        Locale locale = null;
        String propName = m_messageResources.getMessage(locale, e.getPropertyKey());
        final String errorMsgTitle = m_messageResources.getMessage(locale, "error.title");

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(null, errorMsg, errorMsgTitle, JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    // The message is looked up from the exception's message key, with the localized property name
    // prepended to its filter parameters.
    private void displayError(ValidationException e) {
        MessageResources m_messageResources = getMessageResources();
        Locale locale = null;
        String propName = m_messageResources.getMessage(locale, e.getPropertyKey());
        final String errorMsg = m_messageResources.getMessage(locale, e.getMessage(), MessageUtil.prepend(propName, e.getFilterParams()));
        displayError(e, errorMsg);
    }

    private List<String> createNonLanguageAwarePropertyKeys() {
        List<String> nonLangAwarepropertyKeys = new ArrayList<String>();
        // The key text carries its field rules: the value is required and must match https?://.*.
        nonLangAwarepropertyKeys.add("onlineResource{regex='https?://.*',required='true'}");

        return nonLangAwarepropertyKeys;
    }

    @Override
    protected void registerAtom() {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("load data requested");
        }
        JFileChooser chooser = getConfigFileChooser();
        int returnVal = chooser.showOpenDialog(getMainFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            String absoluteFilePath = selectedFile.getAbsolutePath();
            // The check ignores case, so "feed.XML" is kept as it is.
            if (!absoluteFilePath.toLowerCase(Locale.ENGLISH).endsWith(ATOM_FILE_ENDING)) {
                // e.g. a selected "feed" becomes "feed.xml".
                absoluteFilePath += ATOM_FILE_ENDING;
            }
            // Name and directory come from the selection itself, so the name never carries the
            // appended ending.
            String fileName = selectedFile.getName();
            File currentDirectory = chooser.getCurrentDirectory();

            getLogger().debug("File {0} selected", absoluteFilePath);
            inputFile.setText(absoluteFilePath);

            atomProcessingContext.setCurrentDirectory(currentDirectory.getAbsolutePath());
            atomProcessingContext.setAtomInputFilePath(absoluteFilePath);
            atomProcessingContext.setAtomInputFileName(fileName);
            configurationProperties.setValue(null, "isProcessed", String.valueOf(System.currentTimeMillis()));

        }
    }

    // A new chooser each call, limited to files, with no accept-all option and only the .xml
    // filter.
    private JFileChooser getConfigFileChooser() {
        JFileChooser m_filerChooser = new JFileChooser();
        m_filerChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        m_filerChooser.setAcceptAllFileFilterUsed(false);
        m_filerChooser.setFileFilter(DEFAULT_ATOM_FILTER);
        return m_filerChooser;
    }
}
