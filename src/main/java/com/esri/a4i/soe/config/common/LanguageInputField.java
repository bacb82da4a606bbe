/*
 * Builds the panel where the supported languages and the default language are chosen. Pressing the
 * text field opens a popup of check boxes, one per language in InspireConstants. The check boxes
 * send their actions to the LanguageTextInputController built around the text field, the
 * LanguageModel and the backing properties. The combo box takes its items from the same
 * LanguageModel through LanguageComboBoxModelAdapter and writes the chosen language code to the
 * backing properties. Both the popup and the combo box listen to the model, so a replaced language
 * list shows up in both.
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.common.ArcGISLocaleWrapper;
import com.esri.a4i.soe.common.InspireConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Represents the user interface component for selecting supported languages of
 * the service.
 */
public class LanguageInputField {
	private Container m_langInput;

	/**
	 * Constructor
	 *
	 * @param sw Used to create UI components.
	 * @param langModel Holds the supported languages.
	 * @param defaultLanguage The selected default language.
	 * @param backedProperties Used to persist changes of user interaction.
	 */
	public LanguageInputField(final SwingFactory sw, final LanguageModel langModel, Locale defaultLanguage, final ConfigurationProperties backedProperties) {
		initContainer(sw, langModel, defaultLanguage, backedProperties);
	}

	public Container getLangInput() {
		return m_langInput;
	}

	private void initContainer(final SwingFactory sw, final LanguageModel langModel, Locale defaultLanguage, final ConfigurationProperties backedProperties) {
		Container langPanel = sw.createPanel(new GridBagLayout());

		sw.addLabel(langPanel, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)), "supported.languages");
		final JTextField supportedLanguageField = sw.createTextField(null);
		supportedLanguageField.setColumns(30);
		ActionListener textActionListener = new LanguageTextInputController(langModel, supportedLanguageField, backedProperties);
		// The popup is built once and then only shown and hidden; its check boxes share the
		// controller created for the text field.
		final JDialog langSelection = createLanguageSelectionMenu(langModel, sw, textActionListener);

		langPanel.add(supportedLanguageField, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));
		supportedLanguageField.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Places the popup just below the field, left-aligned with it: a field at screen y
				// 200 with height 20 puts the popup's top at y 220. A press while the popup is
				// shown does nothing, and the popup hides itself when it loses focus.
				if (!langSelection.isVisible()) {
					Component comp = e.getComponent();
					Point p = comp.getLocationOnScreen();
					int h = comp.getHeight();
					langSelection.setLocation(p.x, p.y + h);
					langSelection.setVisible(true);
				}
			}
		});

		sw.addLabel(langPanel, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)), "default.language");
		LanguageComboBoxModelAdapter defaultLanguageModel = new LanguageComboBoxModelAdapter(langModel, defaultLanguage);
		defaultLanguageModel.addPropertyChangeListener("selectedItem", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				//Store property value in java backed properties
				Locale defaultLang = (Locale)evt.getNewValue();
				// Only the bare language code is stored, e.g. "de" for a German locale, under the
				// key defaultLanguage.
				backedProperties.setValue(null, "defaultLanguage", defaultLang.getLanguage());
			}
		});
		JComboBox defaultLanguages = new JComboBox(defaultLanguageModel);
		langPanel.add(defaultLanguages, sw.gbConstrain(0, 2, 1.0, 0.0, GridBagConstraints.HORIZONTAL));

		m_langInput = langPanel;
	}

	private JDialog createLanguageSelectionMenu(LanguageModel langModel, final SwingFactory sw, ActionListener listener) {
		JDialog popup = new JDialog();
		popup.setModal(false);
		popup.setUndecorated(true);
		JPanel langMenue = sw.createPanel(new GridBagLayout());
		List<Locale> selectedLanguages = langModel.getLanguages();
		Set<Locale> allowedLanguages = InspireConstants.INSTANCE.getLanguages();
		List<JCheckBox> languages = new ArrayList<JCheckBox>(allowedLanguages.size());
		Locale arcgisLocale = new ArcGISLocaleWrapper().getLocale();
		for (Locale l : allowedLanguages) {
			JCheckBox item = sw.createCheckBox(l.getDisplayLanguage(arcgisLocale), selectedLanguages.contains(l));
			// The ISO language code is kept as the action command, so listeners can map a check
			// box back to its locale without depending on the translated label.
			item.setActionCommand(l.getLanguage());
			item.addActionListener(listener);
			// Sorted insertion by label, ignoring case: binarySearch returns -(insertion point) -
			// 1 when no equal label exists, so -3 becomes position 2. A label that compares equal
			// and also matches exactly is skipped, so two allowed locales with the same display
			// language give only one box.
			int pos = Collections.binarySearch(languages, item, new Comparator<JCheckBox>() {
				@Override
				public int compare(JCheckBox o1, JCheckBox o2) {
					return String.CASE_INSENSITIVE_ORDER.compare(o1.getText(), o2.getText());
				}
			});
			if (pos < 0) {
				pos = -pos - 1;
			} else if (languages.get(pos).getText().equals(item.getText())) {
				continue;
			}
			languages.add(pos, item);
		}

		// An even number of boxes is laid out 4 per cycle, an odd number 3 per cycle; the first
		// gbConstrain argument runs 1 up to columns - 1 and then 0 in each cycle, e.g. 1, 2, 3, 0
		// for four.
		int columns = languages.size() % 2 == 0 ? 4 : 3;
		int i = 0;
		for (JCheckBox item : languages) {
			int col = i++ % columns;
			langMenue.add(item, sw.gbConstrain(col == columns - 1 ? 0 : col + 1, 1, 1.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST));
		}
		langMenue.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		popup.add(langMenue);
		popup.pack();
		popup.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				e.getWindow().setVisible(false);
			}
		});

		// Keeps the check marks in step whenever the model's list is replaced, e.g. when
		// LanguageComboBoxModelAdapter restores the default into an empty list; each box's code is
		// turned back into a Locale for the lookup.
		langModel.addPropertyChangeListener("languages", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				List<Locale> langs = ((LanguageModel) evt.getSource()).getLanguages();
				for (JCheckBox item : languages) {
					item.setSelected(langs.contains(LocaleUtil.getLocaleForISOCode(item.getActionCommand())));
				}
			}
		});
		return popup;
	}
}
