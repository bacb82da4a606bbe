package com.esri.a4i.ifc.soe.common;

import com.esri.arcgis.geodatabase.Workspace;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

/**
 * Specialized {@link WorkspaceAnalyzer WorkspaceAnalyzer} implementation for file gdb workspaces.
 */
public class FileGdbWorkspaceAnalyzer extends WorkspaceAnalyzer {

    public FileGdbWorkspaceAnalyzer(Workspace workspace,
                                    boolean inMemoryTables) {
        super(workspace, inMemoryTables);
    }

    @Override
    public Set<String> getAvailableInspireSchemes() {
        return Collections.emptySet();
    }

    /**
     * A file gdb has no schema, so names are never prefixed. With the check on, null is returned
     * when the workspace is not INSPIRE.
     */
    @Override
    public String qualifyTableName(String tableName, boolean checkForInspireWorkspace) {
        if (checkForInspireWorkspace) {
            if (isInspireWorkspace()) {
                return tableName;
            } else {
                return null;
            }
        } else {
            return tableName;
        }
    }

    @Override
    public String qualifyTableName(String tableName) {
        return qualifyTableName(tableName, true);
    }

    @Override
    public String getSchemaPrefix() {
        return "";
    }

    /**
     * File gdb workspaces are accepted for any schema name.
     */
    @Override
    protected boolean appliesToSchema(WorkspaceName name) {
        //dont care since this is file gdb
        return true;
    }

    @Override
    public String qualifyDefinitionQuery(String defQuery) throws IOException {
        //replace double and single quotes with two single quotes so MessageFormat keeps a literal quote
        String fquery = defQuery.replaceAll("\"|'", "''");

        // The prefix is empty, so "{0}" vanishes and the doubled quotes fold back. For example
        // "{0}NAME = 'a'" becomes "NAME = 'a'", and "x" in double quotes becomes 'x'.
        return MessageFormat.format(fquery, getSchemaPrefix());
    }
}
