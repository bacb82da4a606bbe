/*
 * Builds, once at construction, the JSON REST schema for the INSPIRE View service extension as a
 * string and returns it from getSchema. createSchema takes the inherited root resource and adds
 * the service operation. It then adds a resources array with the inherited language-specific
 * entries, the domain info endpoint and, only when the tile cache is used, a WMTS branch. That
 * branch nests a 1.0.0 version with a WMTSCapabilities.xml entry, followed by one entry per
 * supported language carrying the same capabilities subtree.
 */
package com.esri.a4i.soe.view;

import com.esri.a4i.soe.api.InspireServiceRESTSchema;
import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import java.util.Locale;
import java.util.Set;

/**
 * This class creates the REST schema for the INSPIRE View SOE
 */
public class InspireViewServiceRESTSchema extends InspireServiceRESTSchema {

    /**
     * Language codes looped over to build the per-language WMTS entries; the same set is also
     * passed to the parent constructor.
     */
    private Set<String> supportedLanguages;

    private boolean usesTilesCache;

    private String schema;

    public InspireViewServiceRESTSchema(Set<String> supportedLanguages, boolean usesTilesCache) {
        super(supportedLanguages);

        // Both fields are assigned before createSchema runs because addResources and the WMTS
        // methods read them; otherwise usesTilesCache would still be false and the WMTS branch
        // would be left out.
        this.usesTilesCache = usesTilesCache;
        this.supportedLanguages = supportedLanguages;
        this.schema = this.createSchema();
    }

    /**
     * Create the REST schema for the view service SOE.
     *
     * @return the REST schema JSON object as string
     */
    private String createSchema() {
        JSONObject viewServiceRootResource = super.createRootResource();
        addServiceOperation(viewServiceRootResource);

        addResources(viewServiceRootResource);

        return viewServiceRootResource.toString();
    }

    private void addResources(JSONObject rootResource) {
        JSONArray resources = new JSONArray();
        addLanguageSpecificResourcesWithServiceOperation(resources);

        addDomainInfoResourceEndpoint(resources);

        // Example: with languages {de, en} and the cache on, the root resources end with a WMTS
        // entry holding 1.0.0, de and en, each leading to WMTSCapabilities.xml.
        if (usesTilesCache) {
            addWMTSEndpoints(resources);
        }

        rootResource.put("resources", resources);
    }

    /**
     * Each language entry gets the service operation and a 1.0.0/WMTSCapabilities.xml subtree,
     * which replaces whatever resources key createResource gave it.
     */
    private void addLanguageSpecificResourcesWithWMTSCapabilities(JSONArray resourceArray) {
        for (String languageCode : supportedLanguages) {
            JSONObject languageResource = createLanguageResource(languageCode);
            addServiceOperation(languageResource);
            addWMTSCapabilitiesEndpoint(languageResource);
            resourceArray.put(languageResource);
        }
    }

    private JSONObject createLanguageResource(String languageCode) {
        Locale localeForISOCode = LocaleUtil.getLocaleForISOCode(languageCode);
        // getDisplayName() names the locale in the JVM default locale, so the displayed text
        // depends on the server setting.
        String languageDisplayName = localeForISOCode.getDisplayName();

        return createResource(languageCode, languageDisplayName);
    }

    private void addWMTSEndpoints(JSONArray resources) {
        String description = "Inspire View Service WMTS Endpoint";
        JSONObject wmtsEndpoint = createResource("WMTS", description);
        addWMTSCapabilitiesEndpoint(wmtsEndpoint);

        addServiceOperation(wmtsEndpoint);

        // Reads back the existing sub-resources array so the language entries are appended after
        // the version entry instead of replacing it.
        JSONArray existingSubResources = (JSONArray)wmtsEndpoint.get("resources");

        addLanguageSpecificResourcesWithWMTSCapabilities(existingSubResources);
        wmtsEndpoint.put("resources", existingSubResources);

        resources.put(wmtsEndpoint);
    }

    /**
     * Puts a new resources array into the given object, overwriting any existing one, so further
     * sub-entries must be added after this call.
     */
    private void addWMTSCapabilitiesEndpoint(JSONObject wmtsResource) {
        JSONArray versions = new JSONArray();
        JSONObject version = createResource("1.0.0", "1.0.0");
        JSONArray capabilities = new JSONArray();
        addResource(capabilities, "WMTSCapabilities.xml", "WMTSCapabilities.xml");
        version.put("resources", capabilities);
        versions.put(version);
        wmtsResource.put("resources", versions);
    }

    @Override
    public String getSchema() {
        return this.schema;
    }

    @Override
    protected String getServiceDescription() {
        return "esri ArcGIS for INSPIRE - INSPIRE View";
    }

    @Override
    protected String getServiceName() {
        return "InspireView";
    }

    @Override
    protected String getServiceParameters() {
        // The WMS request parameter names are returned as a single comma-separated string.
        StringBuilder sb = new StringBuilder();
        sb.append("VERSION,SERVICE,REQUEST,FORMAT,EXCEPTIONS,LANGUAGE,LAYERS,STYLES,CRS,BBOX,WIDTH,HEIGHT,");
        sb.append("TRANSPARENT,BGCOLOR,TIME,ELEVATION");
        if (this.usesTilesCache) {
        }
        return sb.toString();
    }


}
