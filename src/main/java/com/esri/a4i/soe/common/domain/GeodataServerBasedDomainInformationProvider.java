package com.esri.a4i.soe.common.domain;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.ConfigPropertiesMessageResources;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.SpatialObjectTypeInfoTable;
import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.soe.common.WorkspaceAnalyzerFactory;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabasedistributed.GeoDataServer;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An implementation of {@link InspireDomainInformationProvider} based on a
 * GeodataServer that returns a spatial-data-directory based service domain
 * object.
 */
public class GeodataServerBasedDomainInformationProvider implements InspireDomainInformationProvider {

    /**
     * @return <code>null</code> if the current thread has been forced to stop.
     * @see com.esri.a4i.soe.common.domain.InspireDomainInformationProvider#extractInformation(SOEProcessContext,
     *                                                                         ConfigProperties)
     */
    @Override
    public InspireDomainInformation extractInformation(SOEProcessContext ctx, ConfigProperties properties) {

        InspireDomainInformation domainInformation = new InspireDomainInformation();

        // extract language-aware properties from the config-table
        domainInformation.setLanguageAwareServiceProperties(new ConfigPropertiesMessageResources(properties));

        domainInformation.setServiceType("GeoDataServer");

        GeoDataServer geodataserver = null;
        // In server context the GeoDataServer comes from the context and is not deactivated here;
        // otherwise one is created here and deactivated in the finally block of
        // extractInformationFromGeodataServer.
        if (ctx.isRunsInServerContext()) {

            // get service information from ServerObject
            geodataserver = (GeoDataServer) ctx.getServerObject();
        } else {

            // create GeoDataServer from source
            String filePath = (String) ctx.getAttribute("filePath");
            String mapFile = (String) ctx.getAttribute("MapFile");
            try {
                geodataserver = new GeoDataServer();
                // FilePath wins when both are set; null or whitespace-only values count as unset.
                if ((filePath != null) && (filePath.trim().length() > 0)) {
                    geodataserver.initFromFile(filePath);
                } else if ((mapFile != null) && (mapFile.trim().length() > 0)) {
                    geodataserver.initFromMap(mapFile);
                } else {
                    throw new IllegalStateException(
                            "can't create GeodataServer! Neither FilePath nor MapFile are set.");
                }
            } catch (Exception e) {
                if (geodataserver != null) {
                    try {
                        geodataserver.deactivate();
                    } catch (IOException ignored) {
                        // ignore if deactivate fails
                    }
                }
                // This also catches the IllegalStateException thrown above when neither source is
                // set and wraps it with the source name in the message.
                throw new IllegalStateException("can't create GeodataServer from <"
                                                        + ((filePath != null) ? filePath : mapFile) + ">! Msg:" + e, e);
            }
        }
        return extractInformationFromGeodataServer(geodataserver, domainInformation, ctx);
    }

    /**
     * Traverse the layer objects of a GeoDataService object and returns a
     * service domain object
     *
     * @param geodataServer     the GeodataServer to be analyzed
     * @param domainInformation the {@link InspireDomainInformation} to be updated
     * @param ctx               {@link SOEProcessContext}
     * @return <code>null</code> if the current thread has been forced to stop.
     */
    private InspireDomainInformation extractInformationFromGeodataServer(
            GeoDataServer geodataServer,
            InspireDomainInformation domainInformation,
            SOEProcessContext ctx
    ) {
        // The outer finally runs on normal return, on the interrupt return and on the rethrown
        // exceptions alike.
        try {
            try {

                IWorkspace workspace = geodataServer.getDefaultWorkingWorkspace();

                WorkspaceAnalyzerFactory factory = new WorkspaceAnalyzerFactory();
                WorkspaceAnalyzer analyzer = factory.createWorkspaceAnalyzer(workspace);

                // Insertion order is kept, and feature types reported by several rows or subtype
                // lookups are stored once.
                final Set<String> availableFeatureTypes = new LinkedHashSet<>();

                domainInformation.setDefaultInspireWorkspace(workspace);

                if (analyzer.isInspireWorkspace()) {
                    // collect the gdb templates of all available objects
                    ArrayList<String> gdbTemplates = domainInformation.getGdbTemplates();
                    for (SpatialObjectTypeInfoTable.SpatialObjectTypeRow row : analyzer.getSpatialObjectRows()) {
                        String tableName = row.getDataElement();
                        // check if thread has been stopped
                        if (Thread.currentThread().isInterrupted()) {
                            return null;
                        }
                        // only objects present as feature class or table in the workspace
                        if (analyzer.isFeatureClassAvailable(tableName) || analyzer.isTableAvailable(tableName)) {

                            String featureType = row.getFeatureType();
                            // add templates associated with the current object
                            // to the global collection
                            String gdbTemplateName = row.getGdbTemplateName();
                            // Each comma-separated template name is added once across all rows;
                            // e.g. "A,B" then "B,C" appends A, B, C after any existing entries.
                            // Parts are not trimmed.
                            String[] parts = gdbTemplateName.split(",");
                            for (String part : parts) {
                                if (!gdbTemplates.contains(part)) {
                                    gdbTemplates.add(part);
                                }
                            }

                            availableFeatureTypes.add(featureType);

                            // find all subtypes for this feature type
                            String spatialObjectType = row.getSpatialObjectType();
                            String spatialObjectTypePrefix = row.getSpatialObjectTypePrefix();
                            // The subtype lookup runs only for rows with a non-empty spatial
                            // object type; the prefix is passed as given, null or not.
                            if (spatialObjectType != null && !spatialObjectType.isEmpty()) {
                                Set<String> featureTypes = analyzer.getAllNonAbstractSpatialObjectTypesInTypeHierarchy(
                                        spatialObjectTypePrefix, spatialObjectType);
                                availableFeatureTypes.addAll(featureTypes);
                            }
                        }
                    }
                }

                // create one layer containing all feature types and sub-types
                String name = "InspireFeatureDownload";
                // This layer is added even when the workspace is not an INSPIRE workspace, then
                // with an empty feature type set.
                InspireLayer layer = new InspireLayer(Integer.MAX_VALUE, name, "none", name);
                layer.setInspireInfo(new LayerInfoRow());
                layer.addAllFeatureTypes(availableFeatureTypes);
                domainInformation.addSpatialObjectTypeInfosForLayer(analyzer, layer);
                domainInformation.addInspireLayer(layer);
                if (analyzer != null) {
                    domainInformation.setGdbVersion(analyzer.getGDBVersion());
                    domainInformation.setGnProfile(analyzer.getGnProfile());
                }
                return domainInformation;
            } catch (AutomationException e) {
                throw new IllegalStateException("unexpected exception during layer analysis! Msg: " + e, e);
            } catch (IOException e) {
                throw new IllegalStateException("unexpected exception during layer analysis! Msg: " + e, e);
            }
        } finally {
            try {
                // Failures of deactivate are swallowed so they cannot replace the returned result
                // or an exception already in flight.
                if ((!(ctx.isRunsInServerContext())) & (geodataServer != null)) {
                    geodataServer.deactivate();
                }
            } catch (IOException e) {
                // ignore if deactivate fails
            }
        }
    }
}
