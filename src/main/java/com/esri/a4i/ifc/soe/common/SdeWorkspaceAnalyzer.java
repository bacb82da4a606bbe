/*
 * Adapts workspace analysis to a database whose tables are qualified by schema. The current schema
 * is the active database scheme when one is set and non-empty, otherwise the connected user.
 * getSchemaPrefix, appliesToSchema and qualifyTableName all derive from it.
 * getAvailableInspireSchemes lists the schemas owning a table whose dataset name equals the
 * LayerInfo table's name.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.arcgis.geodatabase.IDatasetName;
import com.esri.arcgis.geodatabase.IEnumDatasetName;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geodatabase.esriDatasetType;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class SdeWorkspaceAnalyzer extends WorkspaceAnalyzer {

    public SdeWorkspaceAnalyzer(
        Workspace workspace, boolean inMemoryTables) {
        super(workspace, inMemoryTables);

    }

    /**
     * Every schema that holds a LayerInfo table counts as a scheme. The LinkedHashSet keeps
     * discovery order and drops duplicates. An IOException is rethrown as IllegalStateException.
     */
    @Override
    public Set<String> getAvailableInspireSchemes() {
        Set<String> schemes = new LinkedHashSet<>();
        IEnumDatasetName tables = null;
        try {
            tables = getWorkspace().getDatasetNames(esriDatasetType.esriDTTable);
            IDatasetName table;
            while ((table = tables.next()) != null) {
                WorkspaceName name = new WorkspaceName(table.getName());
                // Only the dataset part is compared, case-sensitively, so a LayerInfo table in
                // several schemas gives one entry per schema.
                if (name.getDatasetName().equals(getLayerInfoTable().getTableName())) {
                    schemes.add(name.getSchema());
                }
            }
        } catch (IOException e) {
            // a failed scan is rethrown unchecked with its cause kept
            throw new IllegalStateException("Exception while using ArcObjects API. Message: " + e.getMessage(), e);
        }

        return schemes;
    }

    @Override
    public String qualifyTableName(String tableName, boolean checkForInspireWorkspace) {
        // When the check is requested, a workspace that is not an Inspire workspace yields null
        // instead of a name.
        if (checkForInspireWorkspace && !isInspireWorkspace()) {
            return null;
        }
        try {
            String scheme = getCurrentSchema();
            // TODO check nullable scheme
            return getWorkspace().qualifyTableName(getWorkspace().getName(), scheme, tableName);
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked with its cause kept.
            throw new IllegalStateException("Exception while using ArcObjects API. Message: " + e.getMessage(), e);
        }
    }

    @Override
    public String qualifyTableName(String tableName) {
        return qualifyTableName(tableName, true);
    }

    private String getCurrentSchema() throws IOException {
        // e.g. an active scheme of null or empty with connected user GIS gives GIS.
        return getActiveDatabaseScheme() == null || getActiveDatabaseScheme().isEmpty() ? getWorkspace().
                getConnectedUser() : getActiveDatabaseScheme();
    }

    @Override
    public String getSchemaPrefix() throws IOException {
        return getCurrentSchema() + ".";
    }

    @Override
    protected boolean appliesToSchema(WorkspaceName name) throws IOException {
        // The dot is appended to match the form getSchemaPrefix returns, e.g. schema GIS matches
        // GIS. but gis does not, since equals is case-sensitive.
        return (name.getSchema() + ".").equals(getSchemaPrefix());
    }

}
