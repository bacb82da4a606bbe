/*
 * Builds an InspireDomainInformation from a map service by reading the default map's standalone
 * tables, extent and layers. Outside a server context it opens and later deactivates its own
 * MapServer from a document file; inside one it uses the context's server object. Each layer's
 * dataset is resolved, and one WorkspaceAnalyzer is carried from layer to layer, replaced while it
 * still points at a non-INSPIRE workspace. Layers in the analyzer's INSPIRE workspace are matched
 * to layer info rows by feature class name and definition expression. A second pass over all
 * layers lets group layers inherit a shared parent row, makes INSPIRE names unique and adds the
 * layers, and a thread interrupt at several points ends the work early.
 */
package com.esri.a4i.soe.common.domain;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.ConfigPropertiesMessageResources;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.soe.common.WorkspaceAnalyzerFactory;
import com.esri.a4i.soe.common.WorkspaceName;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.arcgis.carto.ILayerDescription;
import com.esri.arcgis.carto.ILayerDescriptions;
import com.esri.arcgis.carto.IMapDescription;
import com.esri.arcgis.carto.IMapLayerInfo;
import com.esri.arcgis.carto.IMapLayerInfos;
import com.esri.arcgis.carto.IMapServer;
import com.esri.arcgis.carto.IMapServerDataAccess;
import com.esri.arcgis.carto.IMapServerInfo;
import com.esri.arcgis.carto.IMapTableInfo3;
import com.esri.arcgis.carto.IMapTableInfo3Proxy;
import com.esri.arcgis.carto.IStandaloneTableInfo;
import com.esri.arcgis.carto.IStandaloneTableInfos;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.carto.MapServerInfo;
import com.esri.arcgis.datasourcesraster.IRaster2;
import com.esri.arcgis.datasourcesraster.Raster;
import com.esri.arcgis.geodatabase.IDataset;
import com.esri.arcgis.geodatabase.IDatasetProxy;
import com.esri.arcgis.geodatabase.IFeatureClassProxy;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.ILongArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * results in manual method invocations to get MapServer based data
 */
public class MapServerBasedDomainInformationProvider implements InspireDomainInformationProvider {

    /**
     * Returns null if the thread is interrupted right after connecting. Any failure while opening
     * the file becomes an IllegalStateException that carries the path.
     */
    @Override
    public InspireDomainInformation extractInformation(SOEProcessContext ctx, ConfigProperties properties) {
        InspireDomainInformation domainInformation = new InspireDomainInformation();
        domainInformation.setLanguageAwareServiceProperties(new ConfigPropertiesMessageResources(properties));
        domainInformation.setServiceType("MapServer");

        IMapServer mapserver;
        if (!ctx.isRunsInServerContext()) {
            String filepath = (String) ctx.getAttribute("filePath");
            try {
              
            	// Turns for example "maps/city.msd" into "maps/city.mxd" before connecting.
            	if (filepath.endsWith(".msd")){
            		filepath = filepath.replace(".msd", ".mxd");;
            	}
            	
            	MapServer m=new MapServer();
           	                
                m.connect(filepath);
                // On interrupt the newly connected MapServer is deactivated, ignoring an
                // IOException, so no analysis runs on it.
                if (Thread.currentThread().isInterrupted()) {
               
                    try {
                        m.deactivate();
                    } catch (IOException e) {
                    }
                    return null;
                }
                mapserver=m;
            } catch (Exception e) {
                throw new IllegalStateException("can't create MapServer from file <" + filepath + ">! Msg:" + e, e);
            }
        } else {
            // In a server context the context's server object is used as is; the finally block in
            // extractInformationFromMapServer leaves it active.
            mapserver = (IMapServer) ctx.getServerObject();
        }

        return extractInformationFromMapServer(mapserver, domainInformation, ctx);
    }

    /**
     * Runs the whole analysis for the default map and returns the filled domain information,
     * wrapping AutomationException and IOException as IllegalStateException. The finally block
     * runs on success and on failure.
     */
    private InspireDomainInformation extractInformationFromMapServer(
            IMapServer mapserver,
            InspireDomainInformation domainInformation, SOEProcessContext ctx) {
        try {
            try {
                String defaultMapName = mapserver.getDefaultMapName();

                IMapServerInfo serverInfo = mapserver.getServerInfo(defaultMapName);

                IMapLayerInfos mapLayerInfos = serverInfo.getMapLayerInfos();

                IMapDescription defaultMapDescription = serverInfo.getDefaultMapDescription();
                ILayerDescriptions layerDescriptions = defaultMapDescription.getLayerDescriptions();
                // Standalone table names are collected before any layer is analysed.
                collectMapServerTableInfo(mapserver, domainInformation, defaultMapName);

                // The root category layer for the whole map uses Integer.MAX_VALUE as its id.
                // extractLayerInfos gives top-level layers (parent id -1) that same value as
                // internal parent id, so they hang under this root.
                InspireLayer inspireLayer = new InspireLayer(Integer.MAX_VALUE, defaultMapName, defaultMapName, defaultMapName);
                inspireLayer.setCategoryLayer(true);
                inspireLayer.setExtent(serverInfo.getFullExtent());

                domainInformation.addInspireLayer(inspireLayer);

                analyzeMapLayers(mapserver, defaultMapName, mapLayerInfos, layerDescriptions, domainInformation, ctx);

                // Falls back only when no layer lay in the analyzer's INSPIRE workspace.
                if (domainInformation.getDefaultInspireWorkspace() == null) {
                    setFailOverWorkspace(mapserver, domainInformation, defaultMapName, mapLayerInfos);
                }
            } catch (AutomationException e) {
                throw new IllegalStateException("unexpected exception during layer analysis! Msg: " + e, e);
            } catch (IOException e) {
                throw new IllegalStateException("unexpected exception during layer analysis! Msg: " + e, e);
            }
            return domainInformation;
        } finally {
       // Deactivates only a MapServer this class created, that is, one made outside a server
       // context; an IOException here is ignored.
       if(!ctx.isRunsInServerContext() & mapserver != null ){
    	   
    	   try {
    		   if(mapserver instanceof MapServer){
    			   ((MapServer) mapserver).deactivate();
    		   }
        
         }catch(IOException e){
        
         }
       }
       
        }
    }

    /**
     * Appends each standalone table name, in service order, to the list returned by
     * getMapServiceTableInfos. If the service reports no table infos, the list stays unchanged.
     */
    private void collectMapServerTableInfo(IMapServer mapserver, InspireDomainInformation domainInformation, String defaultMapName) throws AutomationException, IOException {
        List<String> tables = domainInformation.getMapServiceTableInfos();
        MapServerInfo mapServerInfo = (MapServerInfo) mapserver.getServerInfo(defaultMapName);
        IStandaloneTableInfos tableInfos = mapServerInfo.getStandaloneTableInfos();
        if (tableInfos == null) {
            return;
        }
        int tableCount = tableInfos.getCount();
        for (int i = 0; i < tableCount; i++) {
            IStandaloneTableInfo tableInfo = tableInfos.getElement(i);
            String tableName = tableInfo.getName();
            tables.add(tableName);
        }
    }

    /**
     * Logs a warning and sets the workspace of the first resolvable layer as the default INSPIRE
     * workspace; if none resolves, the default stays null.
     */
    private void setFailOverWorkspace(IMapServer mapserver,
            InspireDomainInformation domainInformation,
            String defaultMapName,
            IMapLayerInfos mapLayerInfos) throws IOException {

        Logger.Current.get().warn("You are running a INSPIREViewService without a corresponding INSPIRE GDB as data store!");

        IWorkspace firstAvailableWorkspace = getFirstAvailableWorkspace(mapserver, defaultMapName, mapLayerInfos);

        if (null != firstAvailableWorkspace) {
            domainInformation.setDefaultInspireWorkspace(firstAvailableWorkspace);
            Logger.Current.get().warn("Continuing with workspace: {0}", firstAvailableWorkspace.getPathName());
        } else {
            Logger.Current.get().warn("Continuing without workspace! Obviously no workspace could be resolved from the underlying service definition.");
        }
    }

    /**
     * Walks the layers in service order and returns the workspace of the first layer whose dataset
     * has one. Composite layers give no dataset and are skipped. Returns null if no layer
     * qualifies, and a failure in getDataset propagates as IllegalStateException.
     */
    private IWorkspace getFirstAvailableWorkspace(IMapServer mapserver,
            String defaultMapName,
            IMapLayerInfos mapLayerInfos) throws IOException {
        int layerCount = mapLayerInfos.getCount();
        for (int i = 0; i < layerCount; i++) {
            IMapLayerInfo layerInfo = mapLayerInfos.getElement(i);
            IDataset dataset = getDataset(mapserver, defaultMapName, layerInfo);

            if (dataset != null && dataset.getWorkspace() != null) {
                return dataset.getWorkspace();
            }
        }
        return null;
    }

    /**
     * First pass: builds one InspireLayer per layer info and picks the analyzer. Second pass:
     * resolves the hierarchy, then names the layers and adds them. Layer infos and layer
     * descriptions are read in parallel by the same index i.
     */
    private void analyzeMapLayers(
            IMapServer mapserver,
            String defaultMapName,
            IMapLayerInfos mapLayerInfos,
            ILayerDescriptions layerDescriptions,
            InspireDomainInformation domainInformation, SOEProcessContext ctx)
            throws IOException {

        // The map gives lookup by internal id for the hierarchy check; the list keeps service
        // order, which HashMap iteration does not.
        Map<Integer, InspireLayer> allLayers = new HashMap<Integer, InspireLayer>();
        List<Integer> layerIdsInInsertionOrder = new ArrayList<Integer>();

        WorkspaceAnalyzer analyzer = null;
        int layerCount = mapLayerInfos.getCount();
        for (int i = 0; i < layerCount; i++) {
            IMapLayerInfo layerInfo = mapLayerInfos.getElement(i);
            ILayerDescription layerDescription = layerDescriptions.getElement(i);

            Logger.Current.get().debug("check layer {0}", layerInfo.getName());

            IDataset dataset = getDataset(mapserver, defaultMapName, layerInfo);
            boolean isInspireWorkspace = false;
            if (dataset != null) {
                IWorkspace workspace = dataset.getWorkspace();
                // Reuses the current analyzer, or replaces it while it is bound to a different
                // non-INSPIRE workspace.
                analyzer = createWorkspaceAnalyzerOrOverwriteExistingNonInspireAnalyzer(analyzer, workspace, dataset.getName());
                // A layer counts as INSPIRE only if the analyzer's workspace is INSPIRE and is
                // this layer's workspace. Each such layer sets the default workspace again, so the
                // last one wins.
                isInspireWorkspace = analyzer.isInspireWorkspace() && analyzer.isSameInspireWorkspace(workspace);
                if (isInspireWorkspace) {
                    domainInformation.setDefaultInspireWorkspace(workspace);
                }
            }

            // On interrupt the analyzer is released and the method returns before the context or
            // the domain information receives any layer.
            if (Thread.currentThread().isInterrupted()) {
                if (analyzer != null) {
                    analyzer.release();
                }
                return;
            }

            // The internal name keeps the layer name, while the WMS name has its reserved
            // characters replaced.
            InspireLayer inspireLayer = new InspireLayer(layerInfo.getID(), layerInfo.getName(), defaultMapName,
                    makeWMSParamSave(layerInfo.getName()));

            if (analyzer != null) {
                // Overwritten on every layer, so the final values come from the analyzer in use at
                // the last layer.
                domainInformation.setGdbVersion(analyzer.getGDBVersion());
                domainInformation.setGnProfile(analyzer.getGnProfile());
            }

            extractLayerInfos(layerInfo, layerDescription, inspireLayer, isInspireWorkspace, dataset, analyzer, domainInformation);

            Integer layerId = inspireLayer.getInternalId();
            allLayers.put(layerId, inspireLayer);
            layerIdsInInsertionOrder.add(layerId);
        }
        
        // The analyzer is handed to the context rather than released; without one, the schema
        // becomes "" and the analyzer null.
        if(analyzer!=null){
        	
        	 ctx.setSdeSchemaName(analyzer.getActiveDatabaseScheme());
        	 ctx.setWorkspaceAnalyzer(analyzer);
        }else {
        	ctx.setSdeSchemaName("");
        	ctx.setWorkspaceAnalyzer(null);
        }

        // Recursion reaches child layers again when their parent is checked, so a child may be
        // evaluated more than once.
        for (Integer layerId : layerIdsInInsertionOrder) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            checkInspireHierarchy(allLayers.get(layerId), allLayers, analyzer);
        }

        // Uniqueness is checked against layers already added, so the first layer with a name keeps
        // it and later duplicates get a number.
        for (Integer layerId : layerIdsInInsertionOrder) {
            // Check for thread interruption
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            InspireLayer layer = allLayers.get(layerId);
            checkInspireNameUniquenessToAvoidDuplicatedNames(layer, domainInformation);
            domainInformation.addInspireLayer(layer);
        }

    }

    /**
     * Replaces each of ( ) ; , / \ [ ] { } & = and space with an underscore; for example, "Roads
     * (main)/A" becomes "Roads__main__A".
     */
    private String makeWMSParamSave(String name) {
        // WMS parameter shoud not contain the following chars
        //(){},/\[] =;&
        return name.replaceAll("[();,/\\\\\\[\\] {}&=]", "_");
    }

    /**
     * Returns true if the layer has its own INSPIRE definition. Otherwise it returns true only if
     * every child passes recursively and the children agree on one parent row id ≥ 0; the layer
     * then takes that parent row and name and becomes a category layer. For example, child parent
     * ids 5 and 5 give the layer row 5, while 5 and 7 strip INSPIRE data from the whole subtree.
     */
    private boolean checkInspireHierarchy(InspireLayer layer,
            Map<Integer, InspireLayer> allLayers, WorkspaceAnalyzer analyzer)
            throws IOException {

        if (layer.isDefinedByInspire()) {
            return true;
        }

        // Integer.MIN_VALUE means no INSPIRE child has been seen yet; the first such child's
        // parent id is then adopted.
        int requiredParentInspireId = Integer.MIN_VALUE;
        boolean nonInspireChild = false;
        
        for (int childId : layer.getChildrenIds()) {
            InspireLayer child = allLayers.get(childId);
            if (!checkInspireHierarchy(child, allLayers, analyzer)) {
                nonInspireChild = true;
            } else {
                int parentRow = child.getInspireInfo().getParentId();
                requiredParentInspireId = requiredParentInspireId == Integer.MIN_VALUE
                        ? parentRow : requiredParentInspireId;
                
                // A child whose parent id is -1 causes no conflict, unless -1 was already adopted
                // from an earlier child.
                if (requiredParentInspireId != parentRow
                		&& parentRow!=-1) {
                    removeInspireKnowlege(layer, allLayers, true);
                    return false;
                }
            }
        }
        
        // A non-INSPIRE child combined with a real parent id from another child clears the INSPIRE
        // data of the whole subtree.
        if (nonInspireChild && requiredParentInspireId > -1){
        	// at least one child layer is non INSPIRE layer.
        	// We remove all Layer INSPIRE Kowledge (because we can not use top level INSPIRE knowledge in this case)
        	removeInspireKnowlege(layer, allLayers, true);
         }

        if (nonInspireChild) {
            // at least one child is not an INSPIRE layer
            // we connot assign layer to any parent
            return false;
        }

        // Also covers a layer with no children, where the id is still Integer.MIN_VALUE.
        if (requiredParentInspireId < 0) {
            // we have no parent who defines an inspire layer, so we can not be an external inspire layer
            return false;
        }

        LayerInfoRow parentLayerInfoRow = analyzer.getLayerInfoRowById(requiredParentInspireId);
        layer.setInspireInfo(parentLayerInfoRow);
        layer.setInspireName(parentLayerInfoRow.getLayerName());
        layer.setCategoryLayer(true);
        // we have a positive parent match => return true
        return true;
    }

    /**
     * Clears the INSPIRE row and restores the internal name as the INSPIRE name, recursing into
     * all descendants when the flag is set.
     */
    private void removeInspireKnowlege(InspireLayer layer, Map<Integer, InspireLayer> allLayers, boolean inculdeSubChildren) {
        layer.setInspireInfo(null);
        layer.setInspireName(layer.getInternalName());
        if (inculdeSubChildren)
        	
        for (Integer subId : layer.getChildrenIds()) {
            removeInspireKnowlege(allLayers.get(subId), allLayers, inculdeSubChildren);
        }
    }

    private void extractLayerInfos(IMapLayerInfo layerInfo, ILayerDescription layerDescription, InspireLayer inspireLayer,
            boolean isInspireWorkspace, IDataset dataset, WorkspaceAnalyzer analyzer,
            InspireDomainInformation domainInformation) throws IOException, AutomationException {

        int parentId = layerInfo.getParentLayerID();
        // A top-level parent id of -1 maps to Integer.MAX_VALUE, the id of the root category
        // layer.
        inspireLayer.setInternalParentId(parentId != -1 ? parentId : Integer.MAX_VALUE);
        ILongArray sublayers = layerInfo.getSubLayers();
        if (sublayers != null && sublayers.getCount() > 0) {
            for (int j = 0; j < sublayers.getCount(); j++) {
                inspireLayer.getChildrenIds().add(sublayers.getElement(j));
            }
        }

        inspireLayer.setExtent(layerInfo.getExtent());

        String lDatasetName = "";
        if (dataset != null) {
            lDatasetName = dataset.getName();
        }

        String featureClassName = "";
        // Keeps the text after the last dot, e.g. "db.owner.Roads" gives "Roads"; a name without a
        // dot is kept whole, and no dataset gives "".
        if (lDatasetName.length() > 0) {
            featureClassName = lDatasetName.substring(lDatasetName.lastIndexOf(".") + 1);
        }

        inspireLayer.setFeatureClassName(featureClassName);

        if (isInspireWorkspace) {
            // The definition expression comes back through the one-element out array.
            IMapTableInfo3 tableInfo = new IMapTableInfo3Proxy(layerInfo);
            String[] args = new String[1];
            tableInfo.getDefinitionExpression(args);
            String definitionExpression = args[0];


            // If no row matches, the layer stays non-INSPIRE with no INSPIRE name or info set
            // here.
            LayerInfoRow layerInfoRow = analyzer.getLayerInfoRowByFCAndDefExp(featureClassName, definitionExpression);

            if (layerInfoRow != null) {

                inspireLayer.setInspireName(layerInfoRow.getLayerName());
                inspireLayer.setInspireInfo(layerInfoRow);

                // get now the subtypes list
                String spatialObjectType = layerInfoRow.getSpatialObjectType();
                String spatialObjectTypePrefix = layerInfoRow.getSpatialObjectTypePrefix();
                // Feature types and spatial object type infos are added only when the row names a
                // non-empty spatial object type.
                if (spatialObjectType != null && !spatialObjectType.isEmpty()) {

                    Set<String> featureTypes = analyzer.getAllNonAbstractSpatialObjectTypesInTypeHierarchy(spatialObjectTypePrefix, spatialObjectType);
                    inspireLayer.addAllFeatureTypes(featureTypes);

                    domainInformation.addSpatialObjectTypeInfosForLayer(analyzer, inspireLayer);
                }

                String gdbTemplateName = ValueUtil.chkStr(layerInfoRow.getGdbTemplateName());
            	if (gdbTemplateName.length() > 0) {
	                ArrayList<String> gdbTemplates = domainInformation.getGdbTemplates();
		            // Comma-separated names are added only if absent; for example, "A,B" with
		            // existing ["B"] gives ["B", "A"].
		            for (String part: gdbTemplateName.split(",")) {
		            	if (! gdbTemplates.contains(part)) {
		            		// store only distinct template names
		            		gdbTemplates.add(part);
		            	}
		            }
            	}
            }
        }
    }

    /**
     * Once an analyzer is bound to an INSPIRE workspace it is kept for all later layers. A
     * non-INSPIRE one is released and replaced when the current workspace path differs, ignoring
     * case; for the same path it is kept.
     */
    private WorkspaceAnalyzer createWorkspaceAnalyzerOrOverwriteExistingNonInspireAnalyzer(
            WorkspaceAnalyzer analyzer,
            IWorkspace workspaceOfCurrentDataset, String currentDatasetName)
                    throws IOException {
        if (analyzer == null) {
            analyzer = createWorkspace(workspaceOfCurrentDataset, currentDatasetName);
        } else if(!analyzer.isInspireWorkspace()
                && !workspaceOfCurrentDataset.getPathName().equalsIgnoreCase(analyzer.getWorkspace().getPathName())){

            // try to override analyzer based on non INSPIRE workspace
            // by an analyzer based on the current workspace of the current
            // dataset
            analyzer.release();
            analyzer = createWorkspace(workspaceOfCurrentDataset, currentDatasetName);
        }
        return analyzer;
    }

    /**
     * The schema comes from the dataset name and is set as the active database scheme only if it
     * is non-empty.
     */
    private WorkspaceAnalyzer createWorkspace(IWorkspace workspaceOfCurrentDataset, String currentDatasetName) throws IOException {
        // / Create WorkspaceAnalyzer
        WorkspaceAnalyzer analyzer = new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(workspaceOfCurrentDataset);

        WorkspaceName workspaceName = new WorkspaceName(currentDatasetName);
        String schema = workspaceName.getSchema();
        if (schema != null && !schema.isEmpty()) {
            analyzer.setActiveDatabaseScheme(schema);
        }
        return analyzer;
    }

    /**
     * Tries the bare name, then name1, name2 and so on; for example, with "Roads" and "Roads1"
     * taken, the layer becomes "Roads2".
     */
    private void checkInspireNameUniquenessToAvoidDuplicatedNames(InspireLayer inspireLayer, InspireDomainInformation domainInformation) {
        int count = 0;
        String orgLayerName = inspireLayer.getInspireName();
        while (domainInformation.getInspireLayerByInspireName(orgLayerName + (count == 0 ? "" : count)) != null) {
            count++;
        }
        String layerName = orgLayerName + (count == 0 ? "" : count);
        inspireLayer.setInspireName(layerName);
    }

    /**
     * Composite layers return null, feature layers yield their feature class as a dataset, and
     * every other layer is opened as a raster and yields its raster dataset. Any exception is
     * wrapped with the layer type and id.
     */
    private IDataset getDataset(IMapServer mapServer, String mapName, IMapLayerInfo layer) throws IOException {
        try {
            if (layer.isComposite()) {
                return null;
            }

            IMapServerDataAccess mapServerDataAccess = (IMapServerDataAccess) mapServer;
            Object dataSource = mapServerDataAccess.getDataSource(mapName, layer.getID());

            IDataset dataset = null;
            if (layer.isFeatureLayer()) {
                IFeatureClassProxy proxy = new IFeatureClassProxy(dataSource);
                dataset = new IDatasetProxy(proxy);
                if (null != dataset) {        
                    // The result is discarded; any exception from this call is caught below and
                    // wrapped.
                    dataset.getBrowseName();
                }
            } else {
                IRaster2 raster = new Raster(dataSource);
                dataset = new IDatasetProxy(raster.getRasterDataset());
            }
            return dataset;
        } catch (Exception e) {
            throw new IllegalStateException("can't create dataset for layer of type '" + layer.getType()
                    + "'with layerid '" + layer.getID() + "'! Msg:" + e, e);
        }
    }

}
