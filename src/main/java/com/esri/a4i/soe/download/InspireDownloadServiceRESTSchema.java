package com.esri.a4i.soe.download;

import com.esri.a4i.soe.api.InspireServiceRESTSchema;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import java.util.Set;

/**
 * Schema for the INSPIRE dataset download REST service.
 */
public class InspireDownloadServiceRESTSchema extends InspireServiceRESTSchema {
    /** Resource name used for access to the list of all predefined dataset ids. */
    public static final String ALL_DATASETIDS_RESOURCE_NAME = "datasets";
    
    /** Resource name for GML dataset resources. */
    public static final String GML_RESOURCE_NAME = "gml";
    
    /** Is direct file access enabled. */
    private boolean enableDirectAccess;
    
    /** The REST API schema. */
	private String schema;
	
    /**
     * Constructor of the download service schema object.
     * 
     * @param supportedLanguages The languages supported by the service.
     * @param enableDirectAccess Flag for enabling direct file access resources
     *	included in the schema.
     */
	public InspireDownloadServiceRESTSchema(Set<String> supportedLanguages, 
	                                        boolean enableDirectAccess) {
		super(supportedLanguages);
		// Assign the flag before building the schema, since the schema is built once in this
		// constructor.
		this.enableDirectAccess = enableDirectAccess;
		this.schema = createSchema();
	}

	/**
	 * Creates and returns the REST API schema.
	 * 
	 * @return The REST API schema.
	 */
	private String createSchema() {
	    JSONObject serviceRootResource = createRootResource();
	    addServiceOperation(serviceRootResource);
		addResources(serviceRootResource);
		// The JSON is serialized only here; getSchema returns this same string for the object's
		// lifetime.
		return serviceRootResource.toString();
	}


	/**
	 * Adds REST API resources to the REST API root resource.
	 * 
	 * @param rootResource The REST API root resource.
	 */
	private void addResources(JSONObject rootResource) {
		JSONArray resources = new JSONArray();
		// Resources appear in the order they are added: the dataset list first, then the domain
		// info endpoint.
		addDownloadSetResources(resources);
		addDomainInfoResourceEndpoint(resources);
		if (this.enableDirectAccess) {
		}
		rootResource.put("resources", resources);
	}

    /**
     * Add resources related to the predefined datasets.
     * 
     * @param resourcesArray The REST API resources.
     */
    private void addDownloadSetResources(JSONArray resourcesArray) {
        JSONObject allDataSetIds =
                createCollectionResource(ALL_DATASETIDS_RESOURCE_NAME,
                    "Query all dataset ids");
        JSONArray datasetIdsSubResource = new JSONArray();
        // The dataset list resource always carries a "resources" key, here an empty array.
        allDataSetIds.put("resources", datasetIdsSubResource);
        resourcesArray.put(allDataSetIds);
    }	
	
    public String getSchema() {
		return schema;
	}

	protected String getServiceDescription() {
		return "esri ArcGIS for INSPIRE - Predefined Dataset Download";
	}

	protected String getServiceName() {
		return "InspirePredefinedDatasetDownload";
	}
	
	protected String getServiceParameters() {
		// With direct access enabled, STOREDQUERY_ID is left out of the advertised parameters; the
		// rest are the same.
		if (this.enableDirectAccess) {
			return "VERSION,SERVICE,REQUEST,LANGUAGE,TYPENAMES,MAXFEATURES";	
		}	
		return "VERSION,SERVICE,REQUEST,STOREDQUERY_ID,LANGUAGE,TYPENAMES,MAXFEATURES";
	}

}
