/*
 * Looks up which INSPIRE schemes a chosen database holds on a background thread, then shows them
 * in the wizard dialog. The dialog's workspace analyzer is reused when it points at the same
 * workspace path; otherwise the old one is released and a new one is built from the factory, and
 * the dialog keeps whichever is used. done() runs afterwards, clears the layer panel, and passes
 * the schemes on or shows the error.
 */
package com.esri.a4i.soe.view.config.addin;

import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.soe.common.WorkspaceAnalyzerFactory;
import com.esri.arcgis.catalog.GxDatabase;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.util.Set;

/**
 * an ArcGIS SwingWorker which retrieves the available INSPIRE schemes for display in the GUI.
 */
public class GetAvailableInspireSchemesSwingWorker extends LogEnabledSwingWorker<Set<String>, Void> {

	/**
	 * the dialog this worker belongs to.
	 */
	private final WizardDialog wizardDialog;
	private GxDatabase gxDatabase;

	/**
	 * creates this swing worker.
	 * @param wizardDialog is the wizard-dialog associated with this swing-worker.
	 * @param gxDatabase is the database whose workspace is analyzed.
	 */
	public GetAvailableInspireSchemesSwingWorker(final WizardDialog wizardDialog, GxDatabase gxDatabase) {
		this.wizardDialog = wizardDialog;
		this.gxDatabase = gxDatabase;
	}

	@Override
	protected Set<String> doInBackground() throws Exception {
		logger.debug("Get available INSPIRE schemes");
		IWorkspace workspace = this.gxDatabase.getWorkspace();
		WorkspaceAnalyzer analyzer = null;
		// Workspaces are matched by path name, so an analyzer is reused only for the exact same
		// path string.
		if (this.wizardDialog.getWorkspaceAnalyzer() != null && workspace.getPathName().equals(this.wizardDialog.getWorkspaceAnalyzer().getWorkspace().getPathName())) {
			analyzer = this.wizardDialog.getWorkspaceAnalyzer();
			logger.debug("reuse workspace '{0}'", workspace.getPathName());
		}
		else {

			// The old analyzer is released and unset before a new one is created, so the dialog
			// never holds one for the wrong workspace.
			if (this.wizardDialog.getWorkspaceAnalyzer() != null) {
				this.wizardDialog.getWorkspaceAnalyzer().release();
				this.wizardDialog.setWorkspaceAnalyzer(null);
			}
			analyzer = new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(workspace);
		}
		this.wizardDialog.setWorkspaceAnalyzer(analyzer);

		final long start = System.currentTimeMillis();
		Set<String> availableInspireSchemes = analyzer.getAvailableInspireSchemes();
		logger.debug("analyzer#getAvailableInspireSchemes took (time:{0,number,#}msec)", System.currentTimeMillis() - start);

		return availableInspireSchemes;
	}

	@Override
	protected void done() {
		if (isCancelled()) return;
		logger.debug("rendering layer checkboxes");
		// The panel is emptied before reading the result, so an error message replaces any earlier
		// checkboxes.
		this.wizardDialog.emptyLayerPanel();

		Set<String> availableInspireSchemes;
		try {
			availableInspireSchemes = get();
		}
		catch (Exception e) {
			this.wizardDialog.createErrorOnLayerPanel(e.getMessage());
			return;
		}

		// Checked again because the worker may be cancelled while get() runs.
		if (isCancelled()) return;

		// got INSPIRE-data
		this.wizardDialog.clearAvailableInspireSchemes();
		this.wizardDialog.setAvailableInspireSchemes(availableInspireSchemes);
		this.wizardDialog.afterGetAvailableInspireSchemes();
		logger.debug("finish rendering layer checkboxes");
	}
}
