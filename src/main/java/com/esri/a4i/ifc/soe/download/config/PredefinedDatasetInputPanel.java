/*
 * Builds one titled Swing panel for a predefined dataset in one of two modes and wires its
 * controls to the PredefinedDatasets store and to the owning PredefinedDatasetProperties. The
 * first constructor builds the editable new-dataset form with apply and cancel. The other two
 * build a read-only detail view with a status field, an active checkbox, the query, and delete,
 * reset and cancel buttons. All constructors end in the eight-argument initContainer, which stores
 * the built panel, title field and query area in fields that the button listeners read later.
 * Apply, delete and cancel end by clearing and hiding this panel and showing the properties
 * object's dataset and actions panels again.
 */
package com.esri.a4i.ifc.soe.download.config;

import com.esri.a4i.ifc.soe.common.config.SwingFactory;
import com.esri.a4i.ifc.soe.common.config.ValidationException;
import com.esri.a4i.ifc.soe.common.xml.XMLUtil;
import com.esri.a4i.ifc.soe.download.PredefinedDatasets;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PredefinedDatasetInputPanel {
    
    /**
     * Root panel built by initContainer; show, hide and revalidate all act on it.
     */
    private Container m_datasetPanel;
    /**
     * In form mode this holds the identifier the user types; in detail mode it holds the read-only
     * status text.
     */
    public JTextField m_titleField;
    private JTextArea m_textArea;
    private PredefinedDatasets m_predefinedDatasets;
    private Container m_predefinedDatasetsContainer;
    /**
     * Only the first constructor assigns this; the apply button's error dialog reads it, and only
     * that constructor's form has an apply button.
     */
    private SwingFactory m_sw;
    /**
     * ObjectID of the row a detail view acts on; it stays 0 for the new-dataset form, which has no
     * delete, reset or active controls.
     */
    private int m_predefinedDatasetId;
    private static int counter = 0;
    private PredefinedDatasetProperties m_predefinedDatasetProperties;
    private String serviceURL;
    
    /**
     * Builds the editable new-dataset form with an empty identifier and query; state 0 is passed
     * but never shown, since the form has no status field.
     */
    public PredefinedDatasetInputPanel(SwingFactory sw,String serviceUrl, String title,
            PredefinedDatasets predefinedDatasets, Container predefinedDatasetsContainer, 
            PredefinedDatasetProperties predefinedDatasetProperties) {
        m_predefinedDatasets = predefinedDatasets;
        m_predefinedDatasetsContainer = predefinedDatasetsContainer;
        m_sw = sw;
        m_predefinedDatasetProperties = predefinedDatasetProperties;
        serviceURL=serviceURL;
        initContainer(sw,serviceUrl, title, "", "", true, 0, true);
    }
    
    /**
     * Builds a read-only detail view from a store row and copies its ObjectID for later delete,
     * reset and activate calls.
     */
    public PredefinedDatasetInputPanel(SwingFactory sw, PredefinedDatasets.PredefinedDatasetRow predefinedDataset,
            PredefinedDatasets predefinedDatasets, PredefinedDatasetProperties predefinedDatasetProperties, String serviceUrl) {
        m_predefinedDatasets = predefinedDatasets;
        m_predefinedDatasetId = predefinedDataset.getObjectID();
        m_predefinedDatasetProperties = predefinedDatasetProperties;
        serviceURL=serviceUrl;
        initContainer(sw, predefinedDataset,serviceUrl);
    }
    
    /**
     * Builds a read-only detail view from values already read out of a table row; the title is the
     * localized dataset label followed by the identifier.
     */
    public PredefinedDatasetInputPanel(SwingFactory sw, 
            PredefinedDatasets predefinedDatasets, 
            PredefinedDatasetProperties predefinedDatasetProperties, String serviceUrl,
            int id, String identifier, String query, boolean active, int state) {
        
        m_predefinedDatasets = predefinedDatasets;
        m_predefinedDatasetId = id;
        m_predefinedDatasetProperties = predefinedDatasetProperties;
        serviceURL=serviceUrl;
        
        initContainer(sw, serviceUrl,sw.msg("dataset") + identifier, identifier, query, active, state, false);
    }
    
    public Container getDatasetInput() {
        return m_datasetPanel;
    }
    
    public void revalidate() {
        ((JPanel)m_datasetPanel).revalidate();
    }
    
    /**
     * Unpacks the row into plain values so both detail constructors share the same layout code.
     */
    private void initContainer(final SwingFactory sw, PredefinedDatasets.PredefinedDatasetRow predefinedDataset,
            String serviceUrl) {
        String identifier = predefinedDataset.getIdentifier();
        String query = predefinedDataset.getQuery();
        boolean active = predefinedDataset.isActive();
        int state = predefinedDataset.getState();
        
        initContainer(sw,serviceUrl, sw.msg("dataset") + identifier, identifier, query, active, state, false);
    }
    
    /**
     * Lays out a GridBagLayout panel; editButtons selects form mode (name field, apply, cancel) or
     * detail mode (status, active box, delete, reset, cancel). The query area is added in both
     * modes but is editable only in form mode.
     */
    private void initContainer(final SwingFactory sw,String serviceUrl, String title, String identifier, String query,
            boolean active, int state, boolean editButtons) {
        
        JPanel datasetPanel = sw.createPanel(new GridBagLayout());
        datasetPanel.setBorder(sw.createTitledBorder(title));
        serviceURL=serviceUrl;
        JTextField titleField = sw.createTextField(null);
        if(editButtons) {
            sw.addLabel(datasetPanel, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST,
                    new Insets(0, 0, 0, 3)), "name");
            titleField.setColumns(30);
            titleField.setText(identifier);
            if(!editButtons) {
                titleField.setEditable(false);
            }
            datasetPanel.add(titleField, sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));
            
        } else {
            sw.addLabel(datasetPanel, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST,
                    new Insets(0, 0, 0, 3)), "status");
            titleField.setColumns(30);
            // Maps the stored state code to status text: 0 empty, 1 processing, 2 available plus
            // the dataset URL, 3 error; any other value leaves the field blank.
            switch(state) {
                case 0:
                    titleField.setText(sw.msg("empty"));
                    break;
                case 1:
                    titleField.setText(sw.msg("processing"));
                    break;
                case 2:
                    // The URL is derived from the service URL and the identifier, so it shows only
                    // once the dataset is in state 2.
                    String available = sw.msg("available") + ": " + 
                            new PredefinedDatasetUrl(serviceUrl, identifier).getDatasetUrl();
                    titleField.setText(available);
                    // Moves the caret to the start so the 30-column field shows the beginning of
                    // the long available-plus-URL text.
                    titleField.setCaretPosition(0);
                    break;
                case 3:
                    titleField.setText(sw.msg("error"));
                    break;
            }
            titleField.setEditable(false);
            datasetPanel.add(titleField, sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));
            sw.addLabel(datasetPanel, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST,
                    new Insets(0, 0, 0, 3)), "active");
            JCheckBox activeBox = sw.createCheckBox("", active);
            // Each toggle calls the store at once with the new checked state; the panel stays
            // open.
            activeBox.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    JCheckBox source = (JCheckBox)e.getSource();
                    if(source.isSelected()) {
                        activatePredefinedDataset();
                    } else {
                        deactivatePredefinedDataset();
                    }
                }
            });
            datasetPanel.add(activeBox, sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));
            
        }
        sw.addLabel(datasetPanel, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST,
                new Insets(0, 0, 0, 3)), "query");
        JTextArea textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText(query);
        if(!editButtons) {
            textArea.setEditable(false);
        }
        JScrollPane areaScrollPane = new JScrollPane(textArea);
        areaScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // A fixed 100x100 preferred size keeps the area from growing with long queries; the scroll
        // pane takes the overflow.
        areaScrollPane.setPreferredSize(new Dimension(100, 100));
        datasetPanel.add(areaScrollPane, sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.HORIZONTAL));
        
        if(editButtons) {
            JButton applyButton = sw.createButton(sw.msg("apply"));
            applyButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Reads the fields rather than the locals; they are assigned at the end of
                        // initContainer, before any click can occur.
                        addPredefinedDataset(m_titleField.getText(), m_textArea.getText());
                        // Reached only when validation passed, so a rejected entry stays in the
                        // form for correction.
                        clear();
                        hide();
                        m_predefinedDatasetProperties.showDatasetPanel();
                        m_predefinedDatasetProperties.showActionsPanel();
                        
                    } catch(final ValidationException e1) {
                        // The dialog is queued to run after this handler returns; its text is
                        // looked up from the exception's message key with its parameters, and its
                        // title from its property key.
                        SwingUtilities.invokeLater(new Runnable() {
                            
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(null, 
                                        m_sw.getMessageResources().getMessage(null, e1.getMessage(), 
                                                e1.getFilterParams()), 
                                                m_sw.getMessageResources().getMessage(null, e1.getPropertyKey(), 
                                                        new Object[0]), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });
            JButton cancelButton = sw.createButton(sw.msg("cancel"));
            cancelButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    clear();
                    hide();
                    m_predefinedDatasetProperties.showDatasetPanel();
                    m_predefinedDatasetProperties.showActionsPanel();
                }
            });
            sw.addLabel(datasetPanel, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST,
                    new Insets(0, 0, 0, 3)), "");
            datasetPanel.add(applyButton, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST,
                    new Insets(0, 0, 0, 3)));
            datasetPanel.add(cancelButton, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST));
            
        } else {
            JButton deleteButton = sw.createButton(sw.msg("delete"));
            deleteButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Removes the row from the store by ObjectID, then from the table model,
                    // before the view is cleared and hidden.
                    removePredefinedDataset();
                    clear();
                    hide();
                    m_predefinedDatasetProperties.showDatasetPanel();
                    m_predefinedDatasetProperties.showActionsPanel();
                }
            });
            JButton resetButton = sw.createButton(sw.msg("reset"));
            resetButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Resets the row in store and table; the panel stays open and its status text
                    // becomes the empty label, matching state 0.
                    resetPredefinedDataset();
                    m_titleField.setText(sw.msg("empty"));
                }
            });
            JButton cancelButton = sw.createButton(sw.msg("cancel"));
            cancelButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    clear();
                    hide();
                    m_predefinedDatasetProperties.showDatasetPanel();
                    m_predefinedDatasetProperties.showActionsPanel();
                }
            });
            sw.addLabel(datasetPanel, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST,
                    new Insets(0, 0, 0, 3)), "");
            datasetPanel.add(deleteButton, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST,
                    new Insets(0, 0, 0, 3)));
            datasetPanel.add(resetButton, sw.gbConstrain(1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST,
                    new Insets(0, 0, 0, 3)));
            datasetPanel.add(cancelButton, sw.gbConstrain(0, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST));
        }
        // Stored after all listeners are attached; the listeners dereference these fields only
        // when they fire.
        m_datasetPanel = datasetPanel;
        m_titleField = titleField;
        m_textArea = textArea;
        
    }
    
    public void show() {
        m_datasetPanel.setVisible(true);
    }
    
    public void hide() {
        m_datasetPanel.setVisible(false);
    }
    
    /**
     * Null text empties both components, so the reused new-dataset form opens blank the next time
     * it is shown.
     */
    private void clear() {
        m_titleField.setText(null);
        m_textArea.setText(null);
    }
    
    /**
     * Validates, then saves a new dataset: the identifier must be non-blank and is trimmed (for
     * example "  roads " becomes "roads"), the query must parse as XML from its UTF-8 bytes, and
     * the trimmed identifier must be unique in the store. Each failure throws ValidationException
     * with a message key and the error.title key; the uniqueness failure also passes the
     * identifier as a message parameter.
     */
    private void addPredefinedDataset(String datasetName, String query) {
        String identifier = datasetName;
        if(identifier == null || identifier.trim().length() == 0) {
            throw new ValidationException("validation.value.identifier.empty", "error.title");
        } else {
            identifier = identifier.trim();
            
            try {
                // Any exception here, including one from a null query, is reported as an invalid
                // query.
                XMLUtil.parse(new ByteArrayInputStream(query.getBytes("UTF-8")));
            } catch(Exception ex) {
                throw new ValidationException("validation.value.query.invalid", "error.title");
            }
            
            if(m_predefinedDatasets.checkUniqueIdentifier(identifier)) {
                // The service URL is read from the properties object at click time, not from this
                // panel.
                m_predefinedDatasets.addPredefinedDataset(identifier, query,m_predefinedDatasetProperties.getServiceUrl());
                // Tells the table model to pick up the rows just added to the store.
                m_predefinedDatasetProperties.addNewPredefinedDatasets();
            } else {
                throw new ValidationException("validation.value.identifier.notunique", "error.title", 
                        identifier);
            }
        }
        
    }
    
    private void removePredefinedDataset() {
        // The store is changed first, then the table model, for the same ObjectID.
        m_predefinedDatasets.removePredefinedDataset(m_predefinedDatasetId);
        m_predefinedDatasetProperties.removePredefinedDataset(m_predefinedDatasetId);
    }
    
    private void resetPredefinedDataset() {
        m_predefinedDatasets.resetPredefinedDataset(m_predefinedDatasetId);
        m_predefinedDatasetProperties.resetPredefinedDataset(m_predefinedDatasetId);
    }
    
    private void activatePredefinedDataset() {
        m_predefinedDatasets.activatePredefinedDataset(m_predefinedDatasetId);
    }
    
    private void deactivatePredefinedDataset() {
        m_predefinedDatasets.deactivatePredefinedDataset(m_predefinedDatasetId);
    }
    
    private void retrieveNewPredefinedDatasets() {
        Iterator<PredefinedDatasets.PredefinedDatasetRow> result = m_predefinedDatasets.getNewPredefinedDatasets().iterator();
        while(result.hasNext()) {
            PredefinedDatasetInputPanel pdip = new PredefinedDatasetInputPanel(m_sw, 
                    result.next(),m_predefinedDatasets,m_predefinedDatasetProperties,null);
            m_predefinedDatasetsContainer.add(pdip.getDatasetInput(), 
                    m_sw.gbConstrain(0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH), 3);
            pdip.revalidate();
            m_predefinedDatasetsContainer.repaint();
        }
    }
    
}
