/*
 * Builds the list of INSPIRE layers from one database schema that can still be added to the map,
 * off the Swing event thread, and then shows it in the wizard dialog. doInBackground checks the
 * workspace and drops rows whose feature class is missing or whose layer is already loaded. It
 * replaces hidden rows by their nearest visible ancestor and sorts the result, and done() re-sorts
 * it by translated title on the event thread. Failures are stored in errorMsg instead of thrown,
 * and done() shows that message in place of the list.
 */
package com.esri.a4i.ifc.soe.view.config.addin;

import com.esri.a4i.ifc.soe.common.InspireConstants;
import com.esri.a4i.ifc.soe.common.LayerInfoRow;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.arcgis.carto.ILayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GetLayerListSwingWorker extends LogEnabledSwingWorker<List<LayerInfoRow>, Void> {

	/**
	 * Any non-null value makes done() show the error panel, even when doInBackground also returned
	 * a list.
	 */
	private String errorMsg;
	final private WorkspaceAnalyzer workspaceAnalyzer;
	final private String schema;

	private WizardDialog dialog;
	/**
	 * Keyed by layer-info object ID; rows whose ID is present are already in the map and are
	 * skipped.
	 */
	private final Map<Integer, ILayer> existingInspireLayerMap;

	public GetLayerListSwingWorker(WizardDialog dialog, String schema, Map<Integer, ILayer> existingInspireLayerMap)
			throws IOException {
		this.dialog = dialog;
		this.schema = schema;
		this.existingInspireLayerMap = existingInspireLayerMap;
		this.errorMsg = null;
		this.workspaceAnalyzer = dialog.getWorkspaceAnalyzer();
	}

	@Override
	protected List<LayerInfoRow> doInBackground() throws Exception {

		long start = System.currentTimeMillis();
		try {

			long substart = System.currentTimeMillis();
			// Must come first, because the INSPIRE check and every later lookup on the analyzer
			// run against the active schema.
			workspaceAnalyzer.setActiveDatabaseScheme(schema);
			logger.debug("setActiveDatabaseScheme took (time:{0,number,#}msec)",
					System.currentTimeMillis() - substart);

			if (!workspaceAnalyzer.isInspireWorkspace()) {
				errorMsg = getLocalizedMessage("wizard.dialog.sde.error.noninspire",
						workspaceAnalyzer.getWorkspace().getPathName());
				return null;
			}

			if (workspaceAnalyzer.getLayerInfoCount(null) == 0) {
				errorMsg = getLocalizedMessage("wizard.dialog.sde.error.layerinfo.noentries");
				return null;
			}

			List<LayerInfoRow> layers = new ArrayList<LayerInfoRow>();

			// check layers on dataset, filter by comparable base featureclass
			substart = System.currentTimeMillis();
			final Iterable<String> availableFeatureClassNames = workspaceAnalyzer
					.getAvailableFeatureClassNames(InspireConstants.INSTANCE.isWorkspaceAnalyzerAppliesFeatureCount());
			Set<String> availableFCs = toSet(availableFeatureClassNames);
			logger.debug("getAvailableFeatureClassNames took (time:{0,number,#}msec)",
					System.currentTimeMillis() - substart);

			if (availableFCs.size() == 0) {
				errorMsg = getLocalizedMessage("wizard.dialog.sde.error.empty");
				return null;
			}

			substart = System.currentTimeMillis();
			// success, register store version
			dialog.setInspireGdbVersion(workspaceAnalyzer.getGDBVersion());
			int progressCount = 2;
			setProgress(progressCount, null);
			// collect layers
			Set<String> availableLayerNames = new HashSet<String>();

			logger.debug("retrieve layer info (with fc names)");
			final Iterable<LayerInfoRow> rows = workspaceAnalyzer.getLayerInfoRowsByFCNameNotNull();
			final Set<Integer> parentIds = new HashSet<Integer>();
			for (LayerInfoRow row : rows) {
				progressCount++;
				setProgress(progressCount, row.getLayerName());
				if (existingInspireLayerMap.containsKey(row.getObjectID())) {
					// do not add already loaded layers
					continue;
				}

				if (!availableFCs.contains(row.getFcName())) {
					// do not add layers without fc
					continue;
				}
				// Walks up the parent chain until a visible row is reached. Each parent ID is
				// followed at most once per run, so of two hidden siblings only the first reaches
				// the parent; the second stops here still hidden and is skipped below. A missing
				// parent appends a localized message to errorMsg, which later turns the whole
				// result into an error panel.
				while (row.isHidden()) {
					// hidden rows not added to the result set
					// add all parents of the current row
					if (!parentIds.add(row.getParentId())) {
						// parent was already resolved, skip this branch
						break;
					}
					LayerInfoRow parent = workspaceAnalyzer.getLayerInfoRowById(row.getParentId());
					if (parent == null) {
						logger.error("error in LayerInfoTable objectid or id '{0}' refs to unavailable parentid '{1}'",
								((row.getObjectID() + "/" + row.getId())), row.getParentId());
						// add full error message at first referenced
						if (null == errorMsg || errorMsg.length() == 0) {
							// add error title
							errorMsg = getLocalizedMessage("wizard.dialog.sde.error.layerinfo.id.reference.title");
							// add error content
							errorMsg += getLocalizedMessage("wizard.dialog.sde.error.layerinfo.id.reference",
									row.getObjectID() + "/" + row.getId(), row.getParentId());
						} else {
							// add additional error content
							errorMsg += getLocalizedMessage("wizard.dialog.sde.error.layerinfo.id.reference",
									row.getObjectID(), row.getParentId());
						}
						break;
					}
					row = parent;
				}

				if (row.isHidden()) {
					// current row is hidden, but no parent to replace, skip
					// this
					continue;
				}
				// Keeps the first row per layer name, so a row listed directly and also reached as
				// a hidden row's parent appears only once.
				if (availableLayerNames.contains(row.getLayerName())) {
					continue;
				}
				layers.add(row);
				availableLayerNames.add(row.getLayerName());
			}

			// Orders by theme, application schema and layer name, which is the comparator's
			// default; done() later reorders by translated title.
			sortLayers(layers);
			logger.debug("collecting availableLayerNames took (time:{0,number,#}msec)",
					System.currentTimeMillis() - substart);

			logger.debug("getLayerList took (time:{0,number,#}msec)", System.currentTimeMillis() - start);
			return layers;

		} catch (Exception e) {
			// The exception becomes a localized message carrying the workspace path and the
			// exception text, and the result is null.
			logger.warn("error during loading sde! File:{0} Msg: {1}", workspaceAnalyzer.getWorkspace().getPathName(),
					e);
			errorMsg = getLocalizedMessage("wizard.dialog.sde.error.unknown",
					workspaceAnalyzer.getWorkspace().getPathName(), e.getMessage(), e);
			return null;
		}
	}

	private String getLocalizedMessage(String key, Object... params) {
		return dialog.getMessageResources().getMessage(null, key, params);
	}

	private void sortLayers(List<LayerInfoRow> layers) {
		logger.debug("sort layers");

		Collections.sort(layers, new INSPIRELayerComparator<LayerInfoRow>());
	}

	/**
	 * Returns without touching the panel when cancelled; otherwise clears the layer panel and
	 * shows either errorMsg or the sorted list. afterCollectLayer runs in both cases, but not when
	 * get() or rendering throws or when the worker is found cancelled after rendering.
	 */
	@Override
	protected void done() {

		long start = System.currentTimeMillis();

		if (isCancelled()) {
			return;
		}

		logger.debug("start rendering layer checkboxes");

		dialog.emptyLayerPanel();

		if (errorMsg != null) {
			dialog.createErrorOnLayerPanel(errorMsg);
		} else {
			List<LayerInfoRow> layers;
			try {
				layers = get();
				// Sorts the returned list in place, this time breaking theme and schema ties by
				// the layer title translated through the dialog's message resources.
				Collections.sort(layers, new INSPIRELayerComparator<LayerInfoRow>(INSPIRELayerComparator.DEC_TITLE_TRANSLATED,  dialog.getMessageResources()) );
				dialog.renderScrollerPane(layers);
			} catch (Exception e) {
				dialog.createErrorOnLayerPanel(e.getMessage());
				return;
			}

			if (isCancelled()) {
				return;
			}

			// hand the collected layers to the dialog
			dialog.setAvailableLayers(layers);
		}

		dialog.afterCollectLayer();

		logger.debug("finish rendering layer checkboxes");

		logger.debug("rendering layerlist took (time:{0,number,#}msec)", System.currentTimeMillis() - start);
	}

	private Set<String> toSet(Iterable<String> fclasses) {
		Set<String> fcClassSet = new HashSet<String>();
		for (String fcClassName : fclasses) {
			fcClassSet.add(fcClassName);
		}
		return fcClassSet;
	}

	/**
	 * Scales a step count to SwingWorker's 0–100 progress against a fixed 300 steps: state 2 gives
	 * 0, state 150 gives 50, and state 303 gives 101, which is logged and not applied. Negative
	 * states are ignored, and non-null text is published as a separate "progressString" property
	 * change.
	 */
	protected void setProgress(int progressState, String progressString) {
		if (progressState > -1) {
			// progress state is in the range 0..max
			int progress = (100 * progressState) / 300;
			if (progress >= 0 && progress <= 100) {
				setProgress(progress);
			} else {
				logger.debug("got invalid progress state: {0}, skipping.", progress);
			}
		}
		if (progressString != null) {
			// progress info is free format, informative only
			firePropertyChange("progressString", "", progressString);
		}
	}

}
