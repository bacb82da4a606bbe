/*
 * Holds one row of the layer info table as plain fields and derives display strings from it; the
 * converter in LayerInfoTable fills it. The layer title is cleaned when it is set. The translated
 * getters build message keys from the layer name, theme or application schema and look them up in
 * a MessageResources bundle.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.MessageResources;

public class LayerInfoRow {

  /**
   * Row key in the older table layout; LayerInfoTable uses it for id lookups and parent links when
   * the table has no ID column.
   */
  private int m_objectID;
  private String m_theme;
  private String m_fcName;
  private String m_appSchema;
  private String m_irVersion;
  private String m_layerName;
  private String m_layerTitle;
  private String m_defQuery;
  /**
   * Holds the parent's ID or OBJECTID, depending on the same table layout.
   */
  private int m_parentId;
  private String m_spatialObjectType;
  private String m_spatialObjectTypePrefix;
  private String m_keywords;
  private String m_gdbTemplateName;
  private boolean m_isHidden;
  private boolean m_isDefaultVisibleInMap;
  /**
   * Null when the table layout has no scale columns or the column value is null.
   */
  private Double m_minScale;
  private Double m_maxScale;
  /**
   * Set only for tables with the ID column; otherwise it stays 0.
   */
  private int m_id;

  /**
   * Name of the geodatabase template from which the feature class originates.
   */
  public String getGdbTemplateName() {
    return m_gdbTemplateName;
  }

  public void setGdbTemplateName(String gdbTemplateName) {
    this.m_gdbTemplateName = gdbTemplateName;
  }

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

  public void setLayerTitle(String layerTitle) {
    this.m_layerTitle = layerTitle;
    // Null is stored as is. Otherwise the title is cleaned and runs of spaces are collapsed, so
    // "Roads (main),  <old>" becomes "Roads [main] old".
    if (m_layerTitle != null) {
      m_layerTitle = makeStringArcMapTOCCompatible(m_layerTitle);
      
      // Repeats because one replace pass turns three spaces into two; the loop ends when no double
      // space is left.
      while(m_layerTitle.contains("  ")){
        m_layerTitle = m_layerTitle.replace("  ", " ");
      }
      
    }
  }

  private String makeStringArcMapTOCCompatible(String layerTitle) {
    // Parentheses become square brackets. Angle brackets, commas, apostrophes, slashes, line
    // breaks and tabs are dropped rather than replaced, so neighbouring words can merge or leave
    // double spaces.
    return layerTitle.replace("(", "[").replace(")", "]").replace("<", "").replace(">", "").replace(",", "").replace("'", "")
            .replace("/", "").replace("\n", "").replace("\r", "").replace("\t", "");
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

  /**
   * Returns the translated layer title with the given resource bundle.
   *
   * @param resources
   * @return Layer Title
   */
  public String getLayerTitleTranslated(MessageResources resources) {
    // Uses the layer name, not the title, as the message key, and cleans the result without
    // collapsing spaces as setLayerTitle does.
    String layerTitle = resources.getMessage(null, getLayerName());
    layerTitle = makeStringArcMapTOCCompatible(layerTitle);
    return layerTitle;
  }

  /**
   * Returns the translated name of the theme
   *
   * @param resources
   * @return Translated theme
   */
  public String getThemeTranslated(MessageResources resources) {
    // A theme of Protected Sites gives the key dataTheme.protectedSites.
    return resources.getMessage(null, "dataTheme." + convertToGeoportalKey(getTheme()));
  }

  public String getAppSchemaTranslated(MessageResources resources) {
    // Uses the same dataTheme. prefix as themes, so schema names share that key namespace.
    return resources.getMessage(null, "dataTheme." + convertToGeoportalKey(getAppSchema()));
  }

  /**
   * Converts the given Theme or AppSchema-Name into a key object that is used by Geoportal resource bundle: <br/>
   * "dataTheme.[THEME-NAME]"
   *
   * @param theme
   */
  private String convertToGeoportalKey(String theme) {
    // remove spaces
    theme = theme.replace(" ", "");
    // make first character lowercase
    char[] chars = theme.toCharArray();
    // A null name fails at replace, and an empty or all-space name fails at this index.
    chars[0] = Character.toLowerCase(chars[0]);
    return new String(chars);
  }

}
