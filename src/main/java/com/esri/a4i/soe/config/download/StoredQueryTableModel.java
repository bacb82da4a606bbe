/*
 * Backs a three-column Swing table (name, id, actions) that lists stored queries. The constructor
 * normalises the service URL, then fills the rows from the DAO's getAllStoredQueries. Each row is
 * an Object[] of {description, identifier, localised "details"} text. The row vector is shared by
 * every method, and column 1 (the identifier) is the key that the reset, remove and lookup methods
 * compare with Objects.equals. Methods that change rows fire table events so attached views
 * repaint.
 */
package com.esri.a4i.soe.config.download;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.download.dao.StoredQueryDao;
import com.esri.a4i.soe.download.dao.StoredQueryRow;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Model of the table for storedqueries UI
 */
public class StoredQueryTableModel extends AbstractTableModel 
{

	private static final long serialVersionUID = 1L;
	/**
	 * Header texts, fixed at three entries, so getColumnCount always returns 3.
	 */
	private String[] columnNames = new String[3];
    /**
     * One Object[] per row in display order; index 0 is the top row of the table.
     */
    private Vector<Object[]> data = new Vector<Object[]>();
    private MessageResources m_messageResources;
    private StoredQueryDao  storedQueryDao;
    private String m_onlineResourceUrl;

    public StoredQueryTableModel(MessageResources messageResources, StoredQueryDao storedQueryDao, String onlineResourceUrl )
    {
        m_messageResources = messageResources;
        this.storedQueryDao = storedQueryDao; 
        // The URL is normalised once here, so getOnlineResource and getDatasetUrl both see the
        // "exts/" form.
        this.m_onlineResourceUrl = patchExtsPostfix(onlineResourceUrl);
        init();
    }
    
    /**
     * Inserts "exts/" before the service name unless it is already there. For example,
     * ".../MapServer/InspireFeatureDownload" becomes ".../MapServer/exts/InspireFeatureDownload".
     * String.replace acts on every occurrence, and serviceURL must not be null.
     */
    private String patchExtsPostfix(String serviceURL)
    {
        String serviceName = "InspireFeatureDownload";

        if(serviceURL.contains("exts/" + serviceName))
        {
            return serviceURL;
        }
        else
        {
            return  serviceURL.replace(serviceName, "exts/"+ serviceName);
        }
    }
  

    /**
     * Header and "details" labels come from the message resources; a null result from the DAO
     * leaves the table with no rows.
     */
    private void init()
    {
        columnNames[0] = m_messageResources.getMessage(null, "name", (Object[]) null);
        columnNames[1] = m_messageResources.getMessage(null, "id",  (Object[]) null);
        columnNames[2] = m_messageResources.getMessage(null, "actions",  (Object[]) null);
        
        Iterable<StoredQueryRow> storedQueryRowsIterable = storedQueryDao.getAllStoredQueries();
        
        if(storedQueryRowsIterable != null)
        {
        	Iterator<StoredQueryRow> storedQueryRows = storedQueryRowsIterable.iterator();
            while( storedQueryRows.hasNext() )
            {
                StoredQueryRow currentRow = storedQueryRows.next();
                String id               = currentRow.getIdentifier();
                
                String title    = currentRow.getDescription();
                String action   = m_messageResources.getMessage(null, "details", (Object[]) null);  
                // Cell order must match the headers: title, then id, then the action label.
                Object []row = new Object []{title,id,action};
                data.add(row);
            }
        }
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        return data.size();
    }

    public String getColumnName(int col)
    {
        return columnNames[col];
    }

    /**
     * Returns null on an empty table instead of indexing into the vector.
     */
    public Object getValueAt(int row, int col)
    {
        if(getRowCount() > 0)
        {
            return (data.get(row))[col];
        }
        else
        {
            return null;
        }
    }

    /**
     * The column class is taken from the runtime class of the first row's cell; there is no class
     * when the table has no rows.
     */
    public Class getColumnClass(int c)
    {
        if(getRowCount() > 0)
        {
            return getValueAt(0, c).getClass();
        }
        else
        {
            return null;
        }
        
    }

    /**
     * Of the three real columns, only the action column (index 2) accepts edits.
     */
    public boolean isCellEditable(int row, int col)
    {
    	if(col == 2 || col == 3 || col == 4)
            return true;
        else
            return false;
    }

    public void setValueAt(Object value, int row, int col)
    {
    	// only the "action" column takes new values
		if(col == 2){
			( data.get(row))[col]= value;
			fireTableCellUpdated(row, col);
		}
    }
    
    /**
     * Every row whose id equals the argument has its id cell replaced with the localised "empty"
     * text; a null id matches rows holding a null id.
     */
    public void resetStoredQueryTable(String id) 
    {
    	Enumeration<Object[]> el = data.elements();
    	while(el.hasMoreElements()) {
    		Object[] row = el.nextElement();
    		String vid = (String)row[1];
    		if(Objects.equals(vid, id)) {
    			row[1] = m_messageResources.getMessage(null, "empty", (Object[]) null);
    		}
	    }	
    }
    
    /**
     * Only the first matching row is removed, because the loop breaks after the removal.
     */
    public void removeStoredQueryFromTable(String id) 
    {
        int i = 0;
		for (i = 0; i < data.size(); i++) {
            if( Objects.equals((String) ((data.get(i))[1] ), id) ) {
            	data.remove(i);
            	break;
            }
        }
        fireTableRowsDeleted(i, i);
    }
    
    /**
     * Linear scan of the id column; returns true when no row matches, including on an empty table.
     */
    public boolean isStoredQueryNotInTable(String id) 
    {
    	boolean notExists=true;
        int i = 0;
        for (i = 0; i < data.size(); i++) {
            if( Objects.equals((String) ((data.get(i))[1] ), id) ) {
            	notExists = false; break;
            }
        }
        return notExists;
    }
    
    /**
     * Each new query is inserted at index 0 with its own insert event, so a batch returned as A
     * then B ends with B above A.
     */
    public void addStoredQueryToUI() 
    {
    	Iterator<StoredQueryRow> storedQueryRows = storedQueryDao.getNewStoredQueries().iterator();
       
        while( storedQueryRows.hasNext() )
        {
            StoredQueryRow currentRow = storedQueryRows.next();
            String title    = currentRow.getDescription();
            String id               = currentRow.getIdentifier();
            String action   = m_messageResources.getMessage(null, "details", (Object[]) null); 
            Object []row = new Object []{title,id,action};
            data.insertElementAt(row, 0 );
            fireTableRowsInserted(0, 0);
        }
        
        
    } 

    public String getOnlineResource()
    {
        return m_onlineResourceUrl;
    }
    
    /**
     * With base ".../exts/InspireFeatureDownload" and id "q1", this gives
     * ".../exts/InspireFeatureDownload/datasets/q1/gml".
     */
    protected String getDatasetUrl(String identifier)
    {
        return new StoredQueryUrl (m_onlineResourceUrl, identifier).getDatasetUrl( );
    }

}
