/*
 * Builds the JSON REST schema string for the feature download service once, in the constructor,
 * and returns it from getSchema. The root resource from the base class receives the service
 * operation and a resources array. That array holds a datasets collection with an empty
 * sub-resource list, followed by the domain-info endpoint. The direct-access flag changes only the
 * parameter list reported by getServiceParameters.
 */
package com.esri.a4i.soe.download;

import com.esri.a4i.soe.api.InspireServiceRESTSchema;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import java.util.Set;

public class InspireFeatureDownloadServiceRESTSchema
        extends InspireServiceRESTSchema {

    public static final String ALL_DATASETIDS_RESOURCE_NAME = "datasets";
    public static final String GML_RESOURCE_NAME = "gml";
    private boolean enableDirectAccess;
    private String schema;

    /**
     * The schema string is built once here, and getSchema only returns the cached string, so each
     * flag or language change needs a new instance.
     */
    public InspireFeatureDownloadServiceRESTSchema(Set<String> supportedLanguages, boolean enableDirectAccess) {
        super(supportedLanguages);
        this.enableDirectAccess = enableDirectAccess;
        this.schema = createSchema();
    }

    private String createSchema() {
        JSONObject serviceRootResource = createRootResource();

        addServiceOperation(serviceRootResource);

        addResources(serviceRootResource);

        return serviceRootResource.toString();
    }

    private void addResources(JSONObject rootResource) {
        JSONArray resources = new JSONArray();

        addDownloadSetResources(resources);
        addDomainInfoResourceEndpoint(resources);

        rootResource.put("resources", resources);
    }

    private void addDownloadSetResources(JSONArray resourcesArray) {
        JSONObject allDataSetIds = createCollectionResource(ALL_DATASETIDS_RESOURCE_NAME, "Query all dataset ids");
        JSONArray datasetIdsSubResource = new JSONArray();

        allDataSetIds.put("resources", datasetIdsSubResource);
        resourcesArray.put(allDataSetIds);
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    protected String getServiceDescription() {
        return "esri ArcGIS for INSPIRE - INSPIRE Feature Download";
    }

    @Override
    protected String getServiceName() {
        return "InspireFeatureDownload";
    }

    @Override
    protected String getServiceParameters() {
        // With direct access enabled, STOREDQUERY_ID is left out of the list; otherwise it sits
        // between REQUEST and LANGUAGE.
        if (this.enableDirectAccess) {
            return "VERSION,SERVICE,REQUEST,LANGUAGE,TYPENAMES,MAXFEATURES,COUNT";
        }
        return "VERSION,SERVICE,REQUEST,STOREDQUERY_ID,LANGUAGE,TYPENAMES,MAXFEATURES,COUNT";
    }
}
