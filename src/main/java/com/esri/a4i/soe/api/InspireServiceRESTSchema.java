/*
 * Builds the JSON pieces of an ArcGIS REST schema for a server object extension. A subclass
 * supplies the service name, description and parameter list, and assembles the result in
 * getSchema. Resources are made through ServerUtilities.createResource, either plain or as
 * collections, and the one operation, named service, through ServerUtilities.createOperation.
 * Helpers add a getCapabilities resource, a domainInfo resource with a nested layers resource,
 * and, for each supported language, a resource named by the language code that carries its own
 * service operation.
 */
package com.esri.a4i.soe.api;

import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.ServerUtilities;

import java.util.Locale;
import java.util.Set;

/**
 * Base class for Inspire REST Schema of Service Extension.
 */
public abstract class InspireServiceRESTSchema {

    /**
     * Kept as passed, without a copy, so its iteration order sets the order of the language
     * resources, and later changes to the set show up in later builds.
     */
    private Set<String> supportedLanguages;

    public InspireServiceRESTSchema(Set<String> supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
    }

    /**
     * Full schema text, built by the subclass from the helpers below.
     */
    public abstract String getSchema();


    protected abstract String getServiceDescription();

    protected abstract String getServiceName();

    /**
     * Passed unchanged as the parameter list of the service operation.
     */
    protected abstract String getServiceParameters();


    /**
     * Named and described by the subclass values, as a plain, non-collection resource.
     */
    protected JSONObject createRootResource() {
        return createResource(getServiceName(), getServiceDescription());
    }

    protected void addServiceOperation(JSONObject resource) {
        JSONArray operationArray = createServiceOperationArray();
        // Each call builds a fresh array holding the single service operation.
        resource.put("operations", operationArray);
    }

    protected JSONArray createServiceOperationArray() {
        // add the  operations
        JSONArray opArray = new JSONArray();

        // create the "service" operation
        JSONObject serviceOperation = createServiceOperation();
        opArray.put(serviceOperation);

        return opArray;

    }


    protected JSONObject createServiceOperation() {
        String operationName = "service";
        String parameterList = getServiceParameters();
        // Only the image output format is declared, and the operation is not marked post-only.
        String supportedOutputFormatsList = "image";
        boolean postOnly = false;
        return ServerUtilities.createOperation(operationName, parameterList, supportedOutputFormatsList, postOnly);
    }


    //-------------------------------------------------------------------------------------------------------------------
    //----------------------------- The INSPIRE specialized capabilities endpoints

    protected JSONObject createGetCapabilities() {
        return createResource("getCapabilities", "getCapabilities");
    }

    protected void addGetCapabilities(JSONArray resourcesArray) {
        JSONObject getCapabilities = createGetCapabilities();
        resourcesArray.put(getCapabilities);
    }


    protected void addDomainInfoResourceEndpoint(JSONArray resourcesArray) {
        JSONObject domainInfoResource = createDomainInfoResource();
        // Nests a resources array holding only the layers resource inside domainInfo.
        addSupportedResources(domainInfoResource);
        resourcesArray.put(domainInfoResource);
    }

    private void addSupportedResources(JSONObject resources) {
        JSONArray supportedResources = createSupportedResources();
        resources.put("resources", supportedResources);
    }

    private JSONObject createDomainInfoResource() {
        return createResource("domainInfo", "Inspire domain model informaiton");
    }

    private JSONArray createSupportedResources() {
        JSONArray supportedResources = new JSONArray();
        addLayersQueryResource(supportedResources);
        return supportedResources;
    }

    private void addLayersQueryResource(JSONArray supportedQueryResources) {
        addResource(supportedQueryResources, "layers", "layers");
    }

    private void addDefaultValuesResource(JSONArray supportedResources) {
        String resourceName = "defaultValues";
        String resourceDescription = "defaultValues";
        addResource(supportedResources, resourceName, resourceDescription);

    }


    /**
     * Appends a plain resource as a child entry of the given array.
     */
    protected void addResource(JSONArray parentResource, String name, String description) {
        JSONObject childResource = createResource(name, description);
        parentResource.put(childResource);
    }


    //-------------------------------------------------------------------------------------------------------------------
    //----------------------------- The Language specialized capabilities endpoints -----

    protected void addLanguageSpecificResourcesWithServiceOperation(JSONArray resourceArray) {

        // With codes deu and eng this appends two resources, deu and eng, each with its own
        // operations array.
        for (String languageCode : supportedLanguages) {  // this has to be done for every supported language
            JSONObject languageResource = createLanguageResource(languageCode);
            addServiceOperation(languageResource);
            // and put language resource in root services directory
            resourceArray.put(languageResource);
        }
    }

    private JSONObject createLanguageResource(String languageCode) {
        Locale localeForISOCode = LocaleUtil.getLocaleForISOCode(languageCode);
        // getDisplayName without arguments names the language in the JVM default display locale,
        // so the description varies with the server locale.
        String languageDisplayName = localeForISOCode.getDisplayName();


        // create the language endpoint, e.g. /deu
        return createResource(languageCode, languageDisplayName);
    }


    //-------------------------------------------------------------------------------------------------------------------
    //----------------------------- Generic Methods to create resource Objects. fill default values -----


    protected JSONObject createResource(String name, String description) {
        boolean isCollection = false;
        boolean isDefaultCollection = false;
        // Neither flag is set: a single resource, not a collection.
        return ServerUtilities.createResource(name, description, isCollection, isDefaultCollection);
    }

    protected JSONObject createCollectionResource(String name, String description) {
        boolean isCollection = true;
        // Marked as a collection but not as the default collection.
        boolean isDefaultCollection = false;
        return ServerUtilities.createResource(name, description, isCollection, isDefaultCollection);
    }


}
