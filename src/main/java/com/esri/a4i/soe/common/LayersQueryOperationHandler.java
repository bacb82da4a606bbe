/*
 * Builds the JSON answer for the layers query: execute walks the domain information's layers,
 * spatial object types and map service tables and writes one object holding all three plus the map
 * name. Each layer gets fixed fields, its feature types, either INSPIRE-specific info or a feature
 * class name, and an i18n block with one entry per supported request language whose title,
 * abstract and keywords come from the language-aware service properties. The map name is taken
 * from the first layer while the layers are built, so layer creation has to run before the map
 * name is written.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.ConfigPropertiesMessageResources;
import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.common.domain.QueryOperation;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the layers query operation.
 */
public class LayersQueryOperationHandler extends DomainInformationOperationHandler {

    /**
     * Map name of the first layer seen; it stays null when there are no layers and, once set, is
     * kept for every later execute on this instance.
     */
    private String m_mapName;

    /**
     * Constructor.
     * 
     * @param soeContext the intermediate SOE context.
     */
    public LayersQueryOperationHandler(SOEProcessContext soeContext) {
        super(soeContext);
    }

    /**
     * Performs the operation.
     * 
     * @param op the operation invoked.
     * @param requestContext the request context.
     * @throws Exception if an exception occurred.
     */
    public void execute(QueryOperation op, SOERequestContext requestContext) throws Exception {
        writeToResponse(requestContext, createInspireDomainInformation());
    }

    private JSONObject createInspireDomainInformation() {
        JSONObject domainInfoJson = new JSONObject();
        // Must come before the "mapName" put, because createLayers is what fills m_mapName.
        domainInfoJson.put("layerInfos", createLayers());
        domainInfoJson.put("spatialObjectTypeInfos", createSpatialObjectTypeInfos());
        domainInfoJson.put("tableInfos", createTableInfos());
        domainInfoJson.put("mapName", m_mapName);
        return domainInfoJson;
    }

    private JSONArray createLayers() {
        JSONArray layers = new JSONArray();
        InspireDomainInformation domainInfo = getInspireDomainInformation();
        for (InspireLayer layer : domainInfo.getInspireLayers()) {
            layers.put(createInspireLayer(domainInfo, layer));
        }
        return layers;
    }

    private JSONObject createInspireLayer(InspireDomainInformation domainInfo, InspireLayer layer) {
        JSONObject inspireLayer = new JSONObject();
        addNonLanguageAwareContent(inspireLayer, layer);
        addLanguageAwareContent(inspireLayer, domainInfo, layer);
        return inspireLayer;
    }

    private void addNonLanguageAwareContent(JSONObject inspireLayer, InspireLayer layer) {
        // Only the first layer's map name is used, so layers from several maps still report a
        // single name.
        if (m_mapName == null) {
            m_mapName = layer.getMapName();
        }
        inspireLayer.put("internalId", layer.getInternalId());
        inspireLayer.put("inspireName", layer.getInspireName());
        inspireLayer.put("internalName", layer.getInternalName());
        addFeatureTypes(inspireLayer, layer);
        // INSPIRE-defined layers carry their feature class name inside "inspireInfo"; all other
        // layers get it as a top-level field.
        if (layer.isDefinedByInspire()) {
            addInspireSpecificInfos(inspireLayer, layer);
        } else {
            inspireLayer.put("featureClassName", layer.getFeatureClassName());
        }
    }

    private void addFeatureTypes(JSONObject inspireLayer, InspireLayer layer) {
        Set<String> ftypes = layer.getFeatureTypes();
        JSONArray featureTypes = new JSONArray();
        for (String ftype : ftypes) {
            featureTypes.put(ftype);
        }
        inspireLayer.put("featureType", featureTypes);
    }

    private void addLanguageAwareContent(JSONObject inspireLayer, InspireDomainInformation domainInfo,
            InspireLayer layer) {
        JSONObject i18nContent = new JSONObject();
        // The map is keyed by the locale's language code, so two ISO codes that map to the same
        // language overwrite each other and the last one wins.
        for (String languageKey : domainInfo.getSupportedRequestLanguages()) {
            Locale locale = LocaleUtil.getLocaleForISOCode(languageKey);
            i18nContent.put(locale.getLanguage(), createLayerI18NContent(locale, layer));
        }
        inspireLayer.put("i18n", i18nContent);
    }

    private JSONObject createLayerI18NContent(Locale locale, InspireLayer layer) {
        JSONObject content = new JSONObject();
        String inspireName = layer.getInspireName();
        // The split regex is an escaped dot. "AD.Address" gives two parts and is nested as {"AD":
        // {"Address": props}}, while "Roads" or "A.B.C" are stored flat under the whole name.
        String[] nameParts = inspireName.split("\\.");
        if (nameParts.length == 2) {
            JSONObject prefixContent = new JSONObject();
            prefixContent.put(nameParts[1], createLanguageProperties(locale, layer));
            content.put(nameParts[0], prefixContent);
        } else {
            content.put(inspireName, createLanguageProperties(locale, layer));
        }
        return content;
    }

    private JSONObject createLanguageProperties(Locale locale, InspireLayer layer) {
        JSONObject languageProperties = new JSONObject();
        // Keys are derived from the full INSPIRE name, e.g. "AD.Address" gives "AD.Address.title",
        // which getValue prefixes to "layer.AD.Address.title".
        String i18nLayerTitle = layer.getInspireName() + ".title";
        String i18nLayerAbstract = layer.getInspireName() + ".abstract";
        String i18nLayerKeywords = layer.getInspireName() + ".keywords";
        languageProperties.put("title", getValue(locale, i18nLayerTitle));
        languageProperties.put("abstract_", getValue(locale, i18nLayerAbstract));
        languageProperties.put("keywords", getValue(locale, i18nLayerKeywords));
        return languageProperties;
    }

    private String getValue(Locale locale, String key) {
        InspireDomainInformation domainInfo = getInspireDomainInformation();
        ConfigPropertiesMessageResources msgProperties = domainInfo.getLanguageAwareServiceProperties();
        // The lookup uses the request language's locale and passes no message arguments.
        return msgProperties.getMessage(locale, "layer." + key, new Object[0]);
    }

    private void addInspireSpecificInfos(JSONObject jsonInspireLayer, InspireLayer inspireLayer) {
        JSONObject jsonContent = new JSONObject();
        LayerInfoRow inspireInfoRow = inspireLayer.getInspireInfo();
        jsonContent.put("layerTitle", inspireInfoRow.getLayerTitle());
        jsonContent.put("featureClassName", inspireInfoRow.getFcName());
        jsonContent.put("isHidden", inspireInfoRow.isHidden());
        jsonInspireLayer.put("inspireInfo", jsonContent);
    }

    private JSONArray createSpatialObjectTypeInfos() {
        InspireDomainInformation domainInfo = getInspireDomainInformation();
        JSONArray spatialObjectTypeInfos = new JSONArray();
        for (String[] infos : domainInfo.getSpatialObjectTypeInfos()) {
            JSONObject spatialObjectInfo = new JSONObject();
            // Each info array must hold at least three entries, in the order feature, application
            // schema, theme, or the index throws.
            spatialObjectInfo.put("feature", infos[0]); //$NON-NLS-1$
            spatialObjectInfo.put("appSchema", infos[1]); //$NON-NLS-1$
            spatialObjectInfo.put("theme", infos[2]); //$NON-NLS-1$
            spatialObjectTypeInfos.put(spatialObjectInfo);
        }
        return spatialObjectTypeInfos;
    }

    private JSONArray createTableInfos() {
        InspireDomainInformation domainInfo = getInspireDomainInformation();
        List<String> tables = domainInfo.getMapServiceTableInfos();
        JSONArray tableInfos = new JSONArray();
        for (String info : tables) {
            JSONObject tableInfo = new JSONObject();
            tableInfo.put("tableName", info);
            tableInfos.put(tableInfo);
        }
        return tableInfos;
    }

}
