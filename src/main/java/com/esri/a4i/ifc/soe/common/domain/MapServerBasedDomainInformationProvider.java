/*
 * Builds an InspireDomainInformation from a map service. The IMapServer comes from the server
 * context, or outside it from a map document file that is connected here and deactivated at the
 * end. A synthetic root layer is registered first. Then every map layer is turned into an
 * InspireLayer, and a shared WorkspaceAnalyzer looks up INSPIRE metadata for layers whose dataset
 * lives in an INSPIRE workspace. Later passes let group layers inherit INSPIRE info from their
 * children, make INSPIRE names unique, and register the layers. If no INSPIRE workspace was found,
 * the first resolvable workspace is used instead.
 */
package com.esri.a4i.ifc.soe.common.domain;

import com.esri.a4i.ifc.soe.api.ConfigProperties;
import com.esri.a4i.ifc.soe.api.ConfigPropertiesMessageResources;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.LayerInfoRow;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzerFactory;
import com.esri.a4i.ifc.soe.common.WorkspaceName;
import com.esri.arcgis.carto.ILayerDescription;
import com.esri.arcgis.carto.ILayerDescriptions;
import com.esri.arcgis.carto.IMapDescription;
import com.esri.arcgis.carto.IMapLayerInfo;
import com.esri.arcgis.carto.IMapLayerInfos;
import com.esri.arcgis.carto.IMapServer;
import com.esri.arcgis.carto.IMapServerDataAccess;
import com.esri.arcgis.carto.IMapServerInfo;
import com.esri.arcgis.carto.MapServer;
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
 * Stateless: all intermediate state lives in locals or in the InspireDomainInformation and
 * SOEProcessContext passed through the private methods.
 */
public class MapServerBasedDomainInformationProvider implements InspireDomainInformationProvider {

    @Override
    public InspireDomainInformation extractInformation(SOEProcessContext ctx, ConfigProperties properties) {
        InspireDomainInformation domainInformation = new InspireDomainInformation();
        domainInformation.setLanguageAwareServiceProperties(new ConfigPropertiesMessageResources(properties));
        domainInformation.setServiceType("MapServer");
        Object mapServerObject;
        // Outside a server context the map server is built from the "FilePath" context attribute.
        if(!ctx.isRunsInServerContext()){
            String filepath = (String)ctx.getAttribute("FilePath");
            try {
                // String.replace swaps every ".msd" occurrence in the path, so "maps/a.msd"
                // becomes "maps/a.mxd".
                if(filepath.endsWith(".msd")){
                    filepath = filepath.replace(".msd", ".mxd");
                }
                MapServer mapServerFromFile = new MapServer();
                mapServerFromFile.connect(filepath);
                // An interruption after connecting releases the file-based server and yields null
                // instead of domain information.
                if(Thread.currentThread().isInterrupted()){
                    try {
                        mapServerFromFile.deactivate();
                    } catch (IOException ignored) {}
                    return null;
                }
                mapServerObject = mapServerFromFile;
            } catch (Exception e) {
                throw new IllegalStateException("can't create MapServer from file <"+filepath+">! Msg:"+e, e);
            }
        }else {
            mapServerObject = (IMapServer) ctx.getServerObject();
        }
        // Deactivating a file-based server is left to the finally block of
        // extractInformationFromMapServer.
        return extractInformationFromMapServer((IMapServer)mapServerObject, domainInformation, ctx);
    }

    /**
     * Reads the default map's layer infos and descriptions and fills domainInformation. COM
     * failures are rethrown as IllegalStateException.
     */
    private InspireDomainInformation extractInformationFromMapServer(IMapServer mapserver, InspireDomainInformation domainInformation, SOEProcessContext ctx) {
        try{
            try{
                String defaultMapName = mapserver.getDefaultMapName();
                IMapServerInfo serverInfo = mapserver.getServerInfo(defaultMapName);
                IMapLayerInfos mapLayerInfos = serverInfo.getMapLayerInfos();
                IMapDescription defaultMapDescription = serverInfo.getDefaultMapDescription();
                ILayerDescriptions layerDescriptions = defaultMapDescription.getLayerDescriptions();

                //root layer ...
                InspireLayer inspireLayer = new InspireLayer(Integer.MAX_VALUE, defaultMapName, defaultMapName, defaultMapName);
                // The root uses Integer.MAX_VALUE as its id, which is what
                // InspireLayer.isRootLayer checks. extractLayerInfos gives top-level layers that
                // same value as parent id, so they hang under this root.
                inspireLayer.setCategoryLayer(true);
                inspireLayer.setExtent(serverInfo.getFullExtent());
                domainInformation.addInspireLayer(inspireLayer);
                //... all other layer
                analyzeMapLayers(mapserver, defaultMapName, mapLayerInfos, layerDescriptions, domainInformation, ctx);

                // This also applies when analyzeMapLayers returned early after an interruption
                // without having found a workspace.
                if(domainInformation.getDefaultInspireWorkspace() == null){
                    setFailOverWorkspace(mapserver, domainInformation, defaultMapName, mapLayerInfos);
                }
                return domainInformation;
            } catch (AutomationException e) {
                throw new IllegalStateException("unexpected exception during layer analysis! Msg: "+e, e);
            } catch (IOException e) {
                throw new IllegalStateException("unexpected exception during layer analysis! Msg: "+e, e);
            }
        }finally {
            // Only a server created here from a file is deactivated; a server-context object is
            // left as it is.
            if(!ctx.isRunsInServerContext() & mapserver != null){
                try {
                    if(mapserver instanceof MapServer){
                        ((MapServer)mapserver).deactivate();
                    }
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Logs a warning and stores the first workspace any layer resolves to, or logs that none
     * exists.
     */
    private void setFailOverWorkspace(IMapServer mapserver, InspireDomainInformation domainInformation, String defaultMapName, IMapLayerInfos mapLayerInfos) throws IOException {
        Logger.Current.get().warn("You are running a INSPIREViewService without a corresponding INSPIRE GDB as data store!", new Object[0]);
        IWorkspace firstAvailableWorkspace = getFirstAvailableWorkspace(mapserver, defaultMapName, mapLayerInfos);
        if(null != firstAvailableWorkspace){
            domainInformation.setDefaultInspireWorkspace(firstAvailableWorkspace);
            Logger.Current.get().warn("Continuing with workspace: {0}", new Object[]{firstAvailableWorkspace.getPathName()});
        }else{
            Logger.Current.get().warn("Continuing without workspace! Obviously no workspace could be resolved from the underlying service definition.", new Object[0]);
        }
    }

    /**
     * Walks layers in map order; composite layers yield no dataset and are skipped. An exception
     * from getDataset aborts the whole search rather than skipping the layer.
     */
    private IWorkspace getFirstAvailableWorkspace(IMapServer mapserver, String defaultMapName, IMapLayerInfos mapLayerInfos) throws IOException {
        int l = mapLayerInfos.getCount();
        for(int i=0; i < l; i++){
            IMapLayerInfo layerInfo = mapLayerInfos.getElement(i);
            IDataset dataset = getDataset(mapserver, defaultMapName, layerInfo);
            if(dataset != null && dataset.getWorkspace() != null){
                return dataset.getWorkspace();
            }
        }
        return null; // no workspace
    }

    /**
     * First pass creates one InspireLayer per map layer. It then publishes the analyzer to ctx,
     * resolves group layers through checkInspireHierarchy, and registers the layers with unique
     * names. An interruption returns at once, leaving only what was registered so far.
     */
    private void analyzeMapLayers(IMapServer mapserver, String defaultMapName, IMapLayerInfos mapLayerInfos, ILayerDescriptions layerDescriptions, InspireDomainInformation domainInformation, SOEProcessContext ctx) throws IOException {
        // The HashMap gives lookup by id, and the list keeps map order for the later passes, which
        // a HashMap would lose.
        Map<Integer, InspireLayer> allLayers = new HashMap<>();
        List<Integer>layerIdsInInsertionOrder = new ArrayList<>();
        // One analyzer is shared across iterations and may be replaced by a later dataset while it
        // is still non-INSPIRE.
        WorkspaceAnalyzer analyzer = null;
        int l = mapLayerInfos.getCount();
        for (int i = 0; i < l; i++) {
            IMapLayerInfo layerInfo = mapLayerInfos.getElement(i);
            // Descriptions are read at the same index as layer infos, so both collections must
            // list layers in the same order.
            ILayerDescription layerDescription = layerDescriptions.getElement(i);
            Logger.Current.get().debug("check layer {0}", new Object[]{layerInfo.getName()});
            //if we have more than one msd/mxd with different workspaces,  we do not have to have a 'valid' workspace analyzer

            IDataset dataset = getDataset(mapserver, defaultMapName, layerInfo);
            boolean isInspireWorkspace = false;
            if (dataset != null) {
                IWorkspace workspace = dataset.getWorkspace();
                //Create a workspace analyzer in case.
                analyzer = createWorkspaceAnalyzerOrOverwriteExistingNonInspireAnalyzer(analyzer, workspace, dataset.getName());
                //Only if we have a valid inspire workspace, but this must the same as we have from the beginning
                isInspireWorkspace = analyzer.isInspireWorkspace() && analyzer.isSameInspireWorkspace(workspace);
                if(isInspireWorkspace){
                    // Set again for every matching layer; all matches refer to the same INSPIRE
                    // workspace.
                    domainInformation.setDefaultInspireWorkspace(workspace);
                }
            }
            // Returning here skips the ctx update and registers none of the collected layers.
            if(Thread.currentThread().isInterrupted()){
                if(analyzer != null){
                    analyzer.release();
                }
                return;
            }

            // The INSPIRE name starts as the sanitized map layer name and is overwritten when
            // INSPIRE metadata is found.
            InspireLayer inspireLayer = new InspireLayer(layerInfo.getID(), layerInfo.getName(), defaultMapName, makeWMSParamSave(layerInfo.getName()));
            extractLayerInfos(layerInfo, layerDescription, inspireLayer, isInspireWorkspace, dataset, analyzer, domainInformation);
            Integer layerId = inspireLayer.getInternalId();
            allLayers.put(layerId, inspireLayer);
            layerIdsInInsertionOrder.add(layerId);
        }

        /*
         * Inject the collected or empty values to the decoupled service context
         */
        if(analyzer != null){
            // The schema name and analyzer are only taken over by ctx once every layer has been
            // read.
            ctx.setSdeSchemaName(analyzer.getActiveDatabaseScheme());
            ctx.setWorkspaceAnalyzer(analyzer);
        }else {
            ctx.setSdeSchemaName("");
            ctx.setWorkspaceAnalyzer(null);
        }

        /*
         * Here we call checkInspireHierarchy(...) on base of each layer to ensure that these layers are called which have no INSPIRE
         * information themselves but hopefully all children layers are valid INSPIRE layers.
         */
        for (Integer layerId : layerIdsInInsertionOrder) {
            // Each check recurses into children, so a subtree may be visited several times. Layers
            // that already carry INSPIRE info return immediately.
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            checkInspireHierarchy(allLayers.get(layerId), allLayers, analyzer);
        }

        /*
         * Here we copy all valid entries in allLayers to the set of valid inspire layer in domainInformation
         */
        for (Integer layerId : layerIdsInInsertionOrder) {
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            InspireLayer layer = allLayers.get(layerId);
            // Names are compared against layers already registered, including the root, so earlier
            // layers in map order keep their original name.
            checkInspireNameUniquenessToAvoidDuplicatedNames(layer, domainInformation);
            domainInformation.addInspireLayer(layer);
        }
    }

    /**
     * Replaces characters unsafe in WMS parameters with underscores, e.g. "Roads (main)/A" becomes
     * "Roads__main__A".
     */
    private String makeWMSParamSave(String name) {
        return name.replaceAll("[();,/\\[\\] {}&=]","_");
    }

    /**
     * Returns true when the layer has INSPIRE info or can adopt it from its children. Example:
     * children whose rows name parent 7 and 7 make this layer take row 7 as a category layer.
     * Parents 7 and 9 strip INSPIRE info from the whole subtree and return false. A childless
     * layer without info returns false.
     */
    private boolean checkInspireHierarchy(InspireLayer layer, Map<Integer, InspireLayer> allLayers, WorkspaceAnalyzer analyzer) throws IOException {
        if(layer.isDefinedByInspire()){
            return true;
        }else {
            // Integer.MIN_VALUE marks that no INSPIRE child has been seen yet.
            int requiredParentInspireId = Integer.MIN_VALUE;
            boolean nonInspireChild = false;
            for (int childIdObject : layer.getChildrenIds()) {
                int childId = childIdObject;
                InspireLayer child = allLayers.get(childId);
                if(!checkInspireHierarchy(child, allLayers, analyzer)){
                    nonInspireChild = true;
                    continue;
                }
                int parentRow = child.getInspireInfo().getParentId();
                // The first INSPIRE child fixes the parent row all later children must share.
                requiredParentInspireId = requiredParentInspireId == Integer.MIN_VALUE ? parentRow : requiredParentInspireId;
                // A later child with -1 is tolerated, but if the first child had -1 any later real
                // id counts as a mismatch.
                if(requiredParentInspireId != parentRow && parentRow != -1){
                    removeInspireKnowlege(layer, allLayers, true);
                    return false;
                }
            }
            // Mixed children (some INSPIRE, some not) with a real common parent also lose their
            // INSPIRE info, but only after all children were checked.
            if(nonInspireChild && requiredParentInspireId > -1){
                removeInspireKnowlege(layer, allLayers, true);
            }
            if(nonInspireChild){
                return false;
            }else if(requiredParentInspireId < 0){
                return false;
            }else {
                // Children only carry INSPIRE info when the first pass created an analyzer, so
                // analyzer is non-null here.
                LayerInfoRow parentLayerInfoRow = analyzer.getLayerInfoRowById(requiredParentInspireId);
                layer.setInspireInfo(parentLayerInfoRow);
                layer.setInspireName(parentLayerInfoRow.getLayerName());
                layer.setCategoryLayer(true);
                return true;
            }
        }
    }

    /**
     * Clears INSPIRE info and restores the internal name, unsanitized, optionally for all
     * descendants.
     */
    private void removeInspireKnowlege(InspireLayer layer, Map<Integer, InspireLayer> allLayers, boolean inculdeSubChildren) {
        layer.setInspireInfo(null);
        layer.setInspireName(layer.getInternalName());
        if(inculdeSubChildren){
            for (Integer subId : layer.getChildrenIds()) {
                removeInspireKnowlege(allLayers.get(subId), allLayers, inculdeSubChildren);
            }
        }
    }

    private void extractLayerInfos(IMapLayerInfo layerInfo, ILayerDescription layerDescription, InspireLayer inspireLayer, boolean isInspireWorkspace, IDataset dataset, WorkspaceAnalyzer analyzer, InspireDomainInformation domainInformation) throws IOException, AutomationException {
        int parentId = layerInfo.getParentLayerID();
        // A parent id of -1 maps to Integer.MAX_VALUE, the id of the synthetic root layer.
        inspireLayer.setInternalParentId(parentId != -1 ? parentId : Integer.MAX_VALUE);
        ILongArray sublayers = layerInfo.getSubLayers();
        // Sublayer ids are appended to the existing children list, not replacing it.
        if (sublayers != null && sublayers.getCount() > 0) {
            for (int j = 0; j < sublayers.getCount(); j++) {
                inspireLayer.getChildrenIds().add(sublayers.getElement(j));
            }
        }
        inspireLayer.setExtent(layerInfo.getExtent());
        // Metadata lookup needs both the dataset and the analyzer, which are only set up for
        // INSPIRE workspaces.
        if (isInspireWorkspace) { //workspace is a INSPIRE workspace -> check if layer is also defined by INSPIRE
            String lDatasetName = dataset.getName();
            // Keeps the text after the last dot, e.g. "db.owner.Roads" gives "Roads"; a name
            // without a dot is kept whole.
            String featureClassName = lDatasetName.substring(lDatasetName.lastIndexOf(".") + 1);
            String definitionExpression = layerDescription.getDefinitionExpression();
            // The definition expression is part of the key, so one feature class can back several
            // INSPIRE layers.
            LayerInfoRow layerInfoRow = analyzer.getLayerInfoRowByFCAndDefExp(featureClassName, definitionExpression);
            if (layerInfoRow != null) {
                //inspire layer
                inspireLayer.setInspireName(layerInfoRow.getLayerName());
                inspireLayer.setInspireInfo(layerInfoRow);

                String spatialObjectType = layerInfoRow.getSpatialObjectType();
                String spatialObjectTypePrefix = layerInfoRow.getSpatialObjectTypePrefix();
                // Without a spatial object type the layer still keeps its INSPIRE info and name
                // but gets no feature types.
                if (spatialObjectType != null && !spatialObjectType.isEmpty()) {
                    Set<String> featureTypes = analyzer.getAllNonAbstractSpatialObjectTypesInTypeHierarchy(spatialObjectTypePrefix, spatialObjectType);
                    inspireLayer.addAllFeatureTypes(featureTypes);
                    domainInformation.addSpatialObjectTypeInfosForLayer(analyzer, inspireLayer);
                }
            }
        }
    }

    /**
     * The first dataset creates the analyzer. An INSPIRE analyzer is kept from then on. A
     * non-INSPIRE one is released and replaced when a dataset comes from a workspace whose path
     * differs, ignoring case.
     */
    private WorkspaceAnalyzer createWorkspaceAnalyzerOrOverwriteExistingNonInspireAnalyzer(WorkspaceAnalyzer analyzer, IWorkspace workspaceOfCurrentDataset, String currentDatasetName) throws IOException {
        if (analyzer == null) {
            analyzer = createWorkspace(workspaceOfCurrentDataset, currentDatasetName);
        } else {
            if (!analyzer.isInspireWorkspace()) {
                if (!workspaceOfCurrentDataset.getPathName().equalsIgnoreCase(analyzer.getWorkspace().getPathName())) {
                    analyzer.release();
                    analyzer = createWorkspace(workspaceOfCurrentDataset, currentDatasetName);
                }
            }
        }
        return analyzer;
    }

    private WorkspaceAnalyzer createWorkspace(IWorkspace workspaceOfCurrentDataset, String currentDatasetName) throws IOException {
        // The schema parsed from the dataset name becomes the active schema only when it is
        // non-empty.
        WorkspaceAnalyzer analyzer = new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(workspaceOfCurrentDataset, true);
        String schema = new WorkspaceName(currentDatasetName).getSchema();
        if(schema != null && !schema.isEmpty()){
            analyzer.setActiveDatabaseScheme(schema);
        }
        return analyzer;
    }

    /**
     * Appends the smallest free counter to a taken name, e.g. with "Roads" and "Roads1"
     * registered, the layer becomes "Roads2".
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
     * Returns null for composite layers. Feature layers get their feature class as a dataset, and
     * every other layer type is read as a raster's dataset.
     */
    private IDataset getDataset(IMapServer mapServer, String mapName, IMapLayerInfo layer) throws IOException {
        try {
            if (layer.isComposite()) {// skip composite layers
                return null;
            }
            IMapServerDataAccess dataAccess = (IMapServerDataAccess) mapServer;
            Object dataSource = dataAccess.getDataSource(mapName, layer.getID());
            IDataset dataset = null;
            if (layer.isFeatureLayer()) {
                IFeatureClassProxy proxy = new IFeatureClassProxy(dataSource);
                dataset = new IDatasetProxy(proxy);
                if (null != dataset) {
                    // The result is discarded; this call makes an unusable data source fail inside
                    // the try, where it is wrapped.
                    dataset.getBrowseName();
                }
                return dataset;
            } else {
                IRaster2 raster = new Raster(dataSource);
                return new IDatasetProxy(raster.getRasterDataset());
            }
        } catch (Exception ex) {
            throw new IllegalStateException("can't create dataset for layer of type '" + layer.getType()
                    + "'with layerid '" + layer.getID() + "'! Msg:" + ex, ex);
        }
    }
}
