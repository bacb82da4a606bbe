/*
 * Loads, on a background thread, the layer-info rows of one database schema that can still be
 * added to the map, then shows them in the wizard dialog. doInBackground checks the workspace,
 * collects the available feature class names, and moves each hidden row up to a visible ancestor.
 * It skips rows already in the map and repeated layer names, and stores any failure in errorMsg
 * instead of throwing. done runs afterwards on the event dispatch thread and uses errorMsg to
 * choose between an error panel and the list re-sorted by translated title. The worker reads its
 * analyzer from the shared dialog and writes the GDB version, the analyzer and the available
 * layers back to it.
 */
package com.esri.a4i.soe.view.config.addin;

import com.esri.a4i.soe.common.InspireConstants;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.arcgis.carto.ILayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Identify available INSPIRE Layer in the current SDE Version.
 * 
 */

class GetLayerListSwingWorker extends
    LogEnabledSwingWorker<List<LayerInfoRow>, Void> {

    /**
     * Written by doInBackground and read by done; null means no error, and any non-null value
     * makes done show the error panel even when a layer list was returned.
     */
    private String errorMsg;
    private final WorkspaceAnalyzer workspaceAnalyzer;
    /**
     * Keyed by layer-info object ID; a row whose object ID is a key is already in the map and is
     * not offered again.
     */
    private final Map<Integer, ILayer> existingInspireLayerMap;
    private final String schema;
    private WizardDialog dialog;

    public GetLayerListSwingWorker(WizardDialog dialog, final String schema,
        final Map<Integer, ILayer> existingInspireLayerMap) throws IOException {
        this.dialog = dialog;
        this.schema = schema;
        this.existingInspireLayerMap = existingInspireLayerMap;
        this.errorMsg = null;

        // Taken from the dialog at construction time, so the dialog's analyzer must be set before
        // this worker is created.
        workspaceAnalyzer = dialog.getWorkspaceAnalyzer();
    }

    @Override
    protected List<LayerInfoRow> doInBackground() throws Exception {
        long start = System.currentTimeMillis();
        try {
            if (isCancelled()) {
                return null;
            }

            // Switches the schema before any query, so the checks below run against the requested
            // schema.
            workspaceAnalyzer.setActiveDatabaseScheme(schema);

            // pre-evaluation of preconditions

            if (!workspaceAnalyzer.isInspireWorkspace()) {
                errorMsg =
                    getLocalizedMessage("wizard.dialog.sde.error.noninspire",
                        workspaceAnalyzer.getWorkspace().getPathName());
                return null;
            } else if (workspaceAnalyzer.getLayerInfoCount(null) == 0) {
                // An empty layer-info table leaves nothing to list, so the worker stops before the
                // more costly feature class scan.
                errorMsg =
                    getLocalizedMessage("wizard.dialog.sde.error.layerinfo.noentries");
                return null;
            }
            if (isCancelled()) {
                return null;
            }

            final List<LayerInfoRow> layers = new ArrayList<LayerInfoRow>();

            // A set gives cheap membership tests inside the row loop below; the InspireConstants
            // flag is passed through to the analyzer unchanged.
            final Set<String> availableFCs =
                toSet(workspaceAnalyzer.getAvailableFeatureClassNames(InspireConstants.INSTANCE.isWorkspaceAnalyzerAppliesFeatureCount()));
            if (availableFCs.size() == 0) {
                errorMsg =
                    getLocalizedMessage("wizard.dialog.sde.error.empty");
                return null;
            }

            dialog.setInspireGdbVersion(workspaceAnalyzer.getGDBVersion());
            // State 2 on the fixed 300 scale gives 100*2/300 = 0 percent; a null label fires no
            // label event.
            setProgress(2, null);

            Set<String> availableLayerNames = new HashSet<String>();
            logger.debug("retrieve layer info (with fc names)");
            Iterable<LayerInfoRow> rows = workspaceAnalyzer.getLayerInfoRowsByFCNameNotNull();

            Set<Integer> parentIds = new HashSet<Integer>();
            // Grows by one per row. For example, at the 301st row the count is 303, 100*303/300 =
            // 101, and setProgress skips that update.
            int progressCount = 2;
            for (LayerInfoRow row : rows) {
                if (isCancelled()) {
                    return null;
                }

                logger.debug("check fc {0}", row.getFcName());
                progressCount++;
                setProgress(progressCount, row.getLayerName());

                // Checked on the row's own object ID, before any walk to a parent replaces the
                // row.
                if (existingInspireLayerMap.containsKey(row.getObjectID())) {
                    continue;
                }
                if (availableFCs.contains(row.getFcName())) {

                    // walk up the parents of a hidden row
                    while (row.isHidden()) {
                        // Set.add returns false for a parent ID already seen, which ends the walk
                        // at a parent already reached through an earlier row and also stops cycles
                        // of parent references; the row is then still hidden and is not added.
                        if (parentIds.add(row.getParentId())) {
                            LayerInfoRow parent =
                                workspaceAnalyzer.getLayerInfoRowById(row.getParentId());
                            if (parent != null) {
                                row = parent;
                            } else {
                                // A parent ID that resolves to no row is logged, a message is
                                // appended to errorMsg (with the title only before the first
                                // entry), and the walk stops on a hidden row, so nothing is added
                                // for it.
                                logger.error("error in LayerInfoTable objectid or id '{0}' refs to unavailable parentid '{1}'",
                                    row.getObjectID() + "/" + row.getId(), row.getParentId());
                                if (null == errorMsg || errorMsg.length() == 0) {
                                    errorMsg = getLocalizedMessage("wizard.dialog.sde.error.layerinfo.id.reference.title") +
                                        getLocalizedMessage("wizard.dialog.sde.error.layerinfo.id.reference", row.getObjectID() + "/" + row.getId(), row.getParentId());
                                } else {
                                    errorMsg = errorMsg +
                                        getLocalizedMessage("wizard.dialog.sde.error.layerinfo.id.reference",
                                            row.getObjectID(), row.getParentId());

                                }
                                break;
                            }
                        } else {
                            // parent already visited
                            break;
                        }
                    }
                    // now check the real layer, if it should be rendered in panel
                    if (!row.isHidden() && !availableLayerNames.contains(row.getLayerName())) {
                        // Adds only a visible row, either the original or an ancestor, and only
                        // once per layer name; later rows with the same name are dropped.
                        logger.debug("add layer {1} on fc {0}",
                            row.getFcName(), row.getLayerName());
                        layers.add(row);
                        availableLayerNames.add(row.getLayerName());
                    }
                }
            }

            // Uses the default comparator order of theme, application schema and layer name; done
            // sorts the list again by translated title.
            sortLayers(layers);

            if (isCancelled()) {
                return null;
            }

            logger.debug("background finished");
            // The analyzer is handed back to the dialog only on success.
            dialog.setWorkspaceAnalyzer(workspaceAnalyzer);
            logger.debug("getLayerList took (time:{0,number,#}msec)", (System.currentTimeMillis() - start));
            return layers;
        } catch (Exception e) {
            // Any exception becomes a localized message naming the workspace path, and the method
            // returns null, so done shows that message.
            logger.warn(
                "error during loading sde! File:{0} Msg: {1}",
                workspaceAnalyzer.getWorkspace().getPathName(), e);
            errorMsg =
                getLocalizedMessage("wizard.dialog.sde.error.unknown",
                    workspaceAnalyzer.getWorkspace().getPathName(), e.getMessage(), e);
            return null;
        }
    }

    private String getLocalizedMessage(String key, Object... params) {
        // Message lookup goes through the dialog's resources, so the texts follow the locale
        // configured there.
        return dialog.getMessageResources().getMessage(null, key, params);
    }

    private void sortLayers(final List<LayerInfoRow> layers) {
        logger.debug("sort layers");
        Collections.sort(layers, new INSPIRELayerComparator());
    }

    @Override
    protected void done() {
        // A cancelled worker leaves the panel untouched; INSPIRELayerTool.onClick empties the
        // panel itself when it cancels the task.
        if (isCancelled()) {
            return;
        }

        logger.debug("rendering layer checkboxes");

        // Cleared before both branches, so old checkboxes or old errors never stay alongside new
        // ones.
        dialog.emptyLayerPanel();

        if (errorMsg != null) {
            dialog.createErrorOnLayerPanel(errorMsg);

        } else {
            List<LayerInfoRow> layers;
            try {
                // done runs only after the background work ends, so get returns at once; any
                // exception here, including a null list failing in sort, shows its message and
                // returns before afterCollectLayer.
                layers =
                    get();
                Collections.sort(layers, new INSPIRELayerComparator(
                    INSPIRELayerComparator.DEC_TITLE_TRANSLATED, dialog.getMessageResources()));
                dialog.renderScrollerPane(layers);
            } catch (Exception e) {
                dialog.createErrorOnLayerPanel(e.getMessage());
                return;
            }

            // Checked again so that a cancellation arriving during rendering does not publish the
            // layers to the dialog.
            if (isCancelled()) {
                return;
            }

            dialog.setAvailableLayers(layers);
        }

        // Reached on both the error and the success path, but not after cancellation or a failing
        // get.
        dialog.afterCollectLayer();

        logger.debug("finish rendering layer checkboxes");
    }

    private Set<String> toSet(Iterable<String> fclasses) {
        final Set<String> fcClassSet = new HashSet<String>();
        for (String fcClassName : fclasses) {
            fcClassSet.add(fcClassName);
        }
        return fcClassSet;
    }

    /**
     * Maps a state onto 0..100 using a fixed scale of 300, and ignores negative states and results
     * above 100. The label is fired as a "progressString" property change with old value "", so an
     * empty label produces no event.
     */
    protected void setProgress(int progressState, String progressString) {
        if (progressState > -1) {
            int progress = 100 * progressState / 300;
            if (progress < 0 || progress > 100) {
                logger.debug("got invalid progress state: {0}, skipping.", progress);
            } else {
                setProgress(progress);
            }
        }
        if (progressString != null) {
            firePropertyChange("progressString", "", progressString);
        }
    }

}
