/*
 * Builds the predefined-dataset configuration view inside a given container and mediates between
 * its table, the add-dataset form and per-row detail panels. The constructor adds the actions
 * panel; init must follow, and it creates the PredefinedDatasets store for the domain's default
 * workspace, the hidden add form and the dataset table, in that order. showDetails hides the table
 * and actions panels and inserts a detail panel for one row. The input panels call back into the
 * show methods to restore the view, and into the add, remove and reset methods to keep the table
 * model in step with the store.
 */
package com.esri.a4i.ifc.soe.download.config;

import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.common.config.SwingFactory;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.download.PredefinedDatasets;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

public class PredefinedDatasetProperties {

    private Container m_container;
    private SwingFactory m_swf;
    private InspireDomainInformation m_domainInformation;
    private MessageResources m_messageResources;
    private JPanel m_commonPropertiesPanel;
    private PredefinedDatasets m_predefinedDatasets;
    private PredefinedDatasetInputPanel m_addDatasetPanel;
    private JPanel m_datasetPanel;
    private JTable m_datasetTable;
    /**
     * Set in init after the add form is built; the form reads it through getServiceUrl only when
     * apply is clicked, so it still sees the value.
     */
    private String serviceURL;
    /** The detail panel last added to the container. */
    private Container m_detailPanel;

    public PredefinedDatasetProperties(Container container, SwingFactory sw) {
        m_container = container;
        m_swf = sw;
        JPanel commonPropertiesPanel = sw.createPanel(new GridBagLayout());
        commonPropertiesPanel.setBorder(sw.createTitledBorder(sw.msg("actions")));
        m_commonPropertiesPanel = commonPropertiesPanel;
        container.add(m_commonPropertiesPanel, sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTH));
    }

    public String getServiceUrl() {
        return serviceURL;
    }

    public void init(InspireDomainInformation domainInformation, MessageResources messageResources, String serviceURL) {
        m_domainInformation = domainInformation;
        m_messageResources = messageResources;
        m_predefinedDatasets = new PredefinedDatasets(domainInformation.getDefaultInspireWorkspace(), messageResources);
        // The add form is built before serviceURL is stored, and the table after; the store must
        // exist before both.
        initAddDatasetPanel();
        this.serviceURL = serviceURL;
        retrievePredefinedDatasets(serviceURL);
    }

    /**
     * Takes a view row index; the table and actions panels stay hidden until the detail panel's
     * delete or cancel shows them again.
     */
    public void showDetails(int row) {
        this.hideDatasetPanel();
        this.hideActionsPanel();
        showDetailPanel(row);
    }

    private void showDetailPanel(int row) {
        // The table has a row sorter, so the view index must be mapped to the model row before any
        // values are read.
        int modelRow = this.m_datasetTable.convertRowIndexToModel(row);
        // Model columns used here: 5 ObjectID, 0 identifier, 6 query, 2 active flag, and 7 state,
        // which is stored as a Short.
        int id = (Integer) this.m_datasetTable.getModel().getValueAt(modelRow, 5);
        String identifier = (String) this.m_datasetTable.getModel().getValueAt(modelRow, 0);
        String query = (String) this.m_datasetTable.getModel().getValueAt(modelRow, 6);
        boolean active = (Boolean) this.m_datasetTable.getModel().getValueAt(modelRow, 2);
        int state =  ((Short) this.m_datasetTable.getModel().getValueAt(modelRow, 7)).shortValue();
        // The service URL comes from the table model, not from this object's field.
        String serviceUrl = ((PredefinedDatasetTableModel)m_datasetTable.getModel()).getServiceURL();
        PredefinedDatasetInputPanel pdip = new PredefinedDatasetInputPanel(m_swf,  m_predefinedDatasets, this,
                serviceUrl, id, identifier, query, active, state);
        // Index 3 places the detail view after the three panels this class adds, as long as the
        // container held nothing before. Each call replaces the detail view of the previous call.
        if (m_detailPanel != null) {
            m_container.remove(m_detailPanel);
        }
        m_detailPanel = pdip.getDatasetInput();
        m_container.add(m_detailPanel,
                m_swf.gbConstrain(0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH), 3);
        pdip.revalidate();
        m_container.repaint();
    }

    public void showDatasetPanel() {
        m_datasetPanel.setVisible(true);
    }

    public void showActionsPanel() {
        m_commonPropertiesPanel.setVisible(true);
    }

    private void hideDatasetPanel() {
        m_datasetPanel.setVisible(false);
    }

    private void hideActionsPanel() {
        m_commonPropertiesPanel.setVisible(false);
    }

    /**
     * Called by a detail panel after the store row was reset; it passes the ObjectID to the table
     * model and revalidates the table.
     */
    public void resetPredefinedDataset(int id) {
        ((PredefinedDatasetTableModel)m_datasetTable.getModel()).resetPredefinedDataset(id);
        m_datasetTable.revalidate();
    }

    public void removePredefinedDataset(int id) {
        ((PredefinedDatasetTableModel)m_datasetTable.getModel()).removePredefinedDataset(id);
        m_datasetTable.revalidate();
    }

    /**
     * Adds the add form to the container hidden, then puts the add-dataset button in the actions
     * panel; a click shows the form and hides the table and actions panels.
     */
    private void initAddDatasetPanel() {
        PredefinedDatasetInputPanel addDatasetPanel = new PredefinedDatasetInputPanel(m_swf, null, m_swf.msg("newDataset"), m_predefinedDatasets, m_container,
                this);
        m_container.add(addDatasetPanel.getDatasetInput(),
                m_swf.gbConstrain(0, 1, 1, 1, GridBagConstraints.BOTH));
        addDatasetPanel.hide();
        m_addDatasetPanel = addDatasetPanel;
        JButton addButton = m_swf.createButton(m_swf.msg("addDataset"));
        addButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                m_addDatasetPanel.show();
                hideDatasetPanel();
                hideActionsPanel();
            }

        });
        m_commonPropertiesPanel.add(addButton,
                m_swf.gbConstrain(GridBagConstraints.RELATIVE, 1, 1, 0, GridBagConstraints.NONE, GridBagConstraints.WEST));
    }

    /**
     * Creates the table over a model backed by the store, configures columns 2 to 4, and appends
     * the titled table panel as the container's third child.
     */
    private void retrievePredefinedDatasets(String serviceURL) {

        m_datasetTable = new JTable(new PredefinedDatasetTableModel(m_messageResources, m_predefinedDatasets, serviceURL));
        TableColumnModel colModel = m_datasetTable.getColumnModel();
        // Auto resize is turned off below, so these preferred widths are kept as set.
        colModel.getColumn(2).setPreferredWidth(50);
        colModel.getColumn(3).setPreferredWidth(130);
        HyperlinkTableCellRenderer cellRenderer = new HyperlinkTableCellRenderer(m_messageResources);
        // Column 3 is drawn and edited as a hyperlink, column 4 as a button whose editor receives
        // this object.
        colModel.getColumn(3).setCellRenderer(cellRenderer);
        colModel.getColumn(3).setCellEditor(new HyperlinkTableCellEditor(m_messageResources));
        colModel.getColumn(4).setPreferredWidth(95);
        colModel.getColumn(4).setCellRenderer(new ButtonTableCellRenderer());
        colModel.getColumn(4).setCellEditor(new ButtonCellEditor(m_datasetTable, this));
        m_datasetTable.setCellSelectionEnabled(true);
        m_datasetTable.setPreferredScrollableViewportSize(new Dimension(400, 64));
        m_datasetTable.setFillsViewportHeight(true);
        m_datasetTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Sorting can change the view order, which is why showDetailPanel converts indexes.
        m_datasetTable.setAutoCreateRowSorter(true);
        m_datasetPanel = m_swf.createPanel(new GridBagLayout());
        m_datasetPanel.setBorder(m_swf.createTitledBorder(m_swf.msg("datasets")));
        JScrollPane dsp = new JScrollPane(m_datasetTable);
        m_datasetPanel.add(dsp, m_swf.gbConstrain(0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH));

        m_container.add(m_datasetPanel, m_swf.gbConstrain(0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH));
        m_datasetPanel.revalidate();
        m_container.repaint();
    }

    /**
     * Called after the add form saved a row to the store; it asks the model to add the new rows
     * and revalidates the table.
     */
    public void addNewPredefinedDatasets() {
        ((PredefinedDatasetTableModel)m_datasetTable.getModel()).addNewPredefinedDatasets();
        m_datasetTable.revalidate();
    }
}
