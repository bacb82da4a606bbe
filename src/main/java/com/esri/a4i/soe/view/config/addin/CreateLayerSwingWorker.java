package com.esri.a4i.soe.view.config.addin;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.common.CRSCode;
import com.esri.a4i.soe.common.CRSUtil;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.RelationShipInfoTable;
import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.arcgis.carto.FeatureLayer;
import com.esri.arcgis.carto.GroupLayer;
import com.esri.arcgis.carto.IDisplayRelationshipClass;
import com.esri.arcgis.carto.IDisplayTable;
import com.esri.arcgis.carto.ILayer;
import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.carto.IRelationshipClassCollectionEdit;
import com.esri.arcgis.carto.IStandaloneTable;
import com.esri.arcgis.carto.IStandaloneTableCollection;
import com.esri.arcgis.carto.StandaloneTable;
import com.esri.arcgis.geodatabase.IFeatureClass;
import com.esri.arcgis.geodatabase.IObjectClass;
import com.esri.arcgis.geodatabase.IObjectClassProxy;
import com.esri.arcgis.geodatabase.IRelQueryTable;
import com.esri.arcgis.geodatabase.IRelationshipClass;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geodatabase.MemoryRelationshipClassFactory;
import com.esri.arcgis.geodatabase.esriRelCardinality;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * a swing worker used inside the dialog for the actual construction of the layers.
 */
class CreateLayerSwingWorker extends LogEnabledSwingWorker<Void, Void>  {
	
	/**
	 * Names of layers whose creation threw. done() shows them when there are any.
	 */
	List<String> m_errorLayers;

	/**
	 * the layer indexes selected by the users.
	 */
	private final Set<Integer> selectedLayers;

	/**
	 * the layers available to select.
	 */
	private final List<LayerInfoRow> availableLayers;

	/**
	 * the dialog this worker belongs to.
	 */
	private WizardDialog dialog;

	/**
	 * constructs this worker.
	 * @param dialog is the associated dialog this worker belongs to.
	 * @param selectedLayers the layer indexes selected by the users.
	 * @param availableLayers the layers available to select.
	 */
	public CreateLayerSwingWorker(WizardDialog dialog, Set<Integer> selectedLayers,  List<LayerInfoRow> availableLayers) {
		this.dialog = dialog;
		this.selectedLayers = selectedLayers;
		this.availableLayers = availableLayers;
		this.m_errorLayers = new ArrayList<String>();
	}

	@Override
	protected Void doInBackground() throws Exception {
		long start = System.currentTimeMillis();
		int progressState = 0;
		// Maps INSPIRE object ids to layers already in the map. New group layers are put here, so
		// later rows reuse them instead of creating duplicates.
		Map<Integer, ILayer> availableInspireStructure = this.dialog.getExistingInspireLayerMap();

		IMap currentMap = this.dialog.getFocusMap();
		
		// Drawing and events are held back while many layers are added; the finally block always
		// turns both back on, even when creation throws or the run is cancelled.
		currentMap.delayDrawing(true);
		currentMap.delayEvents(true);

		try {
			// Names of standalone tables already in the map. Every table added later goes into
			// this set, so each table is added only once.
			Set<String> availableTables = getAvailableTables((IStandaloneTableCollection) currentMap);
			
			// Progress counts selected rows, not created layers. With 4 rows selected, progress is
			// 25 after the first row, even if that row expands into several child layers.
			for (Integer layerIndex : selectedLayers) {
				LayerInfoRow layerRow = availableLayers.get(layerIndex);
				setProgress(progressState, layerRow.getLayerName());
				createAndAddLayer(layerRow, availableInspireStructure, this.dialog.getWorkspaceAnalyzer(), availableTables);
				progressState++;
				setProgress(progressState, layerRow.getLayerName());
			}

			// Meta tables are added once, after all layers.
			String[] metaTables = new String[]{"LayerInfo", "RelationshipInfo", "SubtypesInfo", "SpatialObjectTypeInfo", "A4I_INFO"};
			addTablesToMap(metaTables, this.dialog.getWorkspaceAnalyzer(), (IStandaloneTableCollection) currentMap, availableTables, false);
			// Only a map without a spatial reference gets one; an existing one is kept.
			if (currentMap.getSpatialReference() == null) {
				currentMap.setSpatialReferenceByRef(CRSUtil.getSpatialReference(CRSCode.create("EPSG","4258")));
			}
			logger.debug("createLayer took (time:{0,number,#}msec)", System.currentTimeMillis() - start);
		}
		finally {
			currentMap.delayDrawing(false);
			currentMap.delayEvents(false);
		}
		return null;
	}

	private Set<String> getAvailableTables(IStandaloneTableCollection tableCollection) throws IOException {
		HashSet<String> availableTables = new HashSet<String>();
		int count = tableCollection.getStandaloneTableCount();
		for (int i = 0; i < count; i++) {
			IStandaloneTable t = tableCollection.getStandaloneTable(i);
			String name = t.getName();
			availableTables.add(name);
		}
		return availableTables;
	}

	/**
	 * creates a new Layer and if necessary also creates or reuses group-layers
	 * to embed the Layer inside.
	 *
	 * @param layerRow is the layer to create.
	 * @param indexInspireToMxdLayerMap is a map that maps INSPIRE (not ESRI!)
	 *        layer object ids to layer (or group layer) that will be used to find
	 *        existing parents.
	 */
	private void createAndAddLayer(LayerInfoRow layerRow,
			Map<Integer, ILayer> indexInspireToMxdLayerMap,
			WorkspaceAnalyzer analyzer, final Set<String> availableTables) throws AutomationException {

		if (isCancelled())
			return;

		
		try{
			String fcName = layerRow.getFcName();
	
			// A row without a feature class only groups others. Its children are created
			// recursively, and it gets no layer of its own here. Its group layer comes from
			// createAndAddParents when a child needs one.
			if (fcName == null || fcName.length() == 0) {
				for (LayerInfoRow r : analyzer.getLayerInfoRowsByParentId(layerRow)) {
					if (isCancelled())
						return;
					createAndAddLayer(r, indexInspireToMxdLayerMap, analyzer, availableTables);
				}
				return;
			}
			if (isCancelled())
				return;
			// A row already in the map is skipped, so running the wizard again does not add it
			// twice.
			if (indexInspireToMxdLayerMap.containsKey(layerRow.getObjectID()))
				return;
	
			GroupLayer parent = null;
			// A parent id of -1 or less marks a top-level layer.
			if (layerRow.getParentId() > -1) {
				parent = createAndAddParents(layerRow, indexInspireToMxdLayerMap, analyzer);
			}
	
			IFeatureClass featureClass = analyzer.getFeatureClass(fcName);
	
			FeatureLayer layer = new FeatureLayer();
			layer.setFeatureClassByRef(featureClass);
			layer.setVisible(layerRow.isDefaultVisibleInMap());
			if (layerRow.getMaxScale() != null)
				layer.setMaximumScale(layerRow.getMaxScale());
			if (layerRow.getMinScale() != null)
				layer.setMinimumScale(layerRow.getMinScale());
			layer.setName(layerRow.getLayerTitleTranslated(this.dialog.getMessageResources()));
			
			// add joins and relates
			addJoinsAndRelates(layer, fcName, featureClass, analyzer, availableTables, layerRow.getLayerName());
			
			String defQuery = layerRow.getDefQuery();
			if (defQuery != null && defQuery.length() > 0) {
				// The stored query is qualified with workspace names before it is applied.
				defQuery = analyzer.qualifyDefinitionQuery(defQuery);
				layer.setDefinitionExpression(defQuery);
			}
			
			// A layer built while the run was being cancelled is dropped, not attached.
			if (!isCancelled()) {
				logger.debug("add layer '{0}'", layer.getName());
				if (parent != null) {
					parent.add(layer);
				}
				else {
					this.dialog.getFocusMap().addLayer(layer);
				}
			}
		} catch (Exception e) {
			// A failure in one row is recorded, and the loop goes on with the next selected row.
			logger.error("error during creation of layer {0}. Msg: {1}", layerRow.getLayerName(), e);
			this.m_errorLayers.add(layerRow.getLayerName());
		}
	}
	
	/**
	 * Returns the number of joins and relates attached. Returns 0 when cancelled.
	 */
	private int addJoinsAndRelates(IRelationshipClassCollectionEdit layerOrStandAloneTable, String tableName, IObjectClass tableOrFeatureClass,
			WorkspaceAnalyzer analyzer, final Set<String> availableTables, String layerName) throws IOException {
		MemoryRelationshipClassFactory factory = new MemoryRelationshipClassFactory();
		String destinationVerifierPrefix = getQueryPrefixForDestinationRelates(layerName);
		Iterable<RelationShipInfoTable.RelationShipRow > relations = analyzer.getRelationShipRowsForOriginAndDestinationWithSamePrefix(tableName, destinationVerifierPrefix);
		int count = 0;
		for (RelationShipInfoTable.RelationShipRow relation : relations) {
			if (isCancelled()) 
				return 0;
			String originTableName = relation.getOrigin();
			String orgColName = relation.getOriginPKey(); 
			String destinationTableName = relation.getDestination();
			String destColName = relation.getDestinationFKey();
			IObjectClass originClass = tableOrFeatureClass;
			IObjectClass destinationClass = getObjectClass(destinationTableName, analyzer);
			String fLabel = createNullSafeLabel(relation.getForwardPathLabel(), destinationTableName);
			String bLabel = createNullSafeLabel(relation.getBackwardPathLabel(), originTableName);
			String relationShipName = MessageUtil.formatMessage("{0}_to_{1}", originTableName, destinationTableName);
			boolean isJoin = this.dialog.getJoinRelations().contains(relationShipName);
			if (destinationClass == null || originClass == null) {
				Logger.Current.get().info("relation <" + relationShipName + "> can't be created because one of the tables is missing.");
				continue;
			}
			// This table is only the destination here. The origin table is added as a standalone
			// table instead, and that table attaches the relation itself.
			if (!tableName.equals(originTableName)) {
				addTableToMap(originTableName, analyzer, (IStandaloneTableCollection) this.dialog.getFocusMap(), availableTables);
				continue;
			}
			
			// update the orgColName and destColName:
			orgColName = updateColumnName(originClass, orgColName);
			destColName = updateColumnName(destinationClass, destColName);
			
			// -1 updates only the progress text, not the percentage.
			setProgress(-1, relationShipName);
			try {
				if (isJoin) {
					Logger.Current.get().debug("add join '" + relationShipName + "'");
					// A join starts from the current display table, so earlier joins stay in
					// effect. Once joined, that table is an IRelQueryTable with qualified field
					// names, so the origin column is qualified too.
					ITable displayTable = ((IDisplayTable)layerOrStandAloneTable).getDisplayTable();
					originClass =  new IObjectClassProxy(displayTable);
					if (displayTable instanceof IRelQueryTable) {
						orgColName = analyzer.qualifyColumnName(originTableName, orgColName);
					}
				
					logger.debug("join {0} {1} - {2} {3} ", destinationTableName, destColName, originTableName, orgColName);
					// For a join the destination comes first and the labels are swapped;
					// cardinality is one-to-one.
					IRelationshipClass relationshipClass = factory.open(relationShipName, destinationClass, destColName, originClass, orgColName, bLabel, fLabel, esriRelCardinality.esriRelCardinalityOneToOne);
					((IDisplayRelationshipClass)layerOrStandAloneTable).displayRelationshipClass(relationshipClass, 0);
				}
				else {
					logger.debug("add relation '" + relationShipName + "'");
					logger.debug("relate {0} {1} - {2} {3} ", originTableName, orgColName, destinationTableName, destColName);
					// A relate runs from origin to destination, one-to-many. The destination table
					// is then added to the map.
					IRelationshipClass relationshipClass = factory.open(relationShipName, originClass, orgColName, destinationClass, destColName, fLabel, bLabel, esriRelCardinality.esriRelCardinalityOneToMany);
					layerOrStandAloneTable.addRelationshipClass(relationshipClass);
					addTableToMap(destinationTableName, analyzer, (IStandaloneTableCollection)this.dialog.getFocusMap(), availableTables);
				}
				count++;
			}
			catch (Exception e) {
				// A failed relation is logged, and the remaining relations are still processed.
				Logger.Current.get().warn("can't add relation '" +relationShipName + "'. Msg:" + e, e);
			}
		}
		return count;
	}

	/**
	 * Computes a potential Query used on destination side of relationship to assure acceptable cardinality.
	 * @param layerName contains an INSPIRE-layer name (e.g. cp.CadastralParcel).
	 * @return cp (e.g. potential scheme abbreviation).
	 */
	private String getQueryPrefixForDestinationRelates(String layerName) {
		// "cp.CadastralParcel" gives "cp". "TN.RoadLink" gives "net". A name without a dot gives
		// null.
		if (layerName == null || layerName.isEmpty() || !layerName.contains(".")) {
			return null;
		}
		String prefix = layerName.substring(0, layerName.indexOf("."));
		// TN layers use the "net" prefix.
		if (prefix.equalsIgnoreCase("TN")) {
			return "net";
		}
		
		return prefix.toLowerCase();
	}

	/**
	 * resolves the {@code columnName} to the field name as defined in the
	 * {@code objectClass} (feature class or table inside a DB).
	 *
	 * @param objectClass is the featureClass or table associated with the field.
	 * @param columnName the column name to look up.
	 * @return the field name from {@code objectClass}, or {@code columnName} if no such field exists.
	 */
	private String updateColumnName(IObjectClass objectClass, String columnName) throws IOException {
		int fieldIndex = objectClass.getFields().findField(columnName);
		// findField returns -1 when the field is absent.
		if (fieldIndex == -1) {
			Logger.Current.get().info("The field " + columnName + " cannot be found in featureClass or table with alias " + 
					objectClass.getAliasName() + ".");
			return columnName;
		}
		return objectClass.getFields().getField(fieldIndex).getName();
	}

	/**
	 * creates non-null label by substituting null-labels with a failover label value.
	 * 
	 * @param label contains the label or null.
	 * @param failover contains the value used if label is null or empty.
	 * @return the final label.
	 */
	private String createNullSafeLabel(String label, String failover) {
		if (label == null || label.length() == 0)
			return failover;
		return label;
	}

	private void addTablesToMap(String[] tables, WorkspaceAnalyzer analyzer, IStandaloneTableCollection tableCollection, Set<String> availableTables, boolean applyRelationCount) throws IOException {
		for (String table : tables) {
			addTableToMap(table, analyzer, tableCollection, availableTables, applyRelationCount);
		}
	}
	
	private void addTableToMap(String tableName, WorkspaceAnalyzer analyzer, IStandaloneTableCollection tableCollection, Set<String> availableTables) throws IOException {
		addTableToMap(tableName, analyzer, tableCollection, availableTables, true);
	}
	
	private void addTableToMap(String tableName, WorkspaceAnalyzer analyzer, IStandaloneTableCollection tableCollection, Set<String> availableTables, boolean applyRelationCount) throws IOException {
		if (isCancelled()) return;
		// Skips tables missing from the workspace and tables already registered under a plain or
		// qualified name. Because of this check, relates that lead back to a table do not add it
		// again.
		if (!analyzer.isTableAvailable(tableName) || isStandAloneTableRegistered(tableName, analyzer, availableTables)) return;
		ITable table = analyzer.openTable(tableName);
		StandaloneTable standAloneTable = new StandaloneTable();
		standAloneTable.setTableByRef(table);
		// The name is registered before relates are attached. Relations pointing back at this
		// table then find it already present.
		availableTables.add(standAloneTable.getName());
		setProgress(-1, standAloneTable.getName());
		// A null layer name means no prefix is applied to the relation lookup.
		int relationCount = addJoinsAndRelates(standAloneTable, tableName, new IObjectClassProxy(table), analyzer, availableTables, null);
		if (applyRelationCount && relationCount > 0) {
			tableCollection.addStandaloneTable(standAloneTable);
		}
		else {
			tableCollection.addStandaloneTable(standAloneTable);
		}
	}
	
	private boolean isStandAloneTableRegistered(String tableName, WorkspaceAnalyzer analyzer, final Set<String> availableTables) throws IOException {
		// The map may list a table under its qualified name or its plain name.
		String qName = analyzer.qualifyTableName(tableName);
		return availableTables.contains(qName) || availableTables.contains(tableName);
	}

	private IObjectClass getObjectClass(String name, WorkspaceAnalyzer analyzer) throws IOException {
		// Tables are checked before feature classes. Returns null when the name matches neither.
		if (analyzer.isTableAvailable(name)) {
			return new IObjectClassProxy(analyzer.openTable(name));
		}
		if (analyzer.isFeatureClassAvailable(name)) {
			return analyzer.getFeatureClass(name);
		}
		return null;
	}
	
	/**
	 * creates Parents and return the first GroupLayer or null (if there isn't
	 * any).
	 *
	 * @param layerRow is the layer to create.
	 * @param indexInspireToMxdLayerMap is a map that maps INSPIRE (not ESRI!)
	 *        layer object ids to layer (or group layer) that will be used to find
	 *        existing parents.
	 * @return the direct parent group layer of {@code layerRow} or null.
	 */
	private GroupLayer createAndAddParents(LayerInfoRow layerRow,
			Map<Integer, ILayer> indexInspireToMxdLayerMap, WorkspaceAnalyzer analyzer) throws UnknownHostException, IOException {

		if (isCancelled())
			return null;
		// Creates missing ancestors top-down by recursion. Each new group layer is attached either
		// to an existing parent or directly to the map.
		if (layerRow.getParentId() > -1) {
			final LayerInfoRow thisRow = analyzer.getLayerInfoRowById(layerRow.getParentId());
			// The entry for a parent row is expected to be a GroupLayer.
			GroupLayer thisNode = (GroupLayer) indexInspireToMxdLayerMap.get(thisRow.getObjectID());
			if (thisNode != null)
				return thisNode;

			thisNode = new GroupLayer();
			thisNode.setName(thisRow.getLayerTitleTranslated(this.dialog.getMessageResources()));
			if (thisRow.getMinScale() != null)
				thisNode.setMinimumScale(thisRow.getMinScale());
			if (thisRow.getMaxScale() != null)
				thisNode.setMaximumScale(thisRow.getMaxScale());
			thisNode.setVisible(thisRow.isDefaultVisibleInMap());

			setProgress(-1, thisRow.getLayerName());
			final GroupLayer parent = createAndAddParents(thisRow, indexInspireToMxdLayerMap, analyzer);

			logger.debug("add layer '{0}'", thisNode.getName());
			if (parent != null) {
				parent.add(thisNode);
			}
			else {
				this.dialog.getFocusMap().addLayer(thisNode);
			}
			// Registered so that sibling rows reuse this group layer.
			indexInspireToMxdLayerMap.put(thisRow.getObjectID(), thisNode);
			return thisNode;

		}
		return null;
	}

	@Override
	protected void done() {
		// Errors are shown even after a cancel. The dialog closes only when the run was not
		// cancelled.
		if (m_errorLayers.size() > 0) {
			dialog.displayError(m_errorLayers);
		}
		if (!isCancelled()) {
			try {
				// A failed refresh is ignored, so the dialog still closes.
				this.dialog.getCurrentContentsView().refresh(null);
			}
			catch (Exception e) {//ok
			}
			this.dialog.setVisible(false);
		}
	}

	protected void setProgress(int progressState, String progressString) {
		if (progressState > -1) {
			// Integer percentage. With 3 of 4 rows done this gives 75. Values outside 0..100 are
			// logged and skipped.
			int progress = 100 * progressState / this.selectedLayers.size();
			if (progress >= 0 && progress <= 100)
				setProgress(progress);
			else
				logger.debug("got invalid progress state: {0}, skipping.", progress);
		}
		if (progressString != null)
			firePropertyChange("progressString", "", progressString);
	}

}
