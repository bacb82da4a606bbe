package com.esri.a4i.soe.config.download;

import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.a4i.soe.common.xml.DOMUtil;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.config.common.SwingFactory;
import com.esri.a4i.soe.config.common.ValidationException;
import com.esri.a4i.soe.download.dao.StoredQueryDao;
import com.esri.a4i.soe.download.dao.StoredQueryRow;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Panel to input stored query configurations.
 *
 */
public class StoredQueryInputPanel {

    /** XML editor text area. */
    private JTextArea m_textArea;

    /** The stored query input panel. */
    private Container m_storedQueryPanel;

    /** The parent of the datasets tab. */
    private Container m_storedQueriesContainer;

    /** Used to create labels, etc. */
    private SwingFactory m_sw;

    /**  Object to update properties data file. handles storedqueries */
    private StoredQueryProperties m_storedQueryProperties;

    private StoredQueryDao storedQueryDao;

    /**
     * Set only by the constructors that show an existing query. Delete sends this id to the
     * backend.
     */
    private String storedQueryId;

    /**
     * Filled from the id attribute during a test and reset to empty at the start of each test.
     * Apply refuses to save while it is empty.
     */
    private String newStoredQueryId = "";

    /** Editor text of the last successful test. Apply saves only this text. */
    private String testedQuery = "";

    /**
     * Constructor.
     *
     * @param sw       Builds Swing elements.
     * @param serviceUrl   service url.
     * @param title    Title for the panel.
     * @param storedQueryDao    stored Query Dao.
     * @param storedQueryContainer parent container of StoredQueryproperties.
     * @param storedQueryProperties parent class.
     */
    public StoredQueryInputPanel(final SwingFactory sw, final String serviceUrl, final String title,
            final StoredQueryDao storedQueryDao, final Container storedQueryContainer,
            final StoredQueryProperties storedQueryProperties) {
        this.storedQueryDao = storedQueryDao;
        m_storedQueriesContainer = storedQueryContainer;
        m_sw = sw;
        m_storedQueryProperties = storedQueryProperties;
        // true selects the editable form with test, apply and cancel buttons, starting with empty
        // text.
        initContainer(sw, title, "", "", true);
    }

    /**
     * Constructor.
     *
     * @param sw       Builds Swing elements.
     * @param storedQueryRow stored query row to display.
     * @param storedQueryDao   stored Query Dao.
     * @param storedQueryProperties parent class.
     * @param serviceUrl The service url.
     */
    public StoredQueryInputPanel(final SwingFactory sw, final StoredQueryRow storedQueryRow,
            final StoredQueryDao storedQueryDao, final StoredQueryProperties storedQueryProperties, final String serviceUrl) {
        // Read-only view of an existing row, with delete and cancel buttons.
        this.storedQueryDao = storedQueryDao;
        m_storedQueryProperties = storedQueryProperties;
        storedQueryId = storedQueryRow.getIdentifier();
        initContainer(sw, storedQueryRow, serviceUrl);
    }

    /**
     * Constructor.
     *
     * @param sw       Builds Swing elements.
     * @param storedQueryDao   stored Query Dao.
     * @param storedQueryProperties parent class.
     * @param identifier stored query idenrifier.
    * @param query stored query.
     */
    public StoredQueryInputPanel(final SwingFactory sw, final StoredQueryDao storedQueryDao,
            final StoredQueryProperties storedQueryProperties, final String identifier, final String query) {
        this.storedQueryDao = storedQueryDao;
        m_storedQueryProperties = storedQueryProperties;
        this.storedQueryId = identifier;
        // Read-only view. The title is the "dataset" message followed by the identifier.
        initContainer(sw, sw.msg("dataset") + identifier, identifier, query, false);
    }

    /**
     * Gets the panel containing the UI components that implement behavior
     * to add a new stored query.
     *
     * @return stored query input panel container.
     */
    public Container getStoredQueryInputPanel() {
        return m_storedQueryPanel;
    }

    /**
     * Triggers revalidation of the panel elements.
     */
    public void revalidate() {
        ((JPanel)m_storedQueryPanel).revalidate();
    }

    /**
     * Initializes the container.
     *
     * @param sw       Builds Swing elements.
     * @param storedQueryRow stored query row to display.
     * @param serviceUrl    serviceUrl.
     */
    private void initContainer(final SwingFactory sw, final StoredQueryRow storedQueryRow, final String serviceUrl) {
        String identifier = storedQueryRow.getIdentifier();
        String query = storedQueryRow.getQuery();
        initContainer(sw, sw.msg("dataset") + identifier, identifier, query, false);
    }

    /**
     * Initializes the container.
     *
     * @param sw       Builds Swing elements.
     * @param title    Title for the panel.
     * @param identifier    identifier.
     * @param query    query.
     * @param editButtons Flag indicating whether to create edit buttons.
     */
    private void initContainer(final SwingFactory sw, final String title, final String identifier, final String query,
            final boolean editButtons) {
        JPanel storedQueryPanel = sw.createPanel(new GridBagLayout());
        storedQueryPanel.setBorder(sw.createTitledBorder(title));

        JTextArea textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText(query);
        // Only the new-query form is editable; existing definitions are shown read-only.
        if (!editButtons)  {
            textArea.setEditable(false);
        }
        JScrollPane areaScrollPane = new JScrollPane(textArea);
        areaScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        areaScrollPane.setPreferredSize(new Dimension(100, 100));
        storedQueryPanel.add(areaScrollPane, sw.gbConstrain(0, 1, 1.0, 1.0, 2));

        if (editButtons) {
            final JButton testButton = sw.createButton(sw.msg("test"));
            final JButton applyButton = sw.createButton(sw.msg("apply"));
            // Apply stays hidden until a test succeeds, so the normal path always tests a query
            // before saving it.
            applyButton.setVisible(false);
            final JButton cancelButton = sw.createButton(sw.msg("cancel"));
            testButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent arg0) {
                    String response = "";
                    try {
                        // m_textArea is assigned at the end of initContainer. Listeners run only
                        // on a click, after construction, so the field is set by then.
                        response = testStoredQuery(m_textArea.getText());
                        // A test request can return normally but carry an error report. Either
                        // marker counts as a failure, and the report replaces the editor text so
                        // it can be read.
                        if (response.contains("iiWFSSyntaxErrors") || response.contains("namespace resolution")) {
                            m_textArea.setText(response);
                            testButton.setVisible(true);
                            applyButton.setVisible(false);
                            // Thrown inside the try so the catch below shows the same dialog as
                            // failures raised by testStoredQuery.
                            throw new ValidationException("validation.value.query.invalid", "error.title");
                        }
                        testedQuery = m_textArea.getText();
                        testButton.setVisible(false);
                        applyButton.setVisible(true);
                    } catch (final ValidationException e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                testButton.setVisible(true);
                                applyButton.setVisible(false);
                                // The exception message is looked up as a resource key and filled
                                // with the filter params. The property key names the dialog title.
                                JOptionPane.showMessageDialog(null, m_sw.getMessageResources().getMessage(null,
                                        e.getMessage(), e.getFilterParams()), m_sw.getMessageResources().getMessage(null,
                                                e.getPropertyKey(), new Object[0]), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            applyButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent arg0) {
                    try {
                        // Blocks a save when no test has yet read an id from the definition.
                        if (newStoredQueryId.length() == 0) {
                            throw new ValidationException("validation.value.identifier.empty", "error.title",
                                    newStoredQueryId);
                        }
                        // Blocks a save when the editor's text differs from the tested text.
                        if (!m_textArea.getText().equals(testedQuery)) {
                            throw new ValidationException("validation.value.query.invalid", "error.title");
                        }
                        // Saves the editor's text as it is at this moment.
                        addStoredQuery(m_textArea.getText(), newStoredQueryId);
                        clear();
                        hide();
                        testButton.setVisible(true);
                        applyButton.setVisible(false);
                        // A new timestamp gives isProcessed a different value on every save.
                        m_storedQueryProperties.getConfigProperties().setValue(null, "isProcessed",
                                String.valueOf(System.currentTimeMillis()));
                        m_storedQueryProperties.showDatasetPanel();
                        m_storedQueryProperties.showActionsPanel();

                    } catch (final ValidationException e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                testButton.setVisible(true);
                                applyButton.setVisible(false);
                                JOptionPane.showMessageDialog(null, m_sw.getMessageResources().getMessage(null,
                                        e.getMessage(), e.getFilterParams()), m_sw.getMessageResources().getMessage(null,
                                                e.getPropertyKey(), new Object[0]), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent arg0) {
                    clear();
                    hide();
                    testButton.setVisible(true);
                    applyButton.setVisible(false);
                    m_storedQueryProperties.showDatasetPanel();
                    m_storedQueryProperties.showActionsPanel();
                }
            });

            sw.addLabel(storedQueryPanel, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE,
                    GridBagConstraints.WEST, new Insets(0, 0, 0, 3)), "");
            storedQueryPanel.add(testButton, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE,
                    GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));
            storedQueryPanel.add(applyButton, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE,
                    GridBagConstraints.WEST));
            storedQueryPanel.add(cancelButton, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE,
                    GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));
        } else {
            JButton deleteButton = sw.createButton(sw.msg("delete"));
            deleteButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent arg0) {
                    // If removal fails, an error dialog is shown and the panel is neither cleared
                    // nor hidden.
                    try {
                        removeStoredQuery();
                    } catch (final ValidationException e) {
                        JOptionPane.showMessageDialog(null, sw.getMessageResources().getMessage(null,
                                e.getMessage(), e.getFilterParams()), sw.getMessageResources().getMessage(null,
                                        e.getPropertyKey(), new Object[0]), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    clear();
                    hide();
                    m_storedQueryProperties.showDatasetPanel();
                    m_storedQueryProperties.showActionsPanel();
                }
            });

            JButton cancelButton = sw.createButton(sw.msg("cancel"));
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent arg0) {
                    clear();
                    hide();
                    m_storedQueryProperties.showDatasetPanel();
                    m_storedQueryProperties.showActionsPanel();
                }
            });

            sw.addLabel(storedQueryPanel, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE,
                    GridBagConstraints.WEST, new Insets(0, 0, 0, 3)), "");
            storedQueryPanel.add(deleteButton, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE,
                    GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));
            storedQueryPanel.add(cancelButton, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.NONE,
                    GridBagConstraints.WEST));
        }
        m_storedQueryPanel = storedQueryPanel;
        // Assigned last. The listeners above read these fields only when a button is clicked.
        m_textArea = textArea;
    }

    /**
     * Shows the panel.
     */
    public void show() {
        m_storedQueryPanel.setVisible(true);
    }

    /**
     * Hides the panel.
     */
    public void hide() {
        m_storedQueryPanel.setVisible(false);
    }

    /**
     * Clears the panel fields.
     */
    private void clear() {
        // Setting null empties the editor.
        m_textArea.setText(null);
    }

    /**
     * Checks the identifier of the stored query definition, replaces its parameter placeholders with blanks and
     * sends the contained query to the backend for testing.
     *
     * @param storedProcedure Stored query.
     * @throws ValidationException if faild.
     * @return the response of the test request.
     */
    private String testStoredQuery(final String storedProcedure) {
        String response = "";
        try {
            String query = storedProcedure;
            // Reset first so a failed parse cannot leave an id from an earlier test.
            newStoredQueryId = "";
            Document storedQueryDom = XMLUtil.parse(new ByteArrayInputStream(query.getBytes(Charset.forName("UTF-8"))));
            Node storedQueryDef = DOMUtil.getNode(storedQueryDom, "//wfs:StoredQueryDefinition");
            // The id comes from the first StoredQueryDefinition found anywhere in the document.
            newStoredQueryId = ValueUtil.chkStr(DOMUtil.getNodeAttributeValue(storedQueryDef, "id"));
            if (newStoredQueryId.length() == 0) {
                throw new ValidationException("validation.value.identifier.empty", "error.title",
                        newStoredQueryId);
            }
            // The id is checked against both the table and the backend for this service.
            if (!isUniqueIdentifier(newStoredQueryId)
                    || !storedQueryDao.isUniqueIdentifier(newStoredQueryId, m_storedQueryProperties.getServiceName())) {
                throw new ValidationException("validation.value.identifier.notunique", "error.title",
                        newStoredQueryId);
            }
            NodeList parameters = DOMUtil.getNodeList(storedQueryDom, "//wfs:Parameter");
            Node queryNd = DOMUtil.getNode(storedQueryDom, "//wfs:Query");
            // Namespace copying and placeholder removal happen only when a wfs:Query exists and at
            // least one wfs:Parameter is declared.
            if (queryNd != null && parameters != null && parameters.getLength() > 0) {
                Node createStoredQuery = DOMUtil.getNode(storedQueryDom, "//wfs:CreateStoredQuery");
                // Namespace declarations of CreateStoredQuery are copied onto the wfs:Query start
                // tag so the Query element can later be cut out and still resolve its prefixes.
                // Only start tags written as "<wfs:Query " with a space match.
                String namespaces = DOMUtil.getNodeAttributes(createStoredQuery, "xmlns");
                query = query.replace("<wfs:Query ", "<wfs:Query " + namespaces + " ");
                for (int i = 0; i < parameters.getLength(); i++) {
                    Node parameter = parameters.item(i);
                    String pname = DOMUtil.getNodeAttributeValue(parameter, "name");
                    DOMUtil.getNodeAttributeValue(parameter, "type");
                    // Each ${name} placeholder becomes one blank, e.g. "${bbox}" becomes " ". The
                    // type attribute is read but not used.
                    query = query.replace("${" + pname + "}", " ");
                }
            }
            // Parsing again checks that the substituted text is still well-formed XML.
            storedQueryDom = XMLUtil.parse(new ByteArrayInputStream(query.getBytes(Charset.forName("UTF-8"))));
            storedQueryDef = DOMUtil.getNode(storedQueryDom, "//StoredQueryDefinition");
            queryNd = DOMUtil.getNode(storedQueryDom, "//wfs:Query");
            // Only the wfs:Query element is sent for testing, not the whole definition.
            query = DOMUtil.nodeToString(queryNd);
            // Removes only this exact declaration form; any other spelling of the declaration
            // stays in the string.
            query = query.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
            try {
                // Any failure of the backend call maps to one generic message key.
                response = storedQueryDao.testStoredQuery(query);
            } catch (Exception e) {
                throw new ValidationException("validation.value.createStoredQuery", "error.title");
            }
        } catch (IllegalStateException e) {
            // The message of an IllegalStateException is used directly as the resource key.
            throw new ValidationException(e.getMessage(), "error.title");
        } catch (TransformerException e) {
            throw new ValidationException("validation.value.createStoredQuery", "error.title");
        } catch (XPathExpressionException xe) {
            throw new ValidationException("validation.value.createStoredQuery", "error.title");
        }
        return response;

    }

    /**
     * Checks the stored query identifier against the identifiers shown in the table.
     *
     * @param newStoredQueryId Stored Query ID.
     * @return the result of the table lookup.
     * @throws ValidationException if failed.
     */
    private boolean isUniqueIdentifier(final String newStoredQueryId) {
        return m_storedQueryProperties.isIdUnique(newStoredQueryId);
    }

    /**
     * Adds stored query to database.
     *
     * @param query stored query to be added.
     * @param newStoredQueryId unique id for newly added stored query.
     * @throws ValidationException if faild.
    */
    private void addStoredQuery(final String query, final String newStoredQueryId) {
        try {
            // Parsed only to reject malformed XML before it reaches the DAO.
            XMLUtil.parse(new ByteArrayInputStream(query.getBytes(Charset.forName("UTF-8"))));
            boolean isSuccessful = storedQueryDao.addStoredQuery(query, m_storedQueryProperties.getServiceName(),
                    newStoredQueryId);
            if (!isSuccessful) {
                // This is also caught below, so every failure reaches the caller as
                // validation.value.query.invalid.
                throw new ValidationException("Database error occurred. Check log files for details.", "error.title");
            }
        } catch (Exception e) {
            throw new ValidationException("validation.value.query.invalid", "error.title");
        }
    }

    /**
     * Removes stored query from database and refreshes ui if successful.
     *
     * @throws ValidationException if faild.
    */
    private void removeStoredQuery() {
        // The table and isProcessed are updated only after the backend removal succeeds.
        boolean isSuccessful = storedQueryDao.removeStoredQueryFromBackend(storedQueryId,
                m_storedQueryProperties.getServiceName());
        if (!isSuccessful) {
            throw new ValidationException("Database error occurred. Check log files for details.", "error.title");
        }
        m_storedQueryProperties.removeStoredQueryFromUI(storedQueryId);
        m_storedQueryProperties.getConfigProperties().setValue(null, "isProcessed",
                String.valueOf(System.currentTimeMillis()));
    }
}
