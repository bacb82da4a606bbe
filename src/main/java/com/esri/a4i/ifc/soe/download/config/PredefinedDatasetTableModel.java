/*
 * Builds a Swing table model of predefined datasets and keeps it in step with a PredefinedDatasets
 * store. The constructor saves its inputs and then runs init, which fills localized column headers
 * and one row array per stored dataset. Each row array holds more values than there are columns:
 * the headers give five visible columns, and the dataset id, the query and the numeric state ride
 * along at indexes 5 to 7. Ticking the active cell writes the change back to the store by that
 * hidden id. Other calls reset a row's status, remove a row, or put newly added datasets at the
 * top.
 */
package com.esri.a4i.ifc.soe.download.config;

import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.download.PredefinedDatasets;
import com.esri.a4i.ifc.soe.download.PredefinedDatasets.PredefinedDatasetRow;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class PredefinedDatasetTableModel extends AbstractTableModel {

    /**
     * Five localized headers; getColumnCount reads this length, so only row indexes 0 to 4 are
     * shown in the table.
     */
    private String[] columnNames = new String[5];
    /**
     * Each row: 0 identifier, 1 status text, 2 active flag, 3 dataset URL, 4 action label, 5
     * object id, 6 query, 7 numeric state.
     */
    private Vector<Object[]> data = new Vector<Object[]>();
    private MessageResources m_messageResources;
    private PredefinedDatasets m_predefinedDatasets;
    private String m_serviceURL;

    /**
     * table model to store configured predefined datasets
     *
     * @param messageResources
     * @param predefinedDatasets
     * @param serviceURL
     */
    public PredefinedDatasetTableModel(MessageResources messageResources,
            PredefinedDatasets predefinedDatasets, String serviceURL) {
        // The fields must be set before init runs, since init reads the message resources, the
        // dataset store and the service URL.
        m_messageResources = messageResources;
        m_predefinedDatasets = predefinedDatasets;
        m_serviceURL = serviceURL;
        init();
    }

    private void init() {
        //Names of columns
        columnNames[ 0] = m_messageResources.getMessage(null, "name", (Object[]) null);
        columnNames[ 1] = m_messageResources.getMessage(null, "status", (Object[]) null);
        columnNames[ 2] = m_messageResources.getMessage(null, "active", (Object[]) null);
        columnNames[ 3] = m_messageResources.getMessage(null, "url", (Object[]) null);
        columnNames[ 4] = m_messageResources.getMessage(null, "actions", (Object[]) null);

        // data
        PredefinedDatasetRow currentRow;
        Iterator<PredefinedDatasetRow> predefinedDatasetRows
                = m_predefinedDatasets.getAllPredefinedDatasets().iterator();
        String identifier;
        String textualState;
        Boolean active;
        Integer id;
        String url;
        String action;
        String query;
        // Rows are appended in the order the store's iterator returns them.
        while (predefinedDatasetRows.hasNext()) {
            currentRow = predefinedDatasetRows.next();
            identifier = currentRow.getIdentifier();
            textualState = mapDatasetStateToUiValue(currentRow);
            active = currentRow.isActive();
            id = currentRow.getObjectID();
            url = getDatasetUrl(identifier);
            action = m_messageResources.getMessage(null, "details", (Object[]) null);
            query = currentRow.getQuery();
            // The same row layout is built in addNewPredefinedDatasets, so the two must change
            // together or the index-based lookups on 5 will break.
            Object[] row = new Object[]{identifier, textualState, active, url, action, id, query, currentRow.getState()};
            data.add(row);
        }
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return data.size();
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * With no rows, any row and column gives null; otherwise an index outside the data throws from
     * the Vector or the array.
     */
    public Object getValueAt(int row, int col) {
        if (getRowCount() > 0) {
            return data.get(row)[col];
        } else {
            return null;
        }
    }

    /**
     * The class comes from row 0, so column 2 reports Boolean, which JTable shows by default as a
     * checkbox; an empty model reports null.
     */
    @Override
    public Class getColumnClass(int c) {
        if (getRowCount() > 0) {
            return getValueAt(0, c).getClass();
        } else {
            return null;
        }
    }

    /**
     * Columns 2, 3 and 4 report as editable, but setValueAt stores only column 2, so edits to the
     * URL or actions cells are not kept in the model.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        //Note that the data/cell address is constant,
        //no matter where the cell appears onscreen.
        if (col == 2 || col == 3 || col == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The flag is stored and the cell repainted before the store is told, using the hidden id at
     * index 5 to pick the dataset.
     */
    public void setValueAt(Object value, int row, int col) {
        if (col == 2) {
            data.get(row)[col] = value;
            fireTableCellUpdated(row, col);
            // The value is cast to Boolean, so the active cell must only ever receive Boolean
            // values.
            if ((Boolean) value) {
                m_predefinedDatasets.activatePredefinedDataset((Integer) data.get(row)[5]);
            } else {
                m_predefinedDatasets.deactivatePredefinedDataset((Integer) data.get(row)[5]);
            }
        }
    }

    /**
     * Sets the status text to "empty" in every row with this id and fires a cell update for each.
     */
    public void resetPredefinedDataset(int id) {
        // Every row is checked, so duplicate ids are all reset; the row's position for the update
        // event comes from indexOf on the same array.
        Enumeration<Object[]> el = data.elements();
        Object[] row;
        int vid;
        while (el.hasMoreElements()) {
            row = el.nextElement();
            vid = (Integer) row[5];
            if (vid == id) {
                row[1] = this.m_messageResources.getMessage(null, "empty", (Object[]) null);
                fireTableCellUpdated(data.indexOf(row), 1);
            }
        }
    }

    /**
     * Only the first row with a matching id is removed.
     */
    public void removePredefinedDataset(int id) {
        int i = 0;
        for (i = 0; i < data.size(); i++) {
            if (((Integer) data.get(i)[5]).intValue() == id) {
                data.remove(i);
                break;
            }
        }
        // After a break, i is the removed row's index; the deletion event is fired after the loop
        // in either case.
        fireTableRowsDeleted(i, i);
    }

    /**
     * Only the store's new datasets are read, and each is inserted at index 0, so with new
     * datasets A then B the table ends up B, A, then the existing rows.
     */
    public void addNewPredefinedDatasets() {
        PredefinedDatasetRow currentRow;
        Iterator<PredefinedDatasetRow> predefinedDatasetRows
                = m_predefinedDatasets.getNewPredefinedDatasets().iterator();
        String identifier;
        String textualState;
        Boolean active;
        Integer id;
        String url;
        String action;
        String query;
        while (predefinedDatasetRows.hasNext()) {
            currentRow = predefinedDatasetRows.next();
            identifier = currentRow.getIdentifier();
            textualState = mapDatasetStateToUiValue(currentRow);
            active = currentRow.isActive();
            id = currentRow.getObjectID();
            url = getDatasetUrl(identifier);
            action = m_messageResources.getMessage(null, "details", (Object[]) null);
            query = currentRow.getQuery();
            Object[] row = new Object[]{identifier, textualState, active, url, action, id, query, currentRow.getState()};
            data.insertElementAt(row, 0);
            // One insert event per row at position 0 keeps the view's row indexes matching the
            // Vector after each shift.
            fireTableRowsInserted(0, 0);
        }
    }

    /**
     * States 0 to 3 map to the "empty", "processing", "available" and "error" messages; any other
     * state gives an empty string.
     */
    private String mapDatasetStateToUiValue(PredefinedDatasetRow currentRow) {
        String state = "";
        switch (currentRow.getState()) {
            case 0:
                state = m_messageResources.getMessage(null, "empty", (Object[]) null);
                break;
            case 1:
                state = m_messageResources.getMessage(null, "processing", (Object[]) null);
                break;
            case 2:
                state = m_messageResources.getMessage(null, "available", (Object[]) null);
                break;
            case 3:
                state = m_messageResources.getMessage(null, "error", (Object[]) null);
                break;
        }
        return state;
    }

    public String getServiceURL() {
        return m_serviceURL;
    }

    /**
     * Protected so a subclass can change how a dataset's URL is built.
     */
    protected String getDatasetUrl(String identifier) {
        return new PredefinedDatasetUrl(m_serviceURL, identifier).getDatasetUrl();
    }

}
