/*
 * Holds one layer's settings as a plain bean and derives display texts from them. Most members
 * only store and return values. setLayerTitle cleans the title on the way in, and the translated
 * getters look texts up in a MessageResources object, keyed by the layer name or by a key built
 * from the theme or application schema.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.MessageResources;

public class LayerInfoRow {

    private int m_objectID;
    private String m_theme;
    private String m_fcName;
    private String m_appSchema;
    private String m_irVersion;
    private String m_layerName;
    private String m_layerTitle;
    private String m_defQuery;
    private int m_parentId;
    private String m_spatialObjectType;
    private String m_spatialObjectTypePrefix;
    private String m_keywords;
    private boolean m_isHidden;
    private boolean m_isDefaultVisibleInMap;
    private Double m_minScale;
    private Double m_maxScale;
    private int m_id;

    public String getFcName() {
        return m_fcName;
    }

    public void setFcName(String fcName) {
        this.m_fcName = fcName;
    }

    public String getTheme() {
        return m_theme;
    }

    public void setTheme(String theme) {
        this.m_theme = theme;
    }

    public String getAppSchema() {
        return m_appSchema;
    }

    public void setAppSchema(String appSchema) {
        this.m_appSchema = appSchema;
    }

    public String getLayerName() {
        return m_layerName;
    }

    public void setLayerName(String layerName) {
        this.m_layerName = layerName;
    }

    public String getLayerTitle() {
        return m_layerTitle;
    }

    /**
     * Transform Layer title :
     * we replace "(", ")", "<", ">" and ","
     * with
     * "[", "]", "", "", ""
     */
    public void setLayerTitle(String layerTitle) {
        this.m_layerTitle = layerTitle;
        if(this.m_layerTitle != null){
            this.m_layerTitle = makeStringArcMapTOCCompatible(this.m_layerTitle);
            // Removing characters can leave runs of spaces, which this loop collapses to one; for
            // example "A / B" becomes "A  B" and then "A B".
            while(this.m_layerTitle.contains("  ")){
                this.m_layerTitle = this.m_layerTitle.replace("  ", " ");
            }
        }
    }

    /**
     * Besides the replacements listed on setLayerTitle, this also drops single quotes, slashes,
     * line breaks and tabs. For example "Roads (main), <A>" becomes "Roads [main] A".
     */
    private String makeStringArcMapTOCCompatible(String layerTitle){
        return layerTitle.replace("(", "[").replace(")", "]").replace("<", "").replace(">", "").replace(",", "").replace("'", "").replace("/", "").replace("\n", "").replace("\r", "").replace("\t", "");
    }

    public String getSpatialObjectType() {
        return m_spatialObjectType;
    }

    public void setSpatialObjectType(String spatialObjectType) {
        this.m_spatialObjectType = spatialObjectType;
    }

    public String getSpatialObjectTypePrefix() {
        return m_spatialObjectTypePrefix;
    }

    public void setSpatialObjectTypePrefix(String spatialObjectTypePrefix) {
        this.m_spatialObjectTypePrefix = spatialObjectTypePrefix;
    }

    public String getDefQuery() {
        return m_defQuery;
    }

    public void setDefQuery(String defQuery) {
        this.m_defQuery = defQuery;
    }

    public int getParentId() {
        return m_parentId;
    }

    public void setParentId(int parentId) {
        this.m_parentId = parentId;
    }

    public int getObjectID() {
        return m_objectID;
    }

    public void setObjectID(int objectID) {
        this.m_objectID = objectID;
    }

    public String getIrVersion() {
        return m_irVersion;
    }

    public void setIrVersion(String irVersion) {
        this.m_irVersion = irVersion;
    }

    public String getKeywords() {
        return m_keywords;
    }

    public void setKeywords(String keywords) {
        this.m_keywords = keywords;
    }

    public boolean isHidden() {
        return m_isHidden;
    }

    public void setHidden(boolean isHidden) {
        this.m_isHidden = isHidden;
    }

    public boolean isDefaultVisibleInMap() {
        return m_isDefaultVisibleInMap;
    }

    public void setDefaultVisibleInMap(boolean isDefaultVisibleInMap) {
        this.m_isDefaultVisibleInMap = isDefaultVisibleInMap;
    }

    public Double getMaxScale() {
        return m_maxScale;
    }

    public void setMaxScale(Double m_maxScale) {
        this.m_maxScale = m_maxScale;
    }

    public Double getMinScale() {
        return m_minScale;
    }

    public void setMinScale(Double m_minScale) {
        this.m_minScale = m_minScale;
    }

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        this.m_id = id;
    }

    public String getLayerTitleTranslated(MessageResources resources){
        // The layer name itself is the message key.
        String layerTitle = resources.getMessage(null,getLayerName());
        // A result starting with ??? is treated as having no translation, and the stored, already
        // cleaned title is used instead. A translation that is found gets cleaned, but runs of
        // spaces in it are not collapsed.
        if(layerTitle.startsWith("???")) {
            layerTitle = getLayerTitle();
        } else {
            layerTitle = makeStringArcMapTOCCompatible(layerTitle);
        }
        return layerTitle;
    }

    public String getThemeTranslated(MessageResources resources){
        return resources.getMessage(null, "dataTheme." + convertToGeoportalKey(getTheme()));
    }

    public String getAppSchemaTranslated(MessageResources resources){
        return resources.getMessage(null, "dataTheme." + convertToGeoportalKey(getAppSchema()));
    }

    /**
     * Removes all spaces and lowercases the first character, so "Protected Sites" becomes
     * "protectedSites" and the lookup key is dataTheme.protectedSites. The value must contain at
     * least one non-space character; otherwise chars[0] throws.
     */
    private String convertToGeoportalKey(String theme) {
        theme = theme.replace(" ", "");
        char[] chars = theme.toCharArray();
        chars[0] = Character.toLowerCase(chars[0]);
        return new String(chars);
    }
}
