/*
 * Entry point of the map add-in. init builds the logger, the system look and feel, the message
 * resources, the join relations from addin-config.properties and the wizard dialog, and onClick
 * depends on that dialog. Each click cancels unfinished background tasks and searches the focus
 * map's layers depth-first for the first feature layer in an INSPIRE workspace. It keeps one
 * WorkspaceAnalyzer across clicks, releasing any analyzer it replaces or does not need. It then
 * indexes the map layers already bound to layer-info rows and asks the dialog to load layers from
 * the database. The search helpers log exceptions and return null or partial results instead of
 * throwing.
 */
package com.esri.a4i.soe.view.config.addin;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.ResourceBundleMessageResources;
import com.esri.a4i.soe.api.SoutLogger;
import com.esri.a4i.soe.common.ArcGISLocaleWrapper;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.soe.common.WorkspaceAnalyzerFactory;
import com.esri.a4i.soe.common.WorkspaceName;
import com.esri.arcgis.arcmapui.IMxDocument;
import com.esri.arcgis.carto.FeatureLayer;
import com.esri.arcgis.carto.GroupLayer;
import com.esri.arcgis.carto.ILayer;
import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.framework.IApplication;
import com.esri.arcgis.geodatabase.IFeatureClass;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.UIManager;

public class INSPIRELayerTool {

    private Logger logger;
    private IApplication application;
    private WizardDialog dialog;
    /**
     * Kept across clicks, so a later click on the same workspace reuses this analyzer instead of a
     * freshly created one.
     */
    private WorkspaceAnalyzer workspaceAnalyzer;

    public void init(IApplication application) {
        try {
            logger = new SoutLogger(Logger.LOG_LEVEL.TRACE, Logger.LOG_COMPONENT.INSPIREVIEW);
            Logger.Current.bind(logger); // bind any other components to this
                                         // logger
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            this.application = application;

            MessageResources messageResources = createMessageResources();
            Properties config = new Properties();
            InputStream configStream = getClass().getResourceAsStream("/addin-config.properties");
            try {
                // The stream is closed in the finally block whether or not loading succeeds.
                config.load(configStream);
            } finally {
                if (configStream != null) {
                    configStream.close();
                }
            }
            // A comma-separated list; a missing key gives an empty string.
            String rels = config.getProperty("join.relations", "");
            Set<String> joinRelations = MessageUtil.parseSeparatedItemsToSet(rels, ',', true);

            dialog = new WizardDialog(this.application.getHWnd(), messageResources, joinRelations);
            dialog.initUI();

        } catch (Throwable e) {
            // Catches every Throwable, errors included, so a failure during init is only logged.
            logger.error("unexpected error during init! Msg:{0}", e);
        }
    }

    private MessageResources createMessageResources() {
        final ResourceBundleMessageResources messageResources =
            new ResourceBundleMessageResources(new String[] {
                "map_inspireaddin", "soe_messages", "layer_resource" });

        // The three bundles share one default locale taken from the ArcGIS locale wrapper.
        messageResources.setDefaultLocale(new ArcGISLocaleWrapper().getLocale());
        return messageResources;
    }

    public void onClick() {
        // A dialog that is already open is only raised; no reload happens.
        if (dialog.isVisible()) {
            dialog.toFront();
            return;
        }

        try {
            if (dialog.getCollectLayerTask() != null && !dialog.getCollectLayerTask().isDone()) {
                // The panel is emptied here because a cancelled worker's done returns without
                // touching it.
                dialog.getCollectLayerTask().cancel(true);
                dialog.emptyLayerPanel();
            }
            // Any pending render callback from an earlier click is dropped.
            dialog.setFutureRenderingAfterCollectLayers(null);
            if (dialog.getCreationWorker() != null && !dialog.getCreationWorker().isDone()) {
                dialog.getCreationWorker().cancel(true);
            }
            dialog.setCreationWorker(null);

            IMxDocument mxDocument = (IMxDocument) application.getDocument();
            dialog.setDocument(mxDocument);
            dialog.setOptimalLocation();
            dialog.clearSelectedLayers();

            WorkspaceAnalyzer inspireWorkspaceAnalyzer = findInDocument(mxDocument);
            if (inspireWorkspaceAnalyzer != null) {
                // A new workspace replaces the kept analyzer, which is released first. For the
                // same workspace, the newly created analyzer is released and the kept one is used
                // instead.
                if (workspaceAnalyzer == null || !workspaceAnalyzer.isSameInspireWorkspace(inspireWorkspaceAnalyzer.getWorkspace())) {
                    if (workspaceAnalyzer != null) {
                        workspaceAnalyzer.release();
                    }

                    workspaceAnalyzer = inspireWorkspaceAnalyzer;
                } else {
                    inspireWorkspaceAnalyzer.release();
                    inspireWorkspaceAnalyzer = workspaceAnalyzer;
                }
            }
            // Receives null when no INSPIRE layer was found, so the toggle below works from that
            // null value.
            dialog.setWorkspaceAnalyzer(inspireWorkspaceAnalyzer);

            dialog.toggleBasedOnAnalyzer();
            dialog.validate();
            dialog.setVisible(true);
            dialog.toFront();

            // Tests the field, not the local search result, so an analyzer kept from an earlier
            // click still drives indexing and loading when the current map has no INSPIRE layer.
            if (workspaceAnalyzer != null) {
                Map<Integer, ILayer> existingInspireLayerMap = indexDocumentLayersByInspireIds(mxDocument, workspaceAnalyzer);
                dialog.setExistingInspireLayerMap(existingInspireLayerMap);
                dialog.setWorkspaceAnalyzer(workspaceAnalyzer);

                // Loading uses the analyzer's active schema, which findInLayer set from the
                // layer's browse name.
                dialog.getLayersFromGDB(workspaceAnalyzer.getActiveDatabaseScheme());
            } else {
                dialog.setExistingInspireLayerMap(new HashMap<Integer, ILayer>());
            }
        } catch (Throwable e) {
            logger.error("unexpected exception: Msg: {0}", e);
        }
    }

    /**
     * Returns the analyzer from the first top-level layer, in map order, whose subtree yields one;
     * an exception gives null.
     */
    private WorkspaceAnalyzer findInDocument(IMxDocument document) {
        try {
            IMap map = document.getFocusMap();
            int layerCount = map.getLayerCount();

            for (int i = 0; i < layerCount; i++) {

                WorkspaceAnalyzer inspireWorkspaceAnalyzer = findInLayer(map.getLayer(i));
                if (inspireWorkspaceAnalyzer != null) {
                    return inspireWorkspaceAnalyzer;
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("unexpected exception during workspace search", e);
            return null;
        }
    }

    /**
     * Group layers are searched child by child and return the first hit. A feature layer gets a
     * new analyzer whose schema comes from its browse name, and that analyzer is released if the
     * workspace is not INSPIRE. Other layer types give null.
     */
    private WorkspaceAnalyzer findInLayer(ILayer layer) {
        try {
            logger.debug("search inspire workspace in layer '{0}'", layer.getName());
            if (layer instanceof GroupLayer) {
                GroupLayer groupLayer = (GroupLayer) layer;
                int count = groupLayer.getCount();

                for (int i = 0; i < count; i++) {
                    WorkspaceAnalyzer inspireWorkspaceAnalyzer = findInLayer(groupLayer.getLayer(i));
                    if (inspireWorkspaceAnalyzer != null) {
                        return inspireWorkspaceAnalyzer;
                    }
                }
                return null;
            } else if (layer instanceof FeatureLayer) {
                FeatureLayer tableLayer = (FeatureLayer) layer;
                WorkspaceName workspaceName = new WorkspaceName(tableLayer.getBrowseName());
                IWorkspace workspace = tableLayer.getWorkspace();
                WorkspaceAnalyzer layerAnalyzer = new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(workspace);
                layerAnalyzer.setActiveDatabaseScheme(workspaceName.getSchema());
                if (layerAnalyzer.isInspireWorkspace()) {
                    return layerAnalyzer;
                }
                layerAnalyzer.release();
                return null;
            }
        } catch (Exception e) {
            logger.error("unexpected exception during workspace search", e);
        }
        return null;
    }

    private Map<Integer, ILayer> indexDocumentLayersByInspireIds(IMxDocument document, WorkspaceAnalyzer workspaceAnalyzer) {
        Map<Integer, ILayer> indexMap = new HashMap<Integer, ILayer>();
        try {
            IMap map = document.getFocusMap();
            int layerCount = map.getLayerCount();

            for (int i = 0; i < layerCount; i++) {

                // Each top-level layer starts with its own slot set to -1, so a parent ID from one
                // subtree never reaches another.
                indexDocumentLayersByInspireIds(map.getLayer(i), indexMap, workspaceAnalyzer, new int[] { -1 });

            }
        } catch (Exception e) {
            logger.error("unexpected exception during layer analysis", e);
            logger.error("IndexMap: {0}", indexMap);
        }

        return indexMap;
    }

    /**
     * The one-element array returns a value to the caller: after a layer is indexed, its row's
     * parent ID is left in the slot. A group resets the slot, visits each child, and takes its own
     * row from the first child that reports a parent ID of at least 0. For example, a child row
     * with object ID 12 and parent 5 maps 12 to the child layer and sets the slot to 5. The group
     * then looks up row 5, maps that row's object ID to itself, and reports row 5's parent upward.
     */
    private void indexDocumentLayersByInspireIds(ILayer layer, Map<Integer, ILayer> indexMap,
                                                 WorkspaceAnalyzer workspaceAnalyzer, int[] requiredParentId) {
        try {
            logger.debug("analyze layer '{0}'", layer.getName());
            LayerInfoRow thisRow = null;
            if (layer instanceof GroupLayer) {
                GroupLayer groupLayer = (GroupLayer) layer;
                int count = groupLayer.getCount();
                requiredParentId[0] = -1;
                for (int i = 0; i < count; i++) {

                    indexDocumentLayersByInspireIds(groupLayer.getLayer(i), indexMap, workspaceAnalyzer, requiredParentId);
                    if (requiredParentId[0] > -1 && thisRow == null) {
                        thisRow = workspaceAnalyzer.getLayerInfoRowById(requiredParentId[0]);
                    }
                    requiredParentId[0] = -1;
                }
            } else if (layer instanceof FeatureLayer) {
                FeatureLayer tableLayer = (FeatureLayer) layer;
                if (workspaceAnalyzer.isSameInspireWorkspace(tableLayer.getWorkspace())) {

                    IFeatureClass fc = tableLayer.getFeatureClass();
                    if (fc != null) {
                        // Keeps the text after the last dot, so "a.b" gives "b"; a name without a
                        // dot is kept whole, because lastIndexOf returns -1.
                        String featureClassName =
                            tableLayer.getBrowseName().substring(
                                tableLayer.getBrowseName().lastIndexOf(".") + 1);
                        // Matching on the definition expression as well lets two layers on the
                        // same feature class map to different rows.
                        thisRow =
                            workspaceAnalyzer.getLayerInfoRowByFCAndDefExp(featureClassName,
                                tableLayer.getDefinitionExpression());
                    }
                }
            } else {
                // Layers of any other type are neither indexed nor allowed to change the parent
                // slot.
                return;
            }
            if (thisRow != null) {
                // A later layer bound to the same object ID overwrites the earlier entry.
                indexMap.put(thisRow.getObjectID(), layer);
                requiredParentId[0] = thisRow.getParentId();
            }
        } catch (Exception e) {
            logger.error("unexpected exception during workspace search", e);
        }
    }


}
