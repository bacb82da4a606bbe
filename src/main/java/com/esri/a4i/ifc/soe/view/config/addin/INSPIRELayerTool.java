/*
 * Entry point of a desktop add-in: init builds the wizard dialog once, and each onClick reopens it
 * for the current map document. onClick cancels any still-running layer and creation workers and
 * searches the focus map depth-first for a feature layer on an INSPIRE workspace. It keeps one
 * workspace analyzer across clicks and releases the one it does not keep. With an analyzer it
 * indexes the map's layers by layer-info object ID, so the dialog can omit loaded layers, then
 * starts loading the list for the active schema.
 */
package com.esri.a4i.ifc.soe.view.config.addin;

import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.ResourceBundleMessageResources;
import com.esri.a4i.ifc.soe.api.SoutLogger;
import com.esri.a4i.ifc.soe.common.ArcGISLocaleWrapper;
import com.esri.a4i.ifc.soe.common.LayerInfoRow;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzerFactory;
import com.esri.a4i.ifc.soe.common.WorkspaceName;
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
	private WorkspaceAnalyzer workspaceAnalyzer;

	/**
	 * Must run before onClick, which relies on the logger, application and dialog set here. Any
	 * Throwable is only logged, so a failure before the dialog is built leaves that field null.
	 */
	public void init(IApplication application) {

		try {
			
			// log to System.out
			logger = new SoutLogger( Logger.LOG_LEVEL.TRACE , Logger.LOG_COMPONENT.INSPIREVIEWSERVICE);
			Logger.Current.bind(logger);
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			this.application = application;

			MessageResources messageResources = createMessageResources();

			Properties configProperties = new Properties();
			InputStream configStream = getClass().getResourceAsStream("/addin-config.properties");
			try {
				configProperties.load(configStream);
			} finally {
				configStream.close();
			}
			// join.relations defaults to an empty string when absent and is split at commas into
			// the set passed to the dialog.
			Set<String> joinRelations = MessageUtil.parseSeparatedItemsToSet(configProperties.getProperty("join.relations", ""),
					',', true);
			dialog = new WizardDialog(this.application.getHWnd(), messageResources, joinRelations);
			dialog.initUI();
		} catch (Throwable e) {
			logger.error("unexpected error during init! Msg:{0}",e);
		}

	}

	private MessageResources createMessageResources() {
		ResourceBundleMessageResources messageResources = new ResourceBundleMessageResources(
				new String[] { "map_inspireaddin", "soe_messages", "layer_resource" });
		final ArcGISLocaleWrapper localeWrapper = new ArcGISLocaleWrapper();
		messageResources.setDefaultLocale(localeWrapper.getLocale());
		return messageResources;
	}

	public void onClick() {

		// An open dialog is only brought to the front; none of the reloading below happens until
		// it has been closed.
		if (dialog.isVisible()) {
			// dialog is already open
			dialog.toFront();
			return;
		}

		try {

			// A load from an earlier click that is still running is cancelled with interruption
			// and its panel cleared; the creation worker is cancelled the same way, and both
			// references are then reset.
			if (dialog.getCollectLayerTask() != null && !dialog.getCollectLayerTask().isDone()) {
				// current collect layer task is not yet done
				// close widget layer before rerun the load
				// operation.
				dialog.getCollectLayerTask().cancel(true);
				dialog.emptyLayerPanel();
			}
			dialog.setFutureRenderingAfterCollectLayers(null);

			if (dialog.getCreationWorker() != null && !dialog.getCreationWorker().isDone()) {
				dialog.getCreationWorker().cancel(true);
			}
			dialog.setCreationWorker(null);

			// setup dialog on this tool instance
			IMxDocument mxDocument = (IMxDocument) this.application.getDocument();
			dialog.setDocument(mxDocument);
			
			// set optimal location
			dialog.setOptimalLocation();

			// clean multiple selection
			dialog.clearSelectedLayers();

			// check inspire connection.
			WorkspaceAnalyzer inspireWorkspaceAnalyzer = findInDocument(mxDocument);

			/*
			 * if user drag or add the same inspire workspace again then use the
			 * already created workspace analyzer....
			 */
			if (inspireWorkspaceAnalyzer != null) {

				// A different workspace replaces the stored analyzer and releases it. When the
				// same workspace is found again, the freshly created duplicate is released and the
				// stored analyzer is reused.
				if (workspaceAnalyzer == null
						|| !workspaceAnalyzer.isSameInspireWorkspace(inspireWorkspaceAnalyzer.getWorkspace())) {

					// release old wrapper first...
					if (workspaceAnalyzer != null)
						workspaceAnalyzer.release();

					// remember the inspire workspace analyser
					workspaceAnalyzer = inspireWorkspaceAnalyzer;
				} else if (workspaceAnalyzer != inspireWorkspaceAnalyzer) {
					inspireWorkspaceAnalyzer.release();
					inspireWorkspaceAnalyzer = workspaceAnalyzer;
				}
			}

			// Null when the map holds no INSPIRE feature layer; the dialog toggles its controls on
			// that right after.
			dialog.setWorkspaceAnalyzer(inspireWorkspaceAnalyzer);

			dialog.toggleBasedOnAnalyzer();

			// dialog may exist, but not yet validated
			dialog.validate();
			dialog.setVisible(true);
			dialog.toFront();

			// Indexing and loading run only when the field holds an analyzer; the dialog receives
			// that analyzer again before getLayersFromGDB starts the load for its active schema.
			if (workspaceAnalyzer != null) {

				Map<Integer, ILayer> existingInspireLayerMap = indexDocumentLayersByInspireIds(mxDocument,
						workspaceAnalyzer);

				dialog.setExistingInspireLayerMap(existingInspireLayerMap);
				dialog.setWorkspaceAnalyzer(workspaceAnalyzer);
				dialog.getLayersFromGDB(workspaceAnalyzer.getActiveDatabaseScheme());
			} else {
				// The dialog still gets a fresh empty map rather than keeping the one from a
				// previous click.
				dialog.setExistingInspireLayerMap(new HashMap<Integer, ILayer>());
			}

		} catch (Throwable e) {
			logger.error("unexpected exception: Msg: {0}",e);
		}
	}

	/**
	 * Returns the analyzer of the first INSPIRE feature layer found in top-level layer order, or
	 * null when none is found or the map cannot be read.
	 */
	private WorkspaceAnalyzer findInDocument(IMxDocument document) {
		try {
			final IMap focusMap = document.getFocusMap();
			final int layerCount = focusMap.getLayerCount();
			for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
				final ILayer layer = focusMap.getLayer(layerIndex);
				final WorkspaceAnalyzer inspireWorkspace = findInLayer(layer);
				if (inspireWorkspace != null) {
					return inspireWorkspace;
				}
			}
		} catch (Exception e) {
			// cannot analyze document at this point...
			logger.error("unexpected exception during workspace search",e);
		}
		return null;
	}

	/**
	 * Group layers are searched recursively in child order. For a feature layer, a new analyzer is
	 * created on its workspace with the schema taken from the layer's browse name. A non-INSPIRE
	 * analyzer is released at once, while an INSPIRE one is returned open for onClick to keep or
	 * release. Other layer kinds and exceptions yield null.
	 */
	private WorkspaceAnalyzer findInLayer(ILayer layer) {
		try {
			logger.debug("search inspire workspace in layer '{0}'", layer.getName());
			if (layer instanceof GroupLayer) {
				final GroupLayer gl = (GroupLayer) layer;
				final int count = gl.getCount();
				for (int subLayerIndex = 0; subLayerIndex < count; subLayerIndex++) {
					final WorkspaceAnalyzer workspaceAnalyzer = findInLayer(gl.getLayer(subLayerIndex));
					if (workspaceAnalyzer != null) {
						return workspaceAnalyzer;
					}
				}
			} else if (layer instanceof FeatureLayer) {
				final FeatureLayer featureLayer = (FeatureLayer) layer;
				final WorkspaceName workspaceName = new WorkspaceName(featureLayer.getBrowseName());
				final IWorkspace workspace = featureLayer.getWorkspace();
				WorkspaceAnalyzer workspaceAnalyzer = new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(workspace);
				workspaceAnalyzer.setActiveDatabaseScheme(workspaceName.getSchema());
				if (workspaceAnalyzer.isInspireWorkspace()) {
					// kept for reuse, released later
					return workspaceAnalyzer;	
				} else {
					workspaceAnalyzer.release();
					return null;
				}
				
			}
		} catch (Exception e) {
			// cannot analyze layer at this point...
			logger.error("unexpected exception during workspace search",e);
		}
		return null;
	}

	private Map<Integer, ILayer> indexDocumentLayersByInspireIds(IMxDocument document,
			WorkspaceAnalyzer workspaceAnalyzer) {
		// Filled as layers are visited and returned even when an exception stops the scan partway,
		// in which case it covers only the layers seen so far.
		final Map<Integer, ILayer> indexMap = new HashMap<Integer, ILayer>();
		try {
			final IMap focusMap = document.getFocusMap();
			final int layerCount = focusMap.getLayerCount();
			for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
				final ILayer layer = focusMap.getLayer(layerIndex);
				// Each top-level layer gets a fresh one-element array, so a parent ID reported by
				// one layer does not carry over to the next.
				indexDocumentLayersByInspireIds(layer, indexMap, workspaceAnalyzer, new int[] { -1 });
			}
		} catch (Exception e) {			
			logger.error("unexpected exception during layer analysis",e);
			logger.error("IndexMap: {0}",indexMap);
		}
		return indexMap;
	}

	/**
	 * requiredParentId is an out-parameter: once a layer is matched to a layer-info row, that
	 * row's parent ID is written there for the caller. A feature layer on the same INSPIRE
	 * workspace is matched by feature-class name plus definition expression. A group layer takes
	 * the row whose ID its first matched sublayer reported, so a group is indexed only when some
	 * child matched. Matches go into indexMap under the row's object ID, and a later layer with
	 * the same ID replaces an earlier one.
	 */
	private void indexDocumentLayersByInspireIds(ILayer layer, Map<Integer, ILayer> indexMap,
			WorkspaceAnalyzer workspaceAnalyzer, int[] requiredParentId) {
		try {
			logger.debug("analyze layer '{0}'", layer.getName());
			LayerInfoRow thisRow = null;
			if (layer instanceof GroupLayer) {
				final GroupLayer gl = (GroupLayer) layer;
				final int count = gl.getCount();

				// the group layer takes the parent id reported by its first
				// indexed sublayer
				requiredParentId[0] = -1;

				for (int subLayerIndex = 0; subLayerIndex < count; subLayerIndex++) {
					indexDocumentLayersByInspireIds(gl.getLayer(subLayerIndex), indexMap, workspaceAnalyzer,
							requiredParentId);
					if (requiredParentId[0] > -1 && thisRow == null) {
						thisRow = workspaceAnalyzer.getLayerInfoRowById(requiredParentId[0]);
					}
					// reset for the next sublayer
					requiredParentId[0] = -1;
				}
			} else if (layer instanceof FeatureLayer) {
				final FeatureLayer fl = (FeatureLayer) layer;
				if (workspaceAnalyzer.isSameInspireWorkspace(fl.getWorkspace())) {
					IFeatureClass fc = fl.getFeatureClass();
					// at this situation the workspace is an inspire workspace!
					if (fc != null) {
						String featureClassName = fl.getBrowseName();
						// Keeps the part after the last dot, so "db.owner.Roads" becomes "Roads";
						// a name without a dot stays whole because lastIndexOf returns -1.
						featureClassName = featureClassName.substring(featureClassName.lastIndexOf(".") + 1);
						thisRow = workspaceAnalyzer.getLayerInfoRowByFCAndDefExp(featureClassName,
								fl.getDefinitionExpression());
					}
				}
			}
			if (thisRow != null) {
				indexMap.put(thisRow.getObjectID(), layer);
				requiredParentId[0] = thisRow.getParentId();
			}
		} catch (Exception e) {
			// cannot analyze document at this point...
			logger.error("unexpected exception during workspace search",e);
		}
	}
}
