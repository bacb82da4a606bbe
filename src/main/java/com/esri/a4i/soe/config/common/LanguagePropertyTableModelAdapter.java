/*
 * Maps a LanguagePropertyTableModel onto a Swing table model. Column 0 lists each property key
 * translated through MessageResources and is read-only, while column n shows and edits the value
 * for language n - 1. A "languages" event from the wrapped model fires a structure change, which
 * makes the JTable rebuild its columns.
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.common.ArcGISLocaleWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

/**
 * Adapts the {@link LanguagePropertyTableModel} so that it can be used as model
 * for a <code>JTable</code>
 */
public class LanguagePropertyTableModelAdapter extends AbstractTableModel {
	private static final long serialVersionUID = -6469447871445966649L;
	private LanguagePropertyTableModel m_languagePropertyModel;
	private MessageResources m_messageResources;

	public LanguagePropertyTableModelAdapter(LanguagePropertyTableModel languagePropertyModel, MessageResources messages) {
		super();
		if (languagePropertyModel == null) throw new IllegalArgumentException("'languagePropertyModel' must not be null");
		if (messages == null) throw new IllegalArgumentException("'messages' must not be null");
		m_languagePropertyModel = languagePropertyModel;
		m_messageResources = messages;
		m_languagePropertyModel.addPropertyChangeListener("languages", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				fireTableStructureChanged();
			}
		});
	}

	public LanguagePropertyTableModel getLanguagePropertyModel() {
		return m_languagePropertyModel;
	}

	public MessageResources getMessageResources() {
		return m_messageResources;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public int getColumnCount() {
		// One column per language plus the property-name column: languages [de, en] give three
		// columns, and column 2 maps to en.
		return getLanguagePropertyModel().getLanguages().size() + 1;
	}

	@Override
	public int getRowCount() {
		return getLanguagePropertyModel().getPropertyKeys().size();
	}

	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return getMessageResources().getMessage(null, "properties");
			default:
				// Language headers show the locale's display name in the locale from
				// ArcGISLocaleWrapper.
				Locale arcgisLocale = new ArcGISLocaleWrapper().getLocale();
				return getLanguagePropertyModel().getLanguages().get(columnIndex - 1).getDisplayName(arcgisLocale);
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		String property = getLanguagePropertyModel().getPropertyKeys().get(rowIndex);
		switch (columnIndex) {
			case 0:
				return getMessageResources().getMessage(null, property);
			default:
				Locale locale = getLanguagePropertyModel().getLanguages().get(columnIndex - 1);
				return getLanguagePropertyModel().getPropertyValue(locale, property);
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex != 0;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// JTable edits only cells that isCellEditable allows, so edits arrive with a columnIndex
		// of at least 1. String.valueOf turns a null value into the text "null".
		Locale locale = getLanguagePropertyModel().getLanguages().get(columnIndex - 1);
		String key = getLanguagePropertyModel().getPropertyKeys().get(rowIndex);
		getLanguagePropertyModel().setPropertyValue(locale, key, String.valueOf(aValue));
		// Only this cell is redrawn; other changes to keys or values in the wrapped model do not
		// reach the table through this adapter, which listens only to "languages".
		fireTableCellUpdated(rowIndex, columnIndex);
	}
}
