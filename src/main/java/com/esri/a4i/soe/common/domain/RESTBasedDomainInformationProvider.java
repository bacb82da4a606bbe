/*
 * Builds an InspireDomainInformation from one JSON request to the configured service's
 * /domainInfo/layers resource. extractInformation records the context and sends the request
 * through performRESTQuery. It then reads layers before tables. The layer pass stores
 * spatialObjectTypeInfos in a field, and addFeatureType later scans that field for every feature
 * type of every layer. Each layer becomes an InspireLayer, with a LayerInfoRow when it carries
 * inspireInfo, and each matched feature type is recorded once in the domain-wide list. A missing
 * layerInfos or spatialObjectTypeInfos key, or a layer without its three identifying keys, stops
 * the whole extraction with an exception.
 */
package com.esri.a4i.soe.common.domain;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.ConfigPropertiesMessageResources;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.rest.client.IRESTClient;
import com.esri.a4i.soe.common.rest.client.RESTClientFactory;
import com.esri.a4i.soe.common.rest.params.RESTRequestParams;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RESTBasedDomainInformationProvider implements InspireDomainInformationProvider {

    /**
     * Set at the start of each extraction; performRESTQuery reads it for the request context and
     * its logger.
     */
    private SOEProcessContext soeCtx;
    /**
     * Result under construction, replaced by a new instance on each extractInformation call.
     */
    private InspireDomainInformation m_domainInformation;
    /**
     * Table of feature, appSchema and theme entries from the response, stored before any layer is
     * read.
     */
    private JSONArray m_spatialObjectTypeInfos;

    /**
     * Layers are handled before tables, so a response without layerInfos throws before any table
     * name is read.
     */
    @Override
    public InspireDomainInformation extractInformation(SOEProcessContext ctx, ConfigProperties properties) {
        soeCtx = ctx;
        m_domainInformation = new InspireDomainInformation();
        ConfigPropertiesMessageResources languageAwareServiceProperties =
                new ConfigPropertiesMessageResources(properties);
        m_domainInformation.setLanguageAwareServiceProperties(languageAwareServiceProperties);

        JSONObject reponseJso = performRESTQuery(properties, "/domainInfo/layers");

        addLayersDomainInformation(reponseJso);
        addTablesDomainInformation(reponseJso);

        return m_domainInformation;
    }

    /**
     * Builds the resource URL from the onlineResource setting. For example,
     * .../InspireView/service with suffix /domainInfo/layers becomes
     * .../InspireView/domainInfo/layers. The request asks for f=json and accepts certificate
     * errors. A null setting makes replace throw NullPointerException; a null client and an
     * IOException both end in the serviceNotStarted SOEException.
     */
    private JSONObject performRESTQuery(ConfigProperties properties, String suffix) {
        String serviceUrl = properties.getConfigValue("onlineResource");

        // replace swaps every occurrence, not only a trailing one; URLs without these segments
        // pass unchanged.
        serviceUrl = serviceUrl.replace("InspireView/service", "InspireView");
        serviceUrl = serviceUrl.replace("InspireFeatureDownload/service", "InspireFeatureDownload");
        serviceUrl =
                serviceUrl.replace("InspirePredefinedDatasetDownload/service",
                    "InspirePredefinedDatasetDownload");

        StringBuffer resourceUrl = new StringBuffer();
        resourceUrl.append(serviceUrl).append(suffix);

        RESTRequestParams parameters = new RESTRequestParams("f=json");

        InspireRESTRequestContext restContext = new InspireRESTRequestContext(resourceUrl.toString());
        restContext.setSoeCtx(soeCtx);
        restContext.setRestRequestParams(parameters);
        restContext.setLogger(soeCtx.getLogger());
        restContext.setAcceptCertificateErrors(true);

        IRESTClient restClient = new RESTClientFactory().getRESTClient(restContext);

        if (null == restClient) {
            String serviceNotStarted =
                    MessageUtil.formatMessage(MessageResources.Current.getMessage("error.serviceNotStarted"), "");
            throw new SOEException("rest.client.error.serviceNotStarted", serviceNotStarted);
        }

        try {
            return restClient.retrieveResponseAsJSON(restContext);
        } catch (IOException e) {
            String serviceNotStarted =
                    MessageUtil.formatMessage(MessageResources.Current.getMessage("error.serviceNotStarted"), "");
            throw new SOEException("rest.client.error.serviceNotStarted", serviceNotStarted);
        }
    }

    /**
     * Adds each tableName, in response order, to the list from getMapServiceTableInfos. Without
     * tableInfos nothing is added and no error is raised, and repeated names are kept.
     */
    private void addTablesDomainInformation(JSONObject response) {
        if (response.has("tableInfos")) {
            List<String> tables = m_domainInformation.getMapServiceTableInfos();
            JSONArray tableInfos = response.getJSONArray("tableInfos");
            for (int i = 0; i < tableInfos.length(); i++) {
                JSONObject table = tableInfos.getJSONObject(i);
                String tableName = table.getString("tableName");
                tables.add(tableName);
            }
        }
    }

    /**
     * The spatial object type table is stored before the layer loop because addFeatureType,
     * reached from extractLayer, scans it. Each missing key throws SOEException under the same
     * serviceNotStarted key, each with its own message.
     */
    private void addLayersDomainInformation(JSONObject response) {
        if (response.has("layerInfos")) {
            JSONArray layers = response.getJSONArray("layerInfos");
            if (response.has("spatialObjectTypeInfos")) {
                m_spatialObjectTypeInfos = response.getJSONArray("spatialObjectTypeInfos");
            } else {
                String spatialObjectTypeInfos =
                        MessageUtil.formatMessage(
                            MessageResources.Current.getMessage("error.noSpatialObjectTypeInfos"), "");
                throw new SOEException("rest.client.error.serviceNotStarted", spatialObjectTypeInfos);
            }
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                extractLayer(layer);
            }
        } else {
            String noLayerInfos =
                    MessageUtil.formatMessage(MessageResources.Current.getMessage("error.noLayerInfos"), "");
            throw new SOEException("rest.client.error.serviceNotStarted", noLayerInfos);
        }

    }

    /**
     * Any layer lacking internalId, inspireName or internalName stops the loop with
     * IllegalArgumentException, so later layers are never read.
     */
    private void extractLayer(JSONObject layer) {
        if (layer.has("internalId") && layer.has("inspireName") && layer.has("internalName")) {
            extractLayerInfos(layer);

        } else {
            throw new IllegalArgumentException("Incoming layer JSON is not valid.");
        }
    }

    /**
     * Without inspireInfo, the layer gets no LayerInfoRow or feature types and takes
     * featureClassName from the layer object itself.
     */
    private void extractLayerInfos(JSONObject layer) {
        String inspireName = layer.getString("inspireName");
        InspireLayer inspireLayer = createInspireLayer(layer, inspireName);
        if (layer.has("inspireInfo")) {
            LayerInfoRow inspireInfoRow = createInspireInfo(layer, inspireName, inspireLayer);
            inspireLayer.setInspireInfo(inspireInfoRow);
        } else {
            String featureClassName = layer.getString("featureClassName");
            inspireLayer.setFeatureClassName(featureClassName);
        }

        m_domainInformation.addInspireLayer(inspireLayer);
    }

    private InspireLayer createInspireLayer(JSONObject layer, String inspireName) {
        int internalId = layer.getInt("internalId");
        String internalName = ValueUtil.chkStr(layer.getString("internalName"));
        // Layers without mapName fall under the map name Layers.
        String mapName = layer.has("mapName") ? layer.getString("mapName") : "Layers";
        return new InspireLayer(internalId, internalName, mapName, inspireName);
    }

    /**
     * featureType is read from the layer object, not from inspireInfo. Two or more entries mark a
     * category layer: ["A","B"] sets the flag, while ["A"] or an empty array leaves it unset. When
     * several entries match the table, the row keeps the spatial object type, appSchema and theme
     * of the last match.
     */
    private LayerInfoRow createInspireInfo(JSONObject layer, String inspireName, InspireLayer inspireLayer) {
        LayerInfoRow inspireInfoRow = new LayerInfoRow();
        JSONObject inspireInfos = layer.getJSONObject("inspireInfo");

        inspireInfoRow.setHidden(inspireInfos.getBoolean("isHidden"));
        inspireInfoRow.setLayerTitle(inspireInfos.getString("layerTitle"));

        // a group layer's row names no feature class, and the service then leaves the key out
        inspireInfoRow.setFcName(inspireInfos.has("featureClassName") ? inspireInfos.getString("featureClassName") : null);

        JSONArray featureTypeArray = layer.getJSONArray("featureType");
        Collection<String> featureTypes = new ArrayList<>();
        for (int j = 0; j < featureTypeArray.length(); j++) {
            String featureType = featureTypeArray.getString(j);
            addFeatureType(inspireInfoRow, featureType);

            featureTypes.add(featureType);
        }
        inspireLayer.addAllFeatureTypes(featureTypes);
        if (featureTypeArray.length() > 1) {
            inspireLayer.setCategoryLayer(true);
        }
        return inspireInfoRow;
    }

    /**
     * Copies appSchema and theme from the first table entry whose feature equals featureType,
     * ignoring case; the row keeps featureType's own casing. The triple joins the domain-wide list
     * only if no entry of that name exists yet, so a type shared by several layers appears once. A
     * type with no table entry changes nothing.
     */
    private void addFeatureType(LayerInfoRow inspireInfo, String featureType) {

        for (int i = 0; i < m_spatialObjectTypeInfos.length(); i++) {
            JSONObject spatialObjectTypeInfo = m_spatialObjectTypeInfos.getJSONObject(i);
            String feature = spatialObjectTypeInfo.getString("feature");
            if (feature.equalsIgnoreCase(featureType)) {

                inspireInfo.setSpatialObjectType(featureType);
                String appSchema = spatialObjectTypeInfo.getString("appSchema");
                String theme = spatialObjectTypeInfo.getString("theme");

                inspireInfo.setAppSchema(appSchema);
                inspireInfo.setTheme(theme);

                String[] info = new String[] {
                    featureType, inspireInfo.getAppSchema(), inspireInfo.getTheme()
                };

                if (!contains(featureType)) {
                    m_domainInformation.getSpatialObjectTypeInfos().add(info);
                }
                break;
            }
        }

    }

    /**
     * Linear scan that compares the first element of each stored triple, ignoring case, so Road
     * matches an existing ROAD entry.
     */
    private boolean contains(String featureType) {
        boolean contains = false;
        for (int i = 0; i < m_domainInformation.getSpatialObjectTypeInfos().size(); i++) {
            String[] infos = m_domainInformation.getSpatialObjectTypeInfos().get(i);
            if (infos[0].equalsIgnoreCase(featureType)) {
                contains = true;
                break;
            }
        }

        return contains;
    }

}
