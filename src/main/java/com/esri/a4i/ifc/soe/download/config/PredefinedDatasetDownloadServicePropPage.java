/*
 * Builds the configuration page for a predefined dataset download service. Once domain information
 * is available, it either shows an error label when there is no default INSPIRE workspace, or puts
 * every INSPIRE feature type into the hidden supported-types property and initializes the dataset
 * panel with message resources and the service URL. After properties are read, "ifc.base.url" is
 * reset to the current service URL whenever the two differ.
 */
package com.esri.a4i.ifc.soe.download.config;

import com.esri.a4i.ifc.soe.common.config.AbstractSOEPropertyPage;
import com.esri.a4i.ifc.soe.common.config.ConfigurationProperties;
import com.esri.a4i.ifc.soe.common.config.SwingFactory;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.download.PredefinedDatasets;
import com.esri.arcgis.interop.extn.ArcGISExtension;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Property page of the Predefined Dataset Download SOE.
 */
@ArcGISExtension(categories = { "AGSExtension_Parameter_Page" })
public class PredefinedDatasetDownloadServicePropPage extends AbstractSOEPropertyPage {

  private static final long serialVersionUID = -7544277059372553328L;

  private JPanel m_commonPropertiesPanel;

  private PredefinedDatasets m_predefinedDatasets;

  private PredefinedDatasetInputPanel m_addDatasetPanel;

  private JScrollPane m_datasetPanel;

  public PredefinedDatasetDownloadServicePropPage() {
    super("InspirePredefinedDatasetDownloadService", "MapServer");
  }
  
  @Override
  public void initConfigComponentsFromDomainModel(final ConfigurationProperties properties, final DomainLoadingResult domainInformation, final Container container, final SwingFactory sw) {
    addHeader(container, sw, false);

    // Created at once with the page container, but populated only by init inside the renderer,
    // after domain information is loaded.
    final PredefinedDatasetProperties predefinedDatasetProperties = new PredefinedDatasetProperties(container, sw);


    final DomainItemRenderer renderer = new DomainItemRenderer() {
      @Override
      public void render(final Container container, final SwingFactory sw, final InspireDomainInformation domainInformation) {
        // Without a default INSPIRE workspace, no feature types are stored and the dataset panel
        // is not initialized.
        if (domainInformation.getDefaultInspireWorkspace() == null) {
          sw.addLabel(container, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.BOTH), "error.noninspire.workspace");
        } else {
          addAllInspireFeatureTypesToHiddenPropertySupportedFeatureTypes(properties, domainInformation);
          predefinedDatasetProperties.init(domainInformation, getMessageResources(), getServiceURL());
        }
      }
    };
    renderFutureDomainItems(container, sw, domainInformation, renderer);
  }
  
  
  @Override
  protected void postReadProperties(final ConfigurationProperties properties) {
    String ifcBaseUrl = properties.getValue(null, "ifc.base.url");
    // For example, a stored base URL that points to another service is replaced by getServiceURL()
    // and written back.
    if (serviceUrlDiffersFrom(ifcBaseUrl)) {
      ifcBaseUrl = getServiceURL();
      properties.setValue(null, "ifc.base.url", ifcBaseUrl);
    }
  }
  private boolean serviceUrlDiffersFrom(final String baseURL) {
    return !baseURL.equals(getServiceURL());
  }

  @Override
  protected void preApplyProperties(final Map<String, String> plainProperties) {
  }
}
