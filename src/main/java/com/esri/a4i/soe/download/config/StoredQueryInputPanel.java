/*
 * Swing panel that lists, creates and deletes WFS stored queries for one service. The add
 * constructor builds an editable text area with Test, Apply and Cancel. The other two constructors
 * build a read-only text area with Delete and Cancel. Test parses the CreateStoredQuery text,
 * stores its StoredQueryDefinition id in newStoredQueryId and checks that id is unique. It then
 * sends the extracted wfs:Query to the DAO. Apply saves only the exact text that last passed Test,
 * along with that id. After saving, deleting or cancelling, the panel clears and hides itself and
 * asks StoredQueryProperties to show its dataset and actions panels again.
 */
package com.esri.a4i.soe.download.config;

import com.esri.a4i.soe.common.config.SwingFactory;
import com.esri.a4i.soe.common.config.ValidationException;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.a4i.soe.common.xml.DOMUtil;
import com.esri.a4i.soe.common.xml.XMLUtil;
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
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StoredQueryInputPanel {

    /**
     * Built by initContainer; show and hide toggle its visibility.
     */
    private Container m_storedQueryPanel;
    /**
     * Listeners read this field only when a button is clicked, after initContainer has assigned
     * it.
     */
    private JTextArea m_textArea;
    private StoredQueryDao storedQueryDao;
    private Container m_storedQueriesContainer;
    private SwingFactory m_sw;
    /**
     * Id of the dataset shown in read-only mode, used by Delete; it stays null in the add
     * constructor.
     */
    private String storedQueryId;
    private StoredQueryProperties m_storedQueryProperties;
    /**
     * Id read by the latest test; it is reset to "" at the start of every test, so a test that
     * fails before reading an id leaves it empty and Apply refuses to save.
     */
    private String newStoredQueryId = "";

    /** Editor text of the last successful test. Apply saves only this text. */
    private String testedQuery = "";

    /**
     * Used for the input panel to add new dataset
     */
    public StoredQueryInputPanel(SwingFactory sw, String serviceUrl, String title,
            StoredQueryDao storedQueryDao, Container storedQueryContainer, StoredQueryProperties storedQueryProperties) {
        this.storedQueryDao = storedQueryDao;
        this.m_storedQueriesContainer = storedQueryContainer;
        this.m_sw = sw;
        this.m_storedQueryProperties = storedQueryProperties;
        // An empty identifier and query with editButtons true give an empty, editable area with
        // Test, Apply and Cancel.
        initContainer(sw, title, "", "", true);
    }

    /**
     * Used for the panel to show selected dataset
     */
    public StoredQueryInputPanel(SwingFactory sw, StoredQueryRow storedQueryRow,
            StoredQueryDao storedQueryDao, StoredQueryProperties storedQueryProperties, String serviceUrl) {
        this.storedQueryDao = storedQueryDao;
        this.m_storedQueryProperties = storedQueryProperties;
        this.storedQueryId = storedQueryRow.getIdentifier();
        initContainer(sw, storedQueryRow, serviceUrl);
    }

    /**
     * Used for the read only panel to edit existing datasets
     */
    public StoredQueryInputPanel(SwingFactory sw, StoredQueryDao storedQueryDao, StoredQueryProperties storedQueryProperties,
            String identifier, String query) {
        this.storedQueryDao = storedQueryDao;
        this.m_storedQueryProperties = storedQueryProperties;
        this.storedQueryId = identifier;
        // Title is the "dataset" message followed by the identifier, e.g. "Dataset " + "sq1";
        // editButtons false makes the area read-only with Delete and Cancel.
        initContainer(sw, sw.msg("dataset") + identifier, identifier, query, false);
    }

    public Container getStoredQueryInputPanel() {
        return m_storedQueryPanel;
    }

    /**
     * Revalidates the stored query panel.
     */
    public void revalidate() {
        ((JPanel) m_storedQueryPanel).revalidate();
    }

    /**
     * Takes the identifier and query from the row and builds the same read-only panel as the
     * identifier/query constructor.
     */
    private void initContainer(SwingFactory sw, StoredQueryRow storedQueryRow, String serviceUrl) {
        String identifier = storedQueryRow.getIdentifier();
        String query = storedQueryRow.getQuery();
        initContainer(sw, sw.msg("dataset") + identifier, identifier, query, false);
    }

    /**
     * editButtons chooses the mode: an editable area with Test, Apply and Cancel, or a read-only
     * area with Delete and Cancel.
     */
    private void initContainer(SwingFactory sw, String title, String identifier, final String query, boolean editButtons) {
        JPanel storedQueryPanel = sw.createPanel(new GridBagLayout());
        storedQueryPanel.setBorder(sw.createTitledBorder(title));
        JTextArea textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText(query);
        if (!editButtons) {
            textArea.setEditable(false);
        }
        JScrollPane areaScrollPane = new JScrollPane(textArea);
        areaScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // A 100x100 preferred size with an always-visible vertical scroll bar keeps long queries
        // scrollable, not growing the layout.
        areaScrollPane.setPreferredSize(new Dimension(100, 100));
        storedQueryPanel.add(areaScrollPane, sw.gbConstrain(0, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL));
        if (editButtons) {
            final JButton testButton = sw.createButton(sw.msg("test"));
            final JButton applyButton = sw.createButton(sw.msg("apply"));
            // Apply stays hidden until a test succeeds; the two buttons are toggled together so
            // only one of them shows.
            applyButton.setVisible(false);
            JButton cancelButton = sw.createButton(sw.msg("cancel"));
            testButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // testStoredQuery itself throws ValidationException for parse, id,
                        // uniqueness or DAO failures, which the catch below turns into a dialog.
                        String response = testStoredQuery(m_textArea.getText());
                        // The service's error markers are shown by replacing the editor text with
                        // the response, so the user sees the errors in place of the query.
                        if (response.contains("iiWFSSyntaxErrors") || response.contains("namespace resolution")) {
                            m_textArea.setText(response);
                            testButton.setVisible(true);
                            applyButton.setVisible(false);
                            throw new ValidationException("validation.value.query.invalid", "error.title");
                        }
                        // The exact tested text is recorded; any later edit makes Apply reject the
                        // text until it is tested again.
                        testedQuery = m_textArea.getText();
                        testButton.setVisible(false);
                        applyButton.setVisible(true);
                    } catch (final ValidationException e1) {

                        // The dialog and button reset are queued with invokeLater, so they run
                        // after this listener has returned.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                testButton.setVisible(true);
                                applyButton.setVisible(false);
                                // Both the exception message and its property key are looked up as
                                // message keys, the first with the exception's filter parameters,
                                // giving the dialog text and title.
                                JOptionPane.showMessageDialog(null,
                                        m_sw.getMessageResources().getMessage(null, e1.getMessage(), e1.getFilterParams()),
                                        m_sw.getMessageResources().getMessage(null, e1.getPropertyKey(), new Object[0]),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            applyButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Empty when no test has yet read an id since the last reset.
                        if (newStoredQueryId.length() == 0) {
                            throw new ValidationException("validation.value.identifier.empty", "error.title", newStoredQueryId);
                        }
                        // Compares the current editor text with the last tested text, so an edit
                        // made after Test is refused.
                        if (!m_textArea.getText().equals(testedQuery)) {
                            throw new ValidationException("validation.value.query.invalid", "error.title");
                        }
                        // Saved under the id read by the last test, not re-read from the current
                        // text.
                        addStoredQuery(m_textArea.getText(), newStoredQueryId);
                        // After a save the editor is emptied and hidden, the buttons return to the
                        // Test state, and the parent panels are shown again.
                        clear();
                        hide();
                        testButton.setVisible(true);
                        applyButton.setVisible(false);
                        m_storedQueryProperties.showDatasetPanel();
                        m_storedQueryProperties.showActionsPanel();
                    } catch (final ValidationException e1) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                testButton.setVisible(true);
                                applyButton.setVisible(false);
                                JOptionPane.showMessageDialog(null,
                                        m_sw.getMessageResources().getMessage(null, e1.getMessage(), e1.getFilterParams()),
                                        m_sw.getMessageResources().getMessage(null, e1.getPropertyKey(), new Object[0]),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });

                    }
                }
            });

            // Cancel saves nothing; testedQuery and newStoredQueryId keep their values until the
            // next test resets them.
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    clear();
                    hide();
                    testButton.setVisible(true);
                    applyButton.setVisible(false);
                    m_storedQueryProperties.showDatasetPanel();
                    m_storedQueryProperties.showActionsPanel();
                }
            });

            // An empty label is added ahead of the buttons.
            sw.addLabel(storedQueryPanel, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)), "");
            storedQueryPanel.add(testButton, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));
            storedQueryPanel.add(applyButton, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST));
            storedQueryPanel.add(cancelButton, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));
        } else {
            JButton deleteButton = sw.createButton(sw.msg("delete"));
            deleteButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // If removal fails, an error dialog is shown and the panel is neither cleared
                    // nor hidden.
                    try {
                        // Removal updates the backend first and the UI list only on success.
                        removeStoredQuery();
                    } catch (final ValidationException e1) {
                        // Unlike the Test and Apply handlers, this dialog is shown directly inside
                        // the listener.
                        JOptionPane.showMessageDialog(null, sw.getMessageResources().getMessage(null, e1.getMessage(),
                                e1.getFilterParams()), sw.getMessageResources().getMessage(null, e1.getPropertyKey(),
                                        new Object[0]), JOptionPane.ERROR_MESSAGE);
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
                public void actionPerformed(ActionEvent e) {
                    clear();
                    hide();
                    m_storedQueryProperties.showDatasetPanel();
                    m_storedQueryProperties.showActionsPanel();
                }
            });

            sw.addLabel(storedQueryPanel, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)), "");
            storedQueryPanel.add(deleteButton, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)));
            storedQueryPanel.add(cancelButton, sw.gbConstrain(0, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST));
        }

        this.m_storedQueryPanel = storedQueryPanel;
        this.m_textArea = textArea;
    }

    public void show() {
        this.m_storedQueryPanel.setVisible(true);
    }

    public void hide() {
        this.m_storedQueryPanel.setVisible(false);
    }

    private void clear() {
        // Setting null text empties the text area.
        this.m_textArea.setText(null);
    }

    /**
     * Validates a CreateStoredQuery document, extracts its wfs:Query with parameter tokens
     * blanked, runs it through the DAO and returns the raw response for the Test handler to
     * inspect.
     */
    private String testStoredQuery(String query) {
        try {
            // Retrieve StoredQueryDefinition id and Parameter elements.
            newStoredQueryId = "";
            // The text is encoded as UTF-8 before parsing.
            Document storedQueryDom = XMLUtil.parse(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)));
            // Paths use the wfs prefix, so the id is found only on a prefixed
            // StoredQueryDefinition element.
            Node storedQueryDef = DOMUtil.getNode(storedQueryDom, "//wfs:StoredQueryDefinition");
            // The id attribute passes through ValueUtil.chkStr; an empty result is rejected just
            // below.
            newStoredQueryId = ValueUtil.chkStr(DOMUtil.getNodeAttributeValue(storedQueryDef, "id"));
            if (newStoredQueryId.length() == 0) {
                throw new ValidationException("validation.value.identifier.empty", "error.title", newStoredQueryId);
            }
            // The id must be unused both in the panel's own list and, according to the DAO, for
            // this service.
            if (!isUniqueIdentifier(newStoredQueryId) || !storedQueryDao.isUniqueIdentifier(newStoredQueryId,
                    m_storedQueryProperties.getServiceName())) {
                throw new ValidationException("validation.value.identifier.notunique", "error.title", newStoredQueryId);
            }
            NodeList parameters = DOMUtil.getNodeList(storedQueryDom, "//wfs:Parameter");
            // Parameters are only substituted when both a Query element and at least one Parameter
            // exist.
            Node queryNd = DOMUtil.getNode(storedQueryDom, "//wfs:Query");
            //if a query is using parameters
            if (queryNd != null && parameters != null && parameters.getLength() > 0) {
                // Add all WFS namespace declarations from CreateStoredQuery element
                // to the Query element.
                Node createStoredQuery = DOMUtil.getNode(storedQueryDom, "//wfs:CreateStoredQuery");
                // The xmlns attributes of CreateStoredQuery are copied into the Query start tag,
                // so prefixes still resolve once Query is serialised alone; only a start tag
                // written exactly as "<wfs:Query " followed by a space is matched.
                String namespaces = DOMUtil.getNodeAttributes(createStoredQuery, "xmlns");
                query = query.replace("<wfs:Query ", "<wfs:Query " + namespaces + " ");
                // Replace Parameter tokens with literal values for preview.
                for (int i = 0; i < parameters.getLength(); i++) {
                    Node parameter = parameters.item(i);
                    String pname = DOMUtil.getNodeAttributeValue(parameter, "name");
                    // The parameter type is read but not used for the preview.
                    DOMUtil.getNodeAttributeValue(parameter, "type");
                    // Each token is replaced by one space, e.g. a parameter named "bbox" turns
                    // "${bbox}" into " ", so the query can run without values.
                    query = query.replace("${" + pname + "}", " ");
                }

            }
            // Parse a new dom to remove the CreateStoredQuery node.
            storedQueryDom = XMLUtil.parse(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)));
            storedQueryDef = DOMUtil.getNode(storedQueryDom, "//StoredQueryDefinition");
            queryNd = DOMUtil.getNode(storedQueryDom, "//wfs:Query");
            // Only the Query element is serialised and sent; the surrounding CreateStoredQuery
            // wrapper is dropped.
            query = DOMUtil.nodeToString(queryNd);
            // The XML declaration is removed only when it matches this exact text.
            query = query.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
            String response = "";
            try {
                // The response is returned even when it reports errors; the Test handler checks it
                // for error markers.
                response = storedQueryDao.testStoredQuery(query);
                return response;
            } catch (Exception e) {
                throw new ValidationException("validation.value.createStoredQuery", "error.title");
            }

        } catch (IllegalStateException e) {
            // The IllegalStateException's message becomes the message key of the dialog.
            throw new ValidationException(e.getMessage(), "error.title");
        } catch (TransformerException e) {
            throw new ValidationException("validation.value.createStoredQuery", "error.title");
        } catch (XPathExpressionException xe) {
            throw new ValidationException("validation.value.createStoredQuery", "error.title");
        }
    }

    /**
     * Checks only the ids known to the properties panel; the DAO check is separate.
     */
    private boolean isUniqueIdentifier(String newStoredQueryId) {
        return m_storedQueryProperties.isIdUnique(newStoredQueryId);
    }

    /**
     * Checks that the text parses, then saves the full CreateStoredQuery text under the given id
     * and service name.
     */
    private void addStoredQuery(String query, String newStoredQueryId) {
        try {
            // Check well-formedness of the input CreateStoredQuery document.
            XMLUtil.parse(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)));
            boolean isSuccessful = storedQueryDao.addStoredQuery(query, m_storedQueryProperties.getServiceName(), newStoredQueryId);
            if (!isSuccessful) {
                throw new ValidationException("Database error occurred. Check log files for details.", "error.title");
            }

        } catch (Exception e) {
            // The catch takes every Exception, so a false result from the DAO is reported with the
            // query.invalid key too.
            throw new ValidationException("validation.value.query.invalid", "error.title");
        }
    }

    /**
     * The UI entry is removed only after the backend removal reports success, so a failed delete
     * leaves both unchanged.
     */
    private void removeStoredQuery() {
        boolean isSuccessful = storedQueryDao.removeStoredQueryFromBackend(storedQueryId, m_storedQueryProperties.getServiceName());
        if (!isSuccessful) {
            throw new ValidationException("Database error occurred. Check log files for details.", "error.title");
        }
        m_storedQueryProperties.removeStoredQueryFromUI(storedQueryId);
    }
}
