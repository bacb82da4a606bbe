/* Stand-in for the host API (com.esri.arcgis.geodatabase.Workspace): a geodatabase over JDBC (HSQLDB), see com.esri.arcgis.standin.Gdb. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.Gdb;
import com.esri.arcgis.standin.GdbTable;
import com.esri.arcgis.system.IPropertySet;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Workspace implements IWorkspace {

    private final Gdb m_gdb;

    /** Re-views a workspace the host handed out (or the stand-in's geodatabase behind one). */
    public Workspace(Object o) throws java.io.IOException, AutomationException {
        if (o instanceof Workspace) {
            m_gdb = ((Workspace) o).m_gdb;
        } else if (o instanceof Gdb) {
            m_gdb = (Gdb) o;
        } else if (o instanceof IWorkspace) {
            m_gdb = new Gdb(((IWorkspace) o).getConnectionProperties(), ((IWorkspace) o).getType());
        } else {
            throw new AutomationException(new ClassCastException("not a workspace: " + o));
        }
    }

    public String getConnectedUser() throws java.io.IOException, AutomationException {
        return m_gdb.getConnectedUser();
    }

    /** The database name: the last part of the JDBC URL, e.g. "sample". */
    public String getName() throws java.io.IOException, AutomationException {
        String url = m_gdb.getUrl();
        return url.substring(url.lastIndexOf(':') + 1);
    }

    public boolean isNameExists(int type, String name) throws java.io.IOException, AutomationException {
        String[] dataset = m_gdb.resolve(name);
        return dataset != null && Gdb.isOfType(dataset, type);
    }

    public IFeatureClass openFeatureClass(String name) throws java.io.IOException, AutomationException {
        GdbTable table = (GdbTable) openTable(name);
        if (!table.isFeatureClass()) {
            throw new AutomationException(new IllegalArgumentException("not a feature class: " + name));
        }
        return table;
    }

    public ITable openTable(String name) throws java.io.IOException, AutomationException {
        String[] dataset = m_gdb.resolve(name);
        if (dataset == null) {
            throw new AutomationException(new FileNotFoundException("no table " + name + " in " + getPathName()));
        }
        return new GdbTable(this, m_gdb, dataset);
    }

    public String qualifyColumnName(String tableName, String columnName) throws java.io.IOException, AutomationException {
        return tableName + "." + columnName;
    }

    /** owner.table for a remote database (the database part is not used), the bare table for a local one. */
    public String qualifyTableName(String db, String owner, String table) throws java.io.IOException, AutomationException {
        if (m_gdb.getType() == 1 || owner == null || owner.isEmpty()) {
            return table;
        }
        return owner + "." + table;
    }

    /** The datasets of a type (esriDTAny, esriDTTable, esriDTFeatureClass; there are no feature datasets). */
    public IEnumDatasetName getDatasetNames(int datasetType) throws java.io.IOException, AutomationException {
        List<String> names = new ArrayList<String>();
        for (String[] dataset : m_gdb.datasets()) {
            if (Gdb.isOfType(dataset, datasetType)) {
                names.add(m_gdb.datasetName(dataset));
            }
        }
        return enumerate(names);
    }

    private static IEnumDatasetName enumerate(List<String> names) {
        final Iterator<String> iterator = names.iterator();
        return new IEnumDatasetName() {
            public IDatasetName next() {
                if (!iterator.hasNext()) {
                    return null;
                }
                final String name = iterator.next();
                return new IDatasetName() {
                    public String getName() {
                        return name;
                    }

                    public IEnumDatasetName getSubsetNames() {
                        return enumerate(Collections.<String>emptyList());
                    }
                };
            }
        };
    }

    /** Releases this reference only; the database stays open for the other references to it. */
    public void release() {
    }

    public IPropertySet getConnectionProperties() throws java.io.IOException, AutomationException {
        return m_gdb.getConnectionProperties();
    }

    /** The DATABASE property (the JDBC URL). */
    public String getPathName() throws java.io.IOException, AutomationException {
        return m_gdb.getUrl();
    }

    /** 2 = remote database (SDE factory), 1 = local database (file geodatabase factory). */
    public int getType() throws java.io.IOException, AutomationException {
        return m_gdb.getType();
    }

}
