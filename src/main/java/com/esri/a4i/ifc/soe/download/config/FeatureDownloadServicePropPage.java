/*
 * Builds the configuration page for a feature download service: a header, the common
 * language-aware properties, and an edit button that opens an advanced dialog. The dialog holds
 * service metadata, primary contact fields and, once domain information is available, one checkbox
 * per INSPIRE feature type, grouped by theme and then by application schema. Checked types are
 * kept as a comma-separated list under "supported.featuretypes", and each checked type shows its
 * own metadata URL field under a per-type key prefix. The feature-type section is built only the
 * first time the dialog is opened. Before apply, a non-empty online resource is copied to the base
 * URL property.
 */
package com.esri.a4i.ifc.soe.download.config;

import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.common.LayerInfoRow;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzerFactory;
import com.esri.a4i.ifc.soe.common.config.AbstractSOEPropertyPage;
import com.esri.a4i.ifc.soe.common.config.ConfigurationProperties;
import com.esri.a4i.ifc.soe.common.config.DialogComponentsWrapper;
import com.esri.a4i.ifc.soe.common.config.LanguageModel;
import com.esri.a4i.ifc.soe.common.config.PrePostFixConfigurationPropertiesDecorator;
import com.esri.a4i.ifc.soe.common.config.SwingFactory;
import com.esri.a4i.ifc.soe.common.config.ValidatingConfigurationPropertiesDecorator;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.common.domain.InspireLayer;
import com.esri.arcgis.interop.extn.ArcGISExtension;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Property page of the INSPIRE feature download service SOE.
 */
@ArcGISExtension(categories = { "AGSExtension_Parameter_Page" })
public class FeatureDownloadServicePropPage extends AbstractSOEPropertyPage {

  private static final long serialVersionUID = -1127254037719147555L;

  public FeatureDownloadServicePropPage() {
    super("InspireFeatureDownloadService", "MapServer");
  }
  
  @Override
  public void initConfigComponentsFromDomainModel(final ConfigurationProperties properties, final DomainLoadingResult domainInformationFuture, final Container container, final SwingFactory sw) {

    addHeader(container, sw, false);
    
    // The returned language model is passed to both the service and contact property sections, so
    // both use the same language selection.
    final LanguageModel langModel = addCommonProperties(properties, container, sw, true);

    
    // Add advanced properties panel
    final Container[] rootCont = new Container[1];
    // rootCont works as a one-element out parameter: after this call its first slot holds the
    // container that all dialog fields are added to.
    final DialogComponentsWrapper componentsWrapper = createAdvancedDialog(sw, rootCont);
          
    final Window dialog = componentsWrapper.getDialog();
    // Close and Cancel both only hide the dialog; neither listener undoes edits made in it.
    componentsWrapper.getCloseButton().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        dialog.setVisible(false);
      }
    });
    componentsWrapper.getCancelButton().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        dialog.setVisible(false);
      }
    });
    
    final Container dialogContainer = rootCont[0]; 

    // A key may carry attributes in braces, such as required='true' or a regex, and is passed to
    // the helper in that form.
    List<String> propertyKeys = new ArrayList<String>();
    propertyKeys.add( "title{required='true'}" );
    propertyKeys.add( "abstract" );
    propertyKeys.add( "keywords" );
    propertyKeys.add( "providerName" );
    propertyKeys.add( "accessConstraints" );
    // Online resource and bounding box keys go in as a separate list of keys that are not
    // language-aware.
    List<String> nonLanguageAwarePropertyKeys = createNonLanguageAwarePropertyKeys();

    addServiceProperties(properties, dialogContainer, sw, langModel, propertyKeys, nonLanguageAwarePropertyKeys);
    
    propertyKeys = new ArrayList<String>();
    propertyKeys.add( "primaryContactPersonName{required='true'}" );
    propertyKeys.add( "primaryContactPersonOrganization{required='true'}" );
    propertyKeys.add( "primaryContactPersonPosition{required='true'}" );
    propertyKeys.add( "primaryContactAddressType" );
    propertyKeys.add( "primaryContactAddressStreet" );
    propertyKeys.add( "primaryContactAddressCity" );
    propertyKeys.add( "primaryContactAddressStateOrProvince" );
    propertyKeys.add( "primaryContactAddressPostCode" );
    propertyKeys.add( "primaryContactAddressCountry" );
    propertyKeys.add( "primaryContactVoiceTelephone" );
    propertyKeys.add( "primaryContactFacsimileTelephone" );
    // The regex accepts a local part of letters, digits and the listed symbols, optionally in
    // dot-separated segments, then '@' and dot-separated labels of letters, digits and hyphens;
    // backslashes are doubled for the Java literal.
    propertyKeys.add( "primaryContactElectronicMailAddress{required='true',regex='^[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+(\\.[a-zA-Z0-9,!#\\%\\*\\+/=\\?\\^_`\\{\\|}~-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$'}" );
    // No non-language-aware list is given, so every contact field is language-aware.
    addContactPropertiesToDialogContainer(properties, dialogContainer, sw, langModel, propertyKeys, null);
   
    
    // Deferred renderer: the feature selection section needs domain information, which is only
    // available when the future is rendered.
    final DomainItemRenderer renderer = new DomainItemRenderer() {
      @Override
      public void render(final Container container, final SwingFactory sw, final InspireDomainInformation domainInformation) {
        addFeatureSelectionProperties(properties, container, sw, domainInformation);
      }
    };
    
    final JPanel advancedBtnPanel = sw.createPanel(new GridBagLayout());
    final JButton editBtn = sw.createButton(sw.msg("propage.edit.advanced.btn"));
    addNonDisablingComponents(editBtn);
    editBtn.addActionListener(new ActionListener() {
      // Per-listener flag, so later clicks only show the dialog again and do not add a second
      // feature selection section.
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
          
    advancedBtnPanel.add(editBtn, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.NONE , GridBagConstraints.NORTHWEST) );
    container.add(advancedBtnPanel, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST, new Insets(0, 5, 0, 0)) );
  } 
  
  @Override
  protected void preApplyProperties(final Map<String, String> plainProperties) {
    // Only a present, non-empty online resource is copied; a missing or empty one leaves
    // "ifc.base.url" as it was.
    if (plainProperties.containsKey("service.onlineResource") && !plainProperties.get("service.onlineResource").isEmpty()) {
      plainProperties.put("ifc.base.url", plainProperties.get("service.onlineResource"));
    }
  }
  
  private List<String> createNonLanguageAwarePropertyKeys() {
    List<String> nonLangAwarepropertyKeys = new ArrayList<String>();
    nonLangAwarepropertyKeys.add( "onlineResource{required='true',regex='https?://.*'}");
    nonLangAwarepropertyKeys.add( "bbox.minX{type='bbox180'}");
    nonLangAwarepropertyKeys.add( "bbox.minY{type='bbox90'}");
    nonLangAwarepropertyKeys.add( "bbox.maxX{type='bbox180'}");
    nonLangAwarepropertyKeys.add( "bbox.maxY{type='bbox90'}");
    return nonLangAwarepropertyKeys;
  }

  // Builds the feature-type checkboxes from INSPIRE layers. Stored selections are restored, at
  // least one type is kept selected, and the list is written back to "supported.featuretypes"
  // whenever a box changes.
  private void addFeatureSelectionProperties(final ConfigurationProperties properties, final Container container, final SwingFactory sw, final InspireDomainInformation domainInformation) {
    
    final JPanel featureSelectionDialog = sw.createPanel(new GridBagLayout());
    featureSelectionDialog.setBorder(sw.createTitledBorder(sw.msg("featureselection.properties")));
    
    container.add(featureSelectionDialog, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.BOTH));
    
    final String featureTypes = properties.getValue(null, "supported.featuretypes");
    // Previously stored feature types; they decide which boxes start checked.
    final Set<String> oldTypes = MessageUtil.parseSeparatedItemsToSet(featureTypes, ',', true); 
    // Live, insertion-ordered selection that is shared with the item listener and written to the
    // property after every change.
    final Set<String> types = new LinkedHashSet<String>();
    
    if (oldTypes.isEmpty()) {
    }
    
    // Maps each feature type to its metadata URL panel so that the listener can show or hide it.
    final Map<String, JPanel> metadataurlPanels = new HashMap<String, JPanel>();
    
    final ItemListener listener = new ItemListener() {
      @Override
      public void itemStateChanged(final ItemEvent e) {
        final JCheckBox source = (JCheckBox) e.getSource();
        // Unchecking the last selected type checks it again, so the selection never becomes empty.
        // The re-check fires this listener again and takes the selected branch.
        if (source.isSelected()) {
          types.add(source.getActionCommand());
          metadataurlPanels.get(source.getActionCommand()).setVisible(true);
        } else {
          if (types.size() == 1) {
            source.setSelected(true);
          } else {
            types.remove(source.getActionCommand());
            metadataurlPanels.get(source.getActionCommand()).setVisible(false);
          }
        }

        // The whole list is rewritten on every event, including the re-check of the last box.
        properties.setValue(null, "supported.featuretypes", MessageUtil.toSeparatedItems(types, ','));
      }
    };
    
    final Set<String> availableTypes;
    final List<String[]> layers = new ArrayList<String[]>();
    availableTypes = new LinkedHashSet<String>();
    // Only layers defined by INSPIRE add types; the LinkedHashSet keeps one entry for a type that
    // several layers share.
    for (final InspireLayer layer : domainInformation.getInspireLayers()) {
      if (layer.isDefinedByInspire()) {
        availableTypes.addAll(layer.getFeatureTypes());
      }
    }
    
    WorkspaceAnalyzer analyzer = null;
    try {
      // If the workspace is not an INSPIRE workspace, layers stays empty and no checkboxes are
      // built.
      analyzer = new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(domainInformation.getDefaultInspireWorkspace(), true);
      if (analyzer.isInspireWorkspace()) {
        for (final String ft : availableTypes) {
          layers.add(getSpatialObjectTypeInfo(ft, analyzer));
        }
      }
    } catch (final IOException e) {
      // On failure the titled panel is already added but stays empty, and the stored property is
      // not rewritten.
      e.printStackTrace();
      return;
    } 
    
    // Sorts by theme, then application schema, then type. The grouping loop below needs equal
    // themes and schemas to be adjacent: rows (a, s1, T2) and (b, s1, T1) come out as b first.
    Collections.sort(layers, new Comparator<String[]>() {
		@Override
		public int compare(final String[] a, final String[] b) {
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
    final List<String> propertyKeys = new ArrayList<String>();
    // The same metadataurl key serves every type; each type's prefix decorator keeps the values
    // apart.
    propertyKeys.add( "metadataurl{required='true',regex='https?://.*'}" );
    
    JPanel checkBoxThemePanel = null;
    JPanel checkBoxPanel = null;
    String currentAppSchema = "";
    String currentTheme = "";
    
    final int columns = 2;
    // Counts boxes within the current schema panel and decides which column a box falls in.
    int i = 0;
    List<JCheckBox> currentThemeCheckBoxes = null;
    JCheckBox first = null;
    for (final String[] layer : layers) {
      final String ft = layer[0];
      final boolean selected = oldTypes.contains(ft);
      
      // A new theme starts a panel with an enlarged title and only a top rule, plus its own
      // select-all box. currentAppSchema is reset so that the theme's first schema always opens a
      // new panel.
      if (!currentTheme.equals(layer[2])) {
        
        currentTheme = layer[2];
        currentAppSchema = "";
        
        checkBoxThemePanel = new JPanel(new GridBagLayout());
        final TitledBorder themeBorder = BorderFactory.createTitledBorder(MessageFormat.format("{0}", layer[2]));
        themeBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
        themeBorder.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        themeBorder.setTitleFont(new Font(themeBorder.getTitleFont().getFontName(), themeBorder.getTitleFont().getStyle(), (int)(themeBorder.getTitleFont().getSize() * 1.3)));
        checkBoxThemePanel.setBorder(themeBorder);
        
        currentThemeCheckBoxes = new ArrayList<JCheckBox>();
        
        // Holds this theme's box list for the listener; currentThemeCheckBoxes is reassigned for
        // the next theme.
        final List<JCheckBox> allLayersBoxes = currentThemeCheckBoxes;
        final JCheckBox allLayersBox = new JCheckBox(sw.msg("selectall"));
        // Each setSelected fires the shared item listener, so types and the property update box by
        // box; clearing a theme still stops at the last selected type overall.
        allLayersBox.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(final ActionEvent e) {
            final boolean selected = ((JCheckBox)e.getSource()).isSelected();
            for (final JCheckBox box : allLayersBoxes) {
              box.setSelected(selected);
            }
          }
        });
        checkBoxThemePanel.add(allLayersBox, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 0)));
        
        featureSelectionDialog.add(checkBoxThemePanel, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets(5, 0, 5, 0)));
      }
      
      if (!currentAppSchema.equals(layer[1])) {
        currentAppSchema = layer[1];
        
        // If the previous schema panel ended with an odd number of boxes, for example 3 (so i % 2
        // = 1), an empty panel is added to pad it.
        final int col = i % columns;
        if (col > 0 && checkBoxPanel != null) {
          checkBoxPanel.add(new JPanel(), sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.WEST, null));     // add dummy
        }
        
        checkBoxPanel = new JPanel(new GridBagLayout());
        checkBoxPanel.setBorder(BorderFactory.createTitledBorder(MessageFormat.format("{0}", layer[1])));
        
        checkBoxThemePanel.add(checkBoxPanel, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets(2, 0, 0, 0)));
        
        // Column counting restarts for each schema panel.
        i = 0;
      }
      
      // The box is created in its stored state before the listener is attached, so no event fires
      // here and the type is added to types directly below.
      final JCheckBox layerBox = sw.createCheckBox(ft, selected);
      layerBox.setToolTipText(ft);
      if (first == null) {
        first = layerBox;
      }
      layerBox.setActionCommand(ft);
      layerBox.addItemListener(listener);
      if (selected) {
        types.add(ft);
      }
      
      // i++ gives 0, 1, 0, 1… Boxes in column 0 get a fixed width: with a 12-point font, fontBlock
      // is 14 and the width is 434.
      final int col = (i++) % columns;
      final boolean endCol = col == columns - 1;

      if (!endCol) {
        final int fontBlock = ((int)(layerBox.getFont().getSize() * 1.2));
        layerBox.setPreferredSize(new Dimension(fontBlock * 31, (int)layerBox.getPreferredSize().getHeight()));
      }

      currentThemeCheckBoxes.add(layerBox);
      checkBoxPanel.add(layerBox, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));  
      
      // Colons become dots in the prefix, so type a:B gets the prefix featuretype.a.B.
      final String layerPropertyPrefix = MessageUtil.formatMessage("featuretype.{0}.", new Object[] { ft.replace(':', '.') });
      // The per-type decorators wrap the shared properties with this prefix and with validation,
      // so the URL field reads and writes only this type's keys.
      final ConfigurationProperties preFixedProperties = new PrePostFixConfigurationPropertiesDecorator(layerPropertyPrefix, "", properties);
      final ValidatingConfigurationPropertiesDecorator validationDecorator = new ValidatingConfigurationPropertiesDecorator(preFixedProperties, sw.getMessageResources());
      final ConfigurationProperties propDecorator = validationDecorator;
      final JPanel propInput = sw.createPropertyInputField(propertyKeys, propDecorator);
      metadataurlPanels.put(ft, propInput);
      // The metadata URL field is shown only while its type is checked.
      if (!selected) {
        propInput.setVisible(false);
      }
      checkBoxPanel.add(propInput, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(2, 0, 0, 0)));
    }
    
    // If no stored type matched a box, the first box in sorted order is checked. That fires the
    // listener, which adds the type and shows its panel, so the add on the next line changes
    // nothing.
    if (types.isEmpty() && first != null) {
      first.setSelected(true);
      types.add(first.getActionCommand());
    }
    // Written even when nothing changed; stored types that got no checkbox are dropped from the
    // property.
    properties.setValue(null, "supported.featuretypes", MessageUtil.toSeparatedItems(types, ','));

  }

  // Returns {type, application schema, theme}. Values come from the workspace's layer info row
  // when there is one; otherwise they are derived from the part of the type before ':'.
  private String[] getSpatialObjectTypeInfo(final String spatialObjectType, final WorkspaceAnalyzer analyzer) throws IOException {
    
    final String[] info = new String[3];
    final List<String> parts;
    
    
    info[0] = spatialObjectType;

    final LayerInfoRow inf = analyzer.getLayerInfoRowBySpatialObjectType(spatialObjectType);
    if (inf != null) {
      info[1] = inf.getAppSchema();
      info[2] = inf.getTheme();
    } else {
      
      parts = MessageUtil.parseSeparatedItemsToList(spatialObjectType, ':', true);
      
      if (parts.get(0).equals("bgr")) {
        info[1] = "Biogeographical Regions";
        info[2] = "Biogeographical Regions";
      } else if (parts.get(0).equals("bui")) {
        info[1] = "Buildings";
        info[2] = "Buildings";
      } else if (parts.get(0).equals("hb")) {
        info[1] = "Habitats And Biotopes";
        info[2] = "Habitats And Biotopes";
      } else if (parts.get(0).equals("er")) {
        info[1] = "Energy Resources";
        info[2] = "Energy Resources";
      } else if (parts.get(0).equals("nrz")) {
        info[1] = "Natural Risk Zones";
        info[2] = "Natural Risk Zones";
      } else if (parts.get(0).equals("ugs")) {
        info[1] = "Utility And Governmental Services";
        info[2] = "Utility And Governmental Services";
      } // Network
      else if (parts.get(0).equals("net")) {
        info[1] = "Network";
        info[2] = "Network";
      } else if (parts.get(0).equals("tn-c")){
        info[1] = "Cable Transport Network";
        info[2] = "Transport Networks";
      } else if (parts.get(0).equals("ps-f")) {
        info[1] = "Protected Sites Full";
        info[2] = "Protected Sites";
      } else if (parts.get(0).equals("sd")) {
        info[1] = "Species Distribution";
        info[2] = "Species Distribution";
      } else {
         
        // Fallback for other prefixes: a prefix with one hyphen, such as "x-y", gives schema "x-y"
        // and theme "x". Any other prefix is used as both schema and theme.
        final List<String> parts2 = MessageUtil.parseSeparatedItemsToList(parts.get(0), '-', true);
        
        if (parts2.size() == 2) {
          info[1] = parts.get(0);
          info[2] = parts2.get(0);
        } else {
          info[1] = parts.get(0);
          info[2] = parts.get(0);
        }
      }
    }
    
    return info;
  }
}
