package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.LocaleUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Keeps the language text field, the LanguageModel and the "supportedLanguages" property in step.
 * The field shows upper-case ISO3 codes; the property stores Locale#getLanguage codes.
 */
public class LanguageTextInputController implements PropertyChangeListener, ActionListener
{

	// <mvc>
	private LanguageModel m_languageModel;
	private JTextField    m_textInput;
	// </mvc>

	// <util>
	private boolean m_currentUpdate = false;
	// </util>

	// <config>
	// the supported languages are written to these configuration properties
	private ConfigurationProperties m_backedProperties;

	// </config>

	public LanguageTextInputController(LanguageModel languageModel, JTextField textInput, ConfigurationProperties backedProperties)
	{
		m_languageModel = languageModel;
		m_languageModel.addPropertyChangeListener("languages", this);

		m_textInput = textInput;
		String langIso3ConfigValue = toLanguageTextList(m_languageModel.getLanguages(), true);
		m_textInput.setText(langIso3ConfigValue);
		m_textInput.addActionListener(this);

		m_backedProperties = backedProperties;
		// The property gets the short language codes (e.g. "de,en"), not the ISO3 form shown in
		// the text field.
		String langConfigValue = toLanguageTextList(m_languageModel.getLanguages(), false);
		// 'null' is the default locale, all supported languages should be the same for any locale.
		m_backedProperties.setValue(null, "supportedLanguages", langConfigValue);
	}

	// always update this text field if a language was removed/added somewhere else
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Re-entry guard: setting the text or the model fires listeners that call back into this
		// controller.
		if (m_currentUpdate)
		{
			return;
		}
		try
		{
			m_currentUpdate = true;

			String newLanguageList = toLanguageTextList(m_languageModel.getLanguages(), false);
			// 'null' is the default locale, all supported languages should be the same for any locale.
			m_backedProperties.setValue(null, "supportedLanguages", newLanguageList);

			// always update the text box to reflect the model
			String newLanguageIso3List = toLanguageTextList(m_languageModel.getLanguages(), true);
			m_textInput.setText(newLanguageIso3List);
		}
		finally
		{
			m_currentUpdate = false;
		}
	}

	// action performed on text field modify/enter on textfield does the parsing
	// and behaves according to user input: text-field update causes model update
	// checkbox update causes property/textfield update
	// propertyChange causes updates in both text field and property
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (m_currentUpdate)
		{
			return;
		}
		try
		{
			m_currentUpdate = true;

			String input = m_textInput.getText();
			String command = e.getActionCommand(); // can contain checkbox updates in addition to lang prefixes

			// The field text is re-parsed on every action, so a checkbox toggle is applied on top
			// of the typed list. Tokens that are not ISO codes are dropped.
			List<Locale> newLanguages = toLanguageLocaleList(input);

			// Only a checkbox whose action command is an ISO code adds or removes a language.
			// Other sources just re-apply the parsed text.
			if (e.getSource() instanceof JCheckBox && LocaleUtil.isISOCode(command))
			{
				Locale l = LocaleUtil.getLocaleForISOCode(command);
				if (((JCheckBox) e.getSource()).isSelected())
				{
					if (!newLanguages.contains(l))
					{
						newLanguages.add(l);
					}
				}
				else
				{
					// remove the first instance of that value
					newLanguages.remove(l);
				}
			}

			// only update the model if the languages changed
			List<Locale> currentLanguages = m_languageModel.getLanguages();
			// List equality depends on order, so reordering the codes also counts as a change.
			if (!newLanguages.equals(currentLanguages))
			{
				m_languageModel.setLanguages(newLanguages);
			}
		}
		finally
		{
			// The flag must be cleared before the propertyChange call below. Otherwise that call
			// would return at once and leave the field unnormalised.
			m_currentUpdate = false;
		}

		// always update this text field if a language was removed/added somewhere else
		propertyChange(null);
	}

	//
	// HELPER Methods
	//
	private static String toLanguageTextList(List<Locale> languages, boolean isISO3)
	{
		StringBuffer langString = new StringBuffer(languages.size() * 3);
		for (Locale l : languages)
		{
			langString.append(isISO3 ? LocaleUtil.getISO3Code(l).toUpperCase() : l.getLanguage()).append(",");
		}
		// Drops the trailing comma; an empty list yields "".
		if (langString.length() > 0)
		{
			langString.deleteCharAt(langString.length() - 1);
		}
		return langString.toString();
	}

	/**
	 * Utility function for validation of java.util.Properties value.
	 * 
	 * @param supportedLanguages
	 *            ISO codes separated by spaces and/or commas
	 * @return the Locales of the valid ISO codes, in input order.
	 */
	public static List<Locale> toLanguageLocaleList(String supportedLanguages)
	{
		ArrayList<Locale> locales = new ArrayList<Locale>();
		// Both spaces and commas separate tokens, and runs of separators give no empty tokens:
		// "de, en,,fr" gives three tokens.
		StringTokenizer tokenizer = new StringTokenizer(supportedLanguages, " ,");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if (token.length() > 0 && LocaleUtil.isISOCode(token))
			{
				locales.add(LocaleUtil.getLocaleForISOCode(token));
			}
		}
		return locales;
	}
}
