package com.esri.a4i.soe.common;

import com.esri.arcgis.geodatabase.IDatasetName;
import com.esri.arcgis.geodatabase.IEnumDatasetName;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geodatabase.esriDatasetType;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Implements functionality for analyzing the underlying structures (tables) of a source workspace 
 * with workspace factory type ArcSDE.<br/><br/>
 */
public class SdeWorkspaceAnalyzer extends WorkspaceAnalyzer {

    public SdeWorkspaceAnalyzer(final Workspace workspace, final boolean inMemoryTables) {
        super(workspace, inMemoryTables);
    }

    /**
     * Gets the schemes of the workspace that contain the layer info table.
     *
     * @return The names of the found schemes.
     */
    @Override
    public Set<String> getAvailableInspireSchemes() {
        Set<String> schemes = new LinkedHashSet<>();

        IEnumDatasetName tables = null;
        try {
            // Only plain tables are scanned. The layer info table is recognised by its unqualified
            // name in any schema.
            tables = getWorkspace().getDatasetNames(esriDatasetType.esriDTTable);
            IDatasetName table;
            while ((table = tables.next()) != null) {
                // Separating schema from dataset name lets the comparison ignore the schema, so
                // each schema holding the table is reported.
                WorkspaceName name = new WorkspaceName(table.getName());
                if (name.getDatasetName().equals(getLayerInfoTable().getTableName())) {
                    // LinkedHashSet keeps schemas in enumeration order and holds each one once.
                    schemes.add(name.getSchema());
                }
            }
        } catch (IOException ex) {
            //a failed scan is rethrown unchecked with its cause kept
            throw new IllegalStateException("Exception while using ArcObjects API. Message: " + ex.getMessage(), ex);
        }

        return schemes;
    }
    
    /**
     * Gets the fully qualified name using dot as delimiter.
     * The schema is the active database scheme if one is set,
     * otherwise the connected database user.
     * @param tableName The name of the table. No fully qualified name is expected.
     * @param checkForInspireWorkspace If set to true null is returned for a workspace that is no INSPIRE workspace.
     * @return The fully qualified name using dot as delimiter. Example: WSUSER.SERVICE_REQUEST.
     */
    @Override
    public String qualifyTableName(String tableName, final boolean checkForInspireWorkspace) {
        //Do only continue if the workspace is an inspire workspace 
        //OR the check is disabled
        if (checkForInspireWorkspace && !this.isInspireWorkspace()) {
            // Callers get null, not an exception, for a workspace that is not INSPIRE when the
            // check is enabled.
            return null;
        }
        try {
            String scheme = getCurrentSchema();
            
            return getWorkspace().qualifyTableName(getWorkspace().getName(), scheme, tableName);
        } catch (Exception e) {
            // Any failure, including an IOException from the schema lookup, is rethrown unchecked
            // with its cause kept.
            throw new IllegalStateException("Exception while using ArcObjects API. Message: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the fully qualified table name,
     * only if the workspace is an INSPIRE workspace.
     *
     * @param tableName The name of the table.
     * @return The fully qualified name or null.
     */
    @Override
    public String qualifyTableName(String tableName) {
        return this.qualifyTableName(tableName, true);
    }
    
    /**
     * Gets the currently active schema. This is the active database scheme if one
     * is set, otherwise the user of the workspace connection.
     * @return The name of the active schema.
     * @throws IOException 
     */
    private String getCurrentSchema() throws IOException{
        // An empty active scheme counts as unset, and the connected user is used instead.
        return getActiveDatabaseScheme()!=null && !getActiveDatabaseScheme().isEmpty()?
            getActiveDatabaseScheme() : getWorkspace().getConnectedUser();
    }

    /**
     * Returns a string to be used as schema prefix
     * when fully qualifying a table name.
     *
     * @return The current schema followed by a dot.
     * @throws IOException
     */
    @Override
    public String getSchemaPrefix() throws IOException {
        // For example, schema WSUSER gives the prefix WSUSER.
        return getCurrentSchema() + '.';
    }
    
    /**
     * Returns true if the given name belongs to the current schema.
     * @param workspaceName The name to check.
     * @return True if the schema of the name is the current schema.
     * @throws java.io.IOException
     */
    @Override
    protected boolean appliesToSchema(final WorkspaceName workspaceName) throws IOException {
        // The dot is appended so the result has the same form getSchemaPrefix returns. String
        // equality makes the match case-sensitive.
        return (workspaceName.getSchema() + '.').equals(getSchemaPrefix());
    }
}
