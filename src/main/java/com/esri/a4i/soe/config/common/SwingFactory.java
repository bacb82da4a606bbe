package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.config.view.ViewServicePropPage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Factory class to provide configured swing component.
 */
public class SwingFactory {

    /**
     * The dark blue {@link Color} which should be used for headline/title text.
     */
    public static final Color COLOR_HEADLINE = new Color(0x02, 0x3A, 0x73);

    /**
     * The {@link MessageResources} which should be used to localize all texts.
     */
    private MessageResources m_messageResources;

    /**
     * Constructor which initializes the {@link SwingFactory}.
     *
     * @param messageResources the {@link MessageResources} which is used
     * to localize the UI.
     * @throws IllegalArgumentException if the provided messageResources is null.
     */
    public SwingFactory(MessageResources messageResources) {
        // A null resources object is rejected here, so msg and every label helper can rely on it
        // without further checks.
        if (messageResources == null) {
            throw new IllegalArgumentException("'messageResources' must not be null!");
        }
        m_messageResources = messageResources;

        // The look and feel is a global UIManager setting, so it applies to every Swing component
        // created afterwards in the process, not only to this factory's components.
        try {
            // Make Java UIs look like normal desktop apps.
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // the default look and feel stays in use
        }
    }

    /**
     * Returns the used {@link MessageResources}.
     *
     * @return the used {@link MessageResources}.
     */
    public MessageResources getMessageResources() {
        return m_messageResources;
    }

    /**
     * Creates a titled border with the provided title.
     *
     * @param title the title which should be shown in the border
     * @return the new created border.
     */
    public Border createTitledBorder(String title) {
        TitledBorder b = BorderFactory.createTitledBorder(title);
        // All titled sections share the headline color, so their titles look alike.
        b.setTitleColor(SwingFactory.COLOR_HEADLINE);
        return b;
    }

    /**
     * Creates a new {@link JFrame} with the provided layout and localized title.
     *
     * @return the new {@link JFrame}
     */
    public JFrame createFrame(LayoutManager layoutManager, String titleKey, Object... titleKeyParams) {
        // A null or empty title key gives an empty frame title, because msg returns "" for it.
        JFrame frame = new JFrame(msg(titleKey, titleKeyParams));
        frame.getContentPane().setLayout(layoutManager);
        return frame;
    }

    /**
     * Creates a new {@link Font} instance which should be used to show all texts.
     *
     * @return the new {@link Font} instance
     */
    public Font createFont() {
        // Each call returns a new 8 point plain SansSerif font, so a caller that derives or
        // changes it does not affect other components.
        return new Font("SansSerif", Font.PLAIN, 8);
    }

    /**
     * Creates a panel with transparent background.
     *
     * @param layoutManager the layout manager which the panel should use
     * @return the created {@link JPanel}
     */
    public JPanel createPanel(LayoutManager layoutManager) {
        JPanel panel = new JPanel(layoutManager);
        // The panel is not opaque, so the parent's background shows through nested panels.
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Creates a scroll pane for a given component.
     *
     * @param component the view which should be scrollable
     * @return the created JScrollPane
     */
    public JScrollPane createScrollPane(Component component){
        JScrollPane scroller = new JScrollPane(component);
        // One wheel notch or arrow click scrolls 21 pixels instead of the scroll bar's default
        // step.
        scroller.getVerticalScrollBar().setUnitIncrement(21);
        return scroller;
    }

    /**
     * Creates a simple label with the provided value. No other localization process will
     * be done with the provided value.
     *
     * @param value the value to be used as text of the label
     * @return a new label
     */
    public JLabel createLabelWithValue(String value) {
        return new JLabel(value);
    }

    /**
     * Creates a simple label with the localized text of the provided key and parameters.
     *
     * @param titleKey the key for the text for the label
     * @param titleKeyParams the parameters which will be provided during localization
     * @return a new label
     */
    public JLabel createLabel(String titleKey, Object... titleKeyParams) {
        return createLabelWithValue(msg(titleKey, titleKeyParams));
    }

    /**
     * Creates a simple label with the localized text of the provided key and parameters
     * and adds it to the provided container.
     *
     * @param container the container in which the label should be added
     * @param titleKey the key for the text for the label
     * @param titleKeyParams the parameters which will be provided during localization
     * @return a new label placed in the provided container
     */
    public JLabel addLabel(Container container, Object layoutConstrains, String titleKey, Object... titleKeyParams) {
        JLabel label = createLabel(titleKey, titleKeyParams);
        // layoutConstrains is passed to Container.add unchanged, so it must suit the container's
        // layout manager, e.g. GridBagConstraints for a GridBagLayout.
        container.add(label, layoutConstrains);
        return label;
    }

    /**
     * Creates a simple label with the provided text
     * and adds it to the provided container.
     *
     * @param container the container in which the label should be added
     * @param value the text of the label
     * @return a new label placed in the provided container
     */
    public JLabel addLabelWithValue(Container container, Object layoutConstrains, String value) {
        JLabel label = createLabelWithValue(value);
        container.add(label, layoutConstrains);
        return label;
    }

    /**
     * Helper to create a new {@link GridBagConstraints} instance with
     * the provided configuration.
     *
     * @param gw the colum span to use
     * @param gh the row span to use
     * @param wx he horizontal distribution weight (between 0 and 1)
     * @param wy the vertical distribution weight (between 0 and 1)
     * @param fill how the component should be filled (Horizontal, Vertical, Both, None). See {@link GridBagConstraints}.
     * @return the new instance
     */
    public GridBagConstraints gbConstrain(int gw, int gh, double wx, double wy,
            int fill) {
        // Uses a centered anchor and zero insets.
        return gbConstrain(gw, gh, wx, wy, fill, GridBagConstraints.CENTER, null);
    }

    /**
     * Helper to create a new {@link GridBagConstraints} instance with
     * the provided configuration.
     *
     * @param gw the colum span to use
     * @param gh the row span to use
     * @param wx he horizontal distribution weight (between 0 and 1)
     * @param wy the vertical distribution weight (between 0 and 1)
     * @param fill how the component should be filled (Horizontal, Vertical, Both, None).
     * See {@link GridBagConstraints}.
     * @param anchor value for the anchor (like {@link GridBagConstraints#WEST}). See {@link GridBagConstraints}
     * @return the new instance
     */
    public GridBagConstraints gbConstrain(int gw, int gh, double wx,
            double wy, int fill, int anchor) {
        return gbConstrain(gw, gh, wx, wy, fill,
                anchor, null);
    }

    /**
     * Helper to create a new {@link GridBagConstraints} instance with
     * the provided configuration.
     *
     * @param gw the colum span to use
     * @param gh the row span to use
     * @param wx he horizontal distribution weight (between 0 and 1)
     * @param wy the vertical distribution weight (between 0 and 1)
     * @param fill how the component should be filled (Horizontal, Vertical, Both, None).
     * See {@link GridBagConstraints}.
     * @param anchor value for the anchor (like {@link GridBagConstraints#WEST}).
     * See {@link GridBagConstraints}
     * @return the new instance
     */
    public GridBagConstraints gbConstrain(int gw, int gh, double wx,
            double wy, int fill, int anchor, Insets insets) {
        // gridx and gridy stay RELATIVE, so components are placed in the order they are added. A
        // gridwidth of REMAINDER ends the current row.
        GridBagConstraints cons = new GridBagConstraints();
        cons.gridwidth = gw;
        cons.gridheight = gh;
        cons.weightx = wx;
        cons.weighty = wy;
        cons.fill = fill;
        cons.anchor = anchor;
        // Null insets become a new zero Insets, so each constraint object gets its own instance.
        cons.insets = insets != null ? insets : new Insets(0, 0, 0, 0);
        return cons;
    }

    /**
     * Returns the localized message for the given key by using
     * the {@link MessageResources} instance.
     *
     * @param key the key which value should be localized
     * @param keyParams the parameters for the message
     * @return the localized message.
     */
    public String msg(String key, Object... keyParams) {
        // A null or empty key gives "" without asking the resources, so a component can
        // deliberately be created without text.
        if(key == null || key.length() == 0){
            return ""; // intentional empty name of component
        }
        return getMessageResources().getMessage(null, key, keyParams);
    }

    /**
     * Translate message via {@link MessageUtil}
     *
     * @param pattern the pattern of the message to be translated
     * @param params the parameters for the message
     * @return the translated message
     */
    public String format(String pattern, Object... params) {
        return MessageUtil.formatMessage(pattern, params);
    }

    public LanguagePropertyTable createLanguagePropertyTable(
            LanguageModel languageModel,
            List<String> propertyKeys,
            ConfigurationProperties backedConfig) {
        LanguagePropertyTableModel languageTableModel = new DefaultLanguagePropertyTableModel(languageModel, propertyKeys, backedConfig);
        return new LanguagePropertyTable(languageTableModel, getMessageResources());
    }

    /**
     * Builds one row per key: a label localized from the key and a text field bound to the
     * property of the same key. The field spans the rest of the row, so the next label starts a
     * new row.
     */
    public JPanel createPropertyInputField( List<String> propertyKeys, ConfigurationProperties properties ){

        JPanel propertyPanel = createPanel( new GridBagLayout() );

        for( String prop: propertyKeys ){
            addLabel(propertyPanel,
                    gbConstrain(1, 1, 0.0, 0.0,
                    GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 2)),
                    prop);
            // The full key, including any validation block, becomes the field name, so a required
            // marker in it can colour the field.
            JTextField field = createTextField(properties.getValue(null, prop), prop);
            // The controller created next registers itself as action and focus listener. The
            // field's listener lists keep it reachable, so it is not stored.
            field.setActionCommand(prop);

            // do not show java-swing specific requirement specifier of name
            new TextInputController(field, properties, prop);

            propertyPanel.add(field,
                    gbConstrain(GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));
        }

        return propertyPanel;
    }

    public JPanel createPropertyInputFieldWithConformitySwitch( List<String> propertyKeys, ConfigurationProperties properties ){
        // The conformity row is appended below the property rows. Its label takes one column and
        // the combo box the rest of the row.
        JPanel propertyPanel = createPropertyInputField( propertyKeys, properties );
        addLabel(propertyPanel,
                gbConstrain(1, 1, 0.0, 0.0,
                GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 2)),
                "conformityStatement");

        JComboBox comboBox = createConformityComboBox(properties);

        propertyPanel.add(comboBox,
                gbConstrain(GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));
        return propertyPanel;
    }

    public JPanel createPropertyPositionSwitch( List<String> propertyKeys, ConfigurationProperties properties ){
        JPanel propertyPanel = createPanel( new GridBagLayout() );
        addLabel(propertyPanel,
                gbConstrain(2, 1, 0.0, 0.0,
                GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 2)),
                "primaryContactPersonPosition");

        JComboBox comboBox = createContactPositionComboBox(properties);

        propertyPanel.add(comboBox,
                gbConstrain(1, 1, 1.0, 0.0,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));
        return propertyPanel;
    }

    private JComboBox createContactPositionComboBox(final ConfigurationProperties properties) {
        // The order of these labels must match the indices in createPositionMap, because the
        // selected index is what gets mapped to the stored code.
        String[] positions = {msg("contact.primaryContactPersonPosition.iso.resourceProvider"), msg("contact.primaryContactPersonPosition.iso.custodian"),
            msg("contact.primaryContactPersonPosition.iso.owner"), msg("contact.primaryContactPersonPosition.iso.user"), msg("contact.primaryContactPersonPosition.iso.distributor"),
            msg("contact.primaryContactPersonPosition.iso.originator"), msg("contact.primaryContactPersonPosition.iso.pointOfContact"), msg("contact.primaryContactPersonPosition.iso.principalInvestigator"),
            msg("contact.primaryContactPersonPosition.iso.processor"), msg("contact.primaryContactPersonPosition.iso.publisher"), msg("contact.primaryContactPersonPosition.iso.author"),
            msg("contact.primaryContactPersonPosition.iso.sponsor"), msg("contact.primaryContactPersonPosition.iso.coAuthor"), msg("contact.primaryContactPersonPosition.iso.collaborator"),
            msg("contact.primaryContactPersonPosition.iso.editor"), msg("contact.primaryContactPersonPosition.iso.mediator"), msg("contact.primaryContactPersonPosition.iso.rightsHolder"),
            msg("contact.primaryContactPersonPosition.iso.contributor"), msg("contact.primaryContactPersonPosition.iso.funder"), msg("contact.primaryContactPersonPosition.iso.stakeholder")};
        JComboBox comboBox = new JComboBox(positions);
        comboBox.setEditable(false);
        // Index 9 ("publisher") is the preset. It stays selected when the stored position is
        // missing or matches no code.
        comboBox.setSelectedIndex(9);

        final Map<Integer, String> positionMap = createPositionMap();
        setSelectedIndexPositionFromProperties(properties, comboBox, positionMap);
        // The listener is added only after the initial selection, so preselecting does not write a
        // value back into the properties.
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setPositionProperty(properties, positionMap, ((JComboBox) e.getSource()).getSelectedIndex());
            }
        });
        return comboBox;
    }

    private JComboBox createConformityComboBox(final ConfigurationProperties properties) {
        String conform = msg("conformity.degree.values.conformant");
        String notConform = msg("conformity.degree.values.notConformant");
        String notEvaluated = msg("conformity.degree.values.notEvaluated");
        String[] comformanceValues = {conform, notConform, notEvaluated};

        JComboBox comboBox = new JComboBox(comformanceValues);
        comboBox.setEditable(false);
        // Index 2 ("notEvaluated") is the preset. It stays selected when the stored statement is
        // missing or matches no code.
        comboBox.setSelectedIndex(2);

        final Map<Integer, String> conformityMap = createConformityMap();
        setSelectedIndexFromProperties(properties, comboBox, conformityMap);
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setConformatyProperty(properties, conformityMap, ((JComboBox) e.getSource()).getSelectedIndex());
            }
        });
        return comboBox;
    }

    private void setSelectedIndexPositionFromProperties(final ConfigurationProperties properties, JComboBox comboBox, final Map<Integer, String> positionMap) {
        // Stored codes are matched ignoring case. A missing value matches nothing and leaves the
        // preset index.
        String position = properties.getValue(null, "primaryContactPersonPosition");
        for (Map.Entry<Integer, String> entry : positionMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(position)) {
                comboBox.setSelectedIndex(entry.getKey());
            }
        }
    }

    private void setSelectedIndexFromProperties(final ConfigurationProperties properties, JComboBox comboBox, final Map<Integer, String> conformityMap) {
        // Same rule as for the position: matched ignoring case, and the preset stays when nothing
        // matches.
        String conformityStarement = properties.getValue(null, "conformityStatement");
        for (Map.Entry<Integer, String> entry : conformityMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(conformityStarement)) {
                comboBox.setSelectedIndex(entry.getKey());
            }
        }
    }

    private void setConformatyProperty(final ConfigurationProperties properties, final Map<Integer, String> conformityMap, int selectedIndex) {
        // The code from the map is stored, not the localized label shown in the combo box.
        properties.setValue(null, "conformityStatement", conformityMap.get(selectedIndex));
    }

    private void setPositionProperty(final ConfigurationProperties properties, final Map<Integer, String> positionMap, int selectedIndex) {
        properties.setValue(null, "primaryContactPersonPosition", positionMap.get(selectedIndex));
    }

    /**
     * Entry i here must correspond to label i in createContactPositionComboBox. Keep both lists in
     * the same order.
     */
    private Map<Integer, String> createPositionMap() {
        Map<Integer, String> positionMap = new HashMap<Integer, String>();
        positionMap.put(0, "resourceProvider");
        positionMap.put(1, "custodian");
        positionMap.put(2, "owner");
        positionMap.put(3, "user");
        positionMap.put(4, "distributor");
        positionMap.put(5, "originator");
        positionMap.put(6, "pointOfContact");
        positionMap.put(7, "principalInvestigator");
        positionMap.put(8, "processor");
        positionMap.put(9, "publisher");
        positionMap.put(10, "author");
        positionMap.put(11, "sponsor");
        positionMap.put(12, "coAuthor");
        positionMap.put(13, "collaborator");
        positionMap.put(14, "editor");
        positionMap.put(15, "mediator");
        positionMap.put(16, "rightsHolder");
        positionMap.put(17, "contributor");
        positionMap.put(18, "funder");
        positionMap.put(19, "stakeholder");
        return positionMap;
    }

    /**
     * Indices must follow the order of the labels in createConformityComboBox.
     */
    private Map<Integer, String> createConformityMap() {
        Map<Integer, String> conformityMap = new HashMap<Integer, String>();
        conformityMap.put(0, "conformant");
        conformityMap.put(1, "notConformant");
        conformityMap.put(2, "notEvaluated");
        return conformityMap;
    }

    public JButton createButton(String msg) {
        return new JButton(msg);
    }

    public JTextField createField(ConfigurationProperties properties, JPanel propInput, String labelKey, String propName) {
        // Only the label is added. The caller still has to add the returned field to propInput.
        addLabel(propInput,
                gbConstrain(1, 1, 0.0, 0.0,
                GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 2)),
                labelKey);
        JTextField field = createTextField(properties.getValue(null, propName), propName);
        field.setActionCommand(propName);

        // do not show java-swing specific requirement specifier of name
        new TextInputController(field, properties, propName);

        return field;
    }

    /**
     * Definition of a controller for text input fields.
     */
    private class TextInputController extends FocusAdapter implements ActionListener {

        /**
         * Keeps one text field and one configuration property in step. The field is reloaded from
         * the model when it gains focus. It is written back on Enter, or on focus loss when the
         * text differs.
         */
        private final ConfigurationProperties m_model;
        private final String m_key;
        /**
         * The value last read from the model. Edits are compared against it to decide whether to
         * write.
         */
        private volatile String m_lastValue;
        private final JTextField m_field;

        /**
         * Constructor which installs the controller on the given field and
         * connects it to the provided model and with the provided key.
         *
         * @param field the field whose actions and changes should be observed to set the provided model
         * @param model the model which should be changed when the field view is edited
         * @param propertyKey the key to be used to get/set the value to/from the provided model.
         */
        public TextInputController(JTextField field, ConfigurationProperties model, String propertyKey) {
            m_model = model;
            m_key = propertyKey;
            m_lastValue = m_model.getValue(null, m_key);
            // The model value replaces whatever text the field was created with.
            field.setText(m_lastValue);

            field.addActionListener(this);
            field.addFocusListener(this);
            m_field = field;
        }

        /**
         * Writes the changed value to the model.
         *
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            String oldVal = m_lastValue;
            // Surrounding whitespace is dropped before comparing and storing, so "  a " is saved
            // as "a".
            String newVal = m_field.getText().trim();
            if (!(oldVal == null ? "" : oldVal).equals(newVal)) {
                m_model.setValue(null, m_key, newVal);
            }
            // The value is read back instead of reusing newVal. If the model refused the write,
            // for example through a validating decorator, the field shows the stored value again.
            m_lastValue = m_model.getValue(null, m_key);
            m_field.setText(m_lastValue);
        }

        /**
         * Updates text field view to be up to date.
         *
         * {@inheritDoc}
         */
        @Override
        public void focusGained(FocusEvent e) {        // updates single valued field
            // Reloads in case the property was changed elsewhere while the field had no focus.
            m_lastValue = m_model.getValue(null, m_key);
            m_field.setText(m_lastValue);
        }

        /**
         * Fires {@link #actionPerformed(java.awt.event.ActionEvent)} if the value has changed.
         *
         * {@inheritDoc}
         */
        @Override
        public void focusLost(FocusEvent e) {     // fires event if value has changed
            String oldVal = m_lastValue;
            String newVal = m_field.getText().trim();
            if (!(oldVal == null ? "" : oldVal).equals(newVal)) {
                // actionPerformed does not use its event, so null is enough. The comparison above
                // avoids a write and a redraw on every focus change without edits.
                actionPerformed(null);
            }
        }
    }

    public JTextField createTextField(String value) {
        JTextField field = new JTextField();
        // A null value leaves the field empty.
        if (value != null) {
            field.setText(value);
        }
        field.setMargin(new Insets(1, 1, 1, 1));
        return field;
    }

    public JTextField createTextField(String value, String name) {
        JTextField field = createTextField(value);
        if (name != null) {
            field.setName(name);
            // The name is the raw property key, so a block containing required='true' marks the
            // field. The match is literal and case-sensitive, so other spacing or casing in the
            // block is not recognised here.
            if (name.contains("required='true'")) {
                field.setBackground(ViewServicePropPage.COLOR_REQUIRED);
            }
        }
        return field;
    }

    public JCheckBox createCheckBox(String title, boolean selected) {
        JCheckBox box = new JCheckBox();
        if (title != null) {
            box.setText(title);
        }
        box.setSelected(selected);
        return box;
    }

    public JRadioButton createRadioButton(String title, boolean selected) {
        JRadioButton button = new JRadioButton();
        if (title != null) {
            button.setText(title);
        }
        button.setSelected(selected);
        return button;
    }

    public JCheckBox createPropertiesCheckBox(String title, String propertyName, final ConfigurationProperties properties) {
        // Anything other than "true" in any case, including a missing value, counts as unselected.
        boolean selected = "true".equalsIgnoreCase(properties.getValue(null, propertyName));
        // The normalised "true" or "false" is written back at once, so the property holds one of
        // these two from the start.
        properties.setValue(null, propertyName, String.valueOf(selected));
        JCheckBox box = createCheckBox(title, selected);
        box.setActionCommand(propertyName);
        box.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                String selected = String.valueOf(((JCheckBox) e.getSource()).isSelected());
                // The property key comes from the action command set above. Changing the action
                // command changes where the value is written.
                properties.setValue(null, e.getActionCommand(), selected);
            }
        });
        return box;
    }

    public JRadioButton createScenarioRadioButton(String name, String title, String propertyName, ConfigurationProperties properties) {
        boolean selected = false;
        String propertyValue = properties.getValue(null, propertyName);
        // An empty stored value selects only the button named "scenario2". Otherwise a button is
        // selected when its name equals the stored value exactly, case included.
        if ((propertyValue == null || propertyValue.length() == 0) && name.equals("scenario2")) {
            selected = true;
        } else if (name.equals(propertyValue)) {
            selected = true;
        }
        JRadioButton radioButton = createRadioButton(title, selected);
        // No listener is attached here. The action command carries the property name and the
        // component name carries the value, for a caller to store the selection.
        radioButton.setActionCommand(propertyName);
        radioButton.setName(name);
        return radioButton;
    }
}
