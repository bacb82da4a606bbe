package com.esri.a4i.soe.common;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geodatabase.esriWorkspaceType;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Creates the {@link WorkspaceAnalyzer} implementation for a workspace.
 * <p>
 * Depending on the type of the connected workspace as of {@link Workspace#getType()}, a special {@link WorkspaceAnalyzer}
 * implementation is returned. The passed {@link Workspace} is encapsulated by the corresponding {@link WorkspaceAnalyzer}
 * implementation.
 * </p>
 *
 */
public class WorkspaceAnalyzerFactory {

    /**
     * By default the meta tables are held in memory.
     */
    public WorkspaceAnalyzer createWorkspaceAnalyzer(IWorkspace workspace) throws IOException {
        return createWorkspaceAnalyzer(workspace, true);
    }

    /**
     * Only remote database workspaces (SdeWorkspaceAnalyzer) and local database workspaces
     * (FileGdbWorkspaceAnalyzer) are supported. Any other type throws IllegalStateException, with
     * the numeric type in the message.
     */
    public WorkspaceAnalyzer
    createWorkspaceAnalyzer(IWorkspace workspace, boolean inMemoryTables) throws IOException {
        Workspace ws = createWorkspaceImpl(workspace);

        int type = 0;
        type = ws.getType();

        if (type == esriWorkspaceType.esriRemoteDatabaseWorkspace) {
            return new SdeWorkspaceAnalyzer(ws, inMemoryTables);
        } else if (type == esriWorkspaceType.esriLocalDatabaseWorkspace) {
            return new FileGdbWorkspaceAnalyzer(ws, inMemoryTables);
        }
        throw new IllegalStateException(MessageFormat.format(
                "Cannot create a WorkspaceAnalyzer for workspace of type:{0}", type));

    }

    /**
     * A null workspace is rejected with IllegalArgumentException. A failure while wrapping it into
     * a Workspace becomes IllegalStateException.
     */
    private Workspace createWorkspaceImpl(IWorkspace workspace) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null!");
        }
        try {
            return new Workspace(workspace);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Exception while using ArcObjects API. " + "Message: " + e.getMessage(), e);
        }
    }

}
