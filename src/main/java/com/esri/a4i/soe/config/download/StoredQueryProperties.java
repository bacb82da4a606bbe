package com.esri.a4i.soe.config.download;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.config.common.ConfigurationProperties;
import com.esri.a4i.soe.config.common.SwingFactory;
import com.esri.a4i.soe.download.dao.StoredQueryDao;
import com.esri.a4i.soe.download.http.StoredQueryRequest;

import java.awt.Component;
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

/**
 * Captures stored query properties information in a table.
 *
 */
public class StoredQueryProperties {

    /** The parent container for the Download properties panel. */
    private Container m_container;
    /** Used to create labels, etc. */
    private SwingFactory m_swf;
    /** Provides domain name for the download theme. */
    private InspireDomainInformation m_domainInformation;
    /** Configuration properties. */
    private ConfigurationProperties configProperties;
    private MessageResources m_messageResources;
    /** The stored query properties panel. */
    private JPanel m_commonPropertiesPanel;
    /** The panel showing stored query information. */
    private JPanel m_storedQueryPanel;
    /** Table showing stored query information. */
    private JTable m_storedQueryTable;
    /** Service name. */
    private String serviceName;
    private String onlineResourceUrl;
    private SOEProcessContext ctx;
    private StoredQueryDao storedQueryDao;
    /** Panel for stored query input.*/
    private StoredQueryInputPanel addStoredQueryPanel;
    /** The detail panel last added to the container. */
    private Component m_detailPanel;

    /**
     * Constructor.
     *
     * @param container - container for the member variable panels.
     * @param sw - used to create labels, etc.
     * @param properties - configuration properties.
     */
    public StoredQueryProperties(final Container container, final SwingFactory sw,
            final ConfigurationProperties properties) {
        m_container = container;
        m_swf = sw;
        // The constructor adds the actions panel first, at index 0 of the container.
        m_commonPropertiesPanel = sw.createPanel(new GridBagLayout());
        m_commonPropertiesPanel.setBorder(sw.createTitledBorder(sw.msg("actions")));
        configProperties = properties;
        container.add(m_commonPropertiesPanel, sw.gbConstrain(0, 1, 1.0, 1.0, 2, GridBagConstraints.NORTH));
    }

    /**
     * init method.
     *
     * @param domainInformation domain information.
     * @param messageResources message Resources.
     * @param onlineResourceUrl    serviceUrl.
     * @param soapServiceUrl    serviceUrl.
     * @param serviceName serviceName.
     * @param ctx SOEProcessContext.
     *
     */
    public void init(final InspireDomainInformation domainInformation, final MessageResources messageResources,
            final String onlineResourceUrl, final String soapServiceUrl, final String serviceName,
            final SOEProcessContext ctx) {
        m_domainInformation = domainInformation;
        m_messageResources = messageResources;
        storedQueryDao = new StoredQueryDao(domainInformation.getDefaultInspireWorkspace(), messageResources,
                onlineResourceUrl, soapServiceUrl, ctx);
        // Needs only storedQueryDao, so it must follow the DAO creation. It adds the new-query
        // form at container index 1, before the table panel.
        initAddStoredQueryPanel();
        this.ctx = ctx;
        this.onlineResourceUrl = onlineResourceUrl;
        this.serviceName = serviceName;
        // Creates m_storedQueryTable and adds its panel at index 2. Table-based methods such as
        // isIdUnique and showDetails need init to have run first.
        retrieveStoredQueries(onlineResourceUrl);
    }

    /**
     * Displays details of the stored query for the specified row.
     *
     * @param row The row for which to show stored query details.
     */
    public void showDetails(final int row) {
        hideDatasetPanel();
        hideActionsPanel();
        showDetailPanel(row);
    }

    /**
     * Shows detail panel.
     *
     * @param row The row for which to show stored query details.
    */
    private void showDetailPanel(final int row) {
        // JTable.getValueAt takes view coordinates, so row must be a view row, which matters once
        // the sorter reorders rows. Column 1 holds the identifier.
        String identifier = (String)m_storedQueryTable.getValueAt(row, 1);
        StoredQueryRequest sqr = new StoredQueryRequest(ctx);
        // The definition is fetched from the service each time details are opened.
        String query = sqr.describeStoredQueries(onlineResourceUrl, identifier);
        StoredQueryInputPanel pdip = new StoredQueryInputPanel(m_swf, storedQueryDao, this, identifier, query);
        // Index 3 places the detail panel right after the actions, new-query and table panels.
        // Each call replaces the detail panel added by the previous call.
        if (m_detailPanel != null) {
            m_container.remove(m_detailPanel);
        }
        m_detailPanel = pdip.getStoredQueryInputPanel();
        m_container.add(m_detailPanel, m_swf.gbConstrain(0, 1, 1.0, 1.0, 2, GridBagConstraints.NORTH),
                3);
        pdip.revalidate();
        m_container.repaint();
    }

    /**
     * Shows the list of stored queries.
     */
    public void showDatasetPanel() {
        m_storedQueryPanel.setVisible(true);
    }

    /**
     * Shows the 'New dataset' panel.
     */
    public void showActionsPanel() {
        m_commonPropertiesPanel.setVisible(true);
    }

    /**
     * Hides the list of stored queries.
     */
    private void hideDatasetPanel() {
        m_storedQueryPanel.setVisible(false);
    }

    /**
     * Hides the 'New dataset' panel.
     */
    private void hideActionsPanel() {
        m_commonPropertiesPanel.setVisible(false);
    }

    /**
     * reset StoredQueries Table.
     * @param id - id.
     */
    public void resetStoredQueriesTable(String id) {
        ((StoredQueryTableModel)m_storedQueryTable.getModel()).resetStoredQueryTable(id);
        m_storedQueryTable.revalidate();
    }

    /**
     * removes stored query from table.
     * @param id - Stored Query identifier.
     */
    public void removeStoredQueryFromUI(String id) {
        ((StoredQueryTableModel)m_storedQueryTable.getModel()).removeStoredQueryFromTable(id);
        m_storedQueryTable.revalidate();
    }

    /**
     * Checks that no stored query in the table has this identifier.
     * @param id - identifier.
     * @return true if no stored query has it.
     */
    public boolean isIdUnique(String id) {
        return ((StoredQueryTableModel)m_storedQueryTable.getModel()).isStoredQueryNotInTable(id);
    }

    /**
     * returns service name.
     * @return serviceName.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * returns config properties.
     * @return config properties.
     */
    public ConfigurationProperties getConfigProperties() {
        return configProperties;
    }

    /**
     * setter to set config properties.
     * @param configProperties - config properties to be set.
     */
    public void setConfigProperties(ConfigurationProperties configProperties) {
        this.configProperties = configProperties;
    }

    /**
     * Creates the 'Add Stored Query' panel.
     */
    private void initAddStoredQueryPanel() {
        // Editable form for new queries, hidden until the add button is pressed.
        StoredQueryInputPanel storedQueryPanel = new StoredQueryInputPanel(m_swf, null, m_swf.msg("newDataset"),
                storedQueryDao, m_container, this);
        m_container.add(storedQueryPanel.getStoredQueryInputPanel(), m_swf.gbConstrain(0, 1, 1.0, 1.0,
                GridBagConstraints.HORIZONTAL));
        storedQueryPanel.hide();
        addStoredQueryPanel = storedQueryPanel;
        JButton addButton = m_swf.createButton(m_swf.msg("addDataset"));
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent arg0) {
                addStoredQueryPanel.show();
                hideDatasetPanel();
                hideActionsPanel();
            }
        });
        m_commonPropertiesPanel.add(addButton, m_swf.gbConstrain(-1, 1, 1.0, 0.0, GridBagConstraints.NONE,
                GridBagConstraints.WEST));
    }

    /**
     * Retrieves stored queries.
     *
     * @param onlineResourceUrl service Url.
     */
    private void retrieveStoredQueries(final String onlineResourceUrl) {
        m_storedQueryTable = new JTable(new StoredQueryTableModel(m_messageResources, storedQueryDao,
                onlineResourceUrl));
        TableColumnModel colModel = m_storedQueryTable.getColumnModel();
        colModel.getColumn(0).setPreferredWidth(122);
        colModel.getColumn(1).setPreferredWidth(230);
        colModel.getColumn(2).setPreferredWidth(120);
        colModel.getColumn(2).setCellRenderer(new ButtonTableCellRenderer());
        // Column 2 shows buttons; the editor is given this object to call back into.
        colModel.getColumn(2).setCellEditor(new ButtonCellEditor(m_storedQueryTable, this));
        m_storedQueryTable.setCellSelectionEnabled(true);
        m_storedQueryTable.setPreferredScrollableViewportSize(new Dimension(400, 64));
        m_storedQueryTable.setFillsViewportHeight(true);
        // With auto-resize off the preferred widths are kept: 122 + 230 + 120 = 472 px, wider than
        // the 400 px preferred viewport, so the table scrolls sideways.
        m_storedQueryTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Sorting changes the view order, so row numbers shown in the table may differ from model
        // rows.
        m_storedQueryTable.setAutoCreateRowSorter(true);

        m_storedQueryPanel = m_swf.createPanel(new GridBagLayout());
        m_storedQueryPanel.setBorder(m_swf.createTitledBorder(m_swf.msg("datasets")));

        JScrollPane dsp = new JScrollPane(m_storedQueryTable);
        m_storedQueryPanel.add(dsp, m_swf.gbConstrain(0, 1, 1.0, 1.0, 2, GridBagConstraints.NORTH));
        m_container.add(m_storedQueryPanel, m_swf.gbConstrain(0, 1, 1.0, 1.0, 2, GridBagConstraints.NORTH));
        m_storedQueryPanel.revalidate();
        m_container.repaint();
    }

   /**
    * Adds information for a new stored query.
    */
    public void addNewStoredQuery() {
        ((StoredQueryTableModel)m_storedQueryTable.getModel()).addStoredQueryToUI();
        m_storedQueryTable.revalidate();
    }
}
