/*
 * ArcGIS property page registered in the "AGSExtension_Parameter_Page" category. It passes
 * "InspirePredefinedDatasetDownload" and "MapServer" to its base class. When it builds its
 * components it shows no editable settings and ignores the configuration properties and domain
 * information. It only adds a panel to the container holding one label with the
 * "deprecationMessage" text.
 */
package com.esri.a4i.soe.download.config;

import com.esri.a4i.soe.common.config.AbstractSOEPropertyPage;
import com.esri.a4i.soe.common.config.ConfigurationProperties;
import com.esri.a4i.soe.common.config.SwingFactory;
import com.esri.arcgis.interop.extn.ArcGISExtension;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

@ArcGISExtension(categories = {"AGSExtension_Parameter_Page"})
public class PredefinedDatasetDownloadServicePropPage extends AbstractSOEPropertyPage {

    private static final long serialVersionUID = -7544277059372553328L;

    public PredefinedDatasetDownloadServicePropPage() {
        super("InspirePredefinedDatasetDownload", "MapServer");
    }

    @Override
    public void initConfigComponentsFromDomainModel(
            ConfigurationProperties configProperties,
            DomainLoadingResult domainInformation,
            Container container,
            SwingFactory sw) {

        // The panel takes no focus, since it holds only a label.
        JPanel infoPanel = sw.createPanel(new GridBagLayout());
        infoPanel.setFocusable(false);
        container.add(infoPanel, sw.gbConstrain(0, 1, 100.0, 1.0, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST));

        // The label's text is given as the key "deprecationMessage" rather than as literal text.
        sw.addLabel(infoPanel, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST), "deprecationMessage");
    }

}
