/*
 * Wraps one LayerInfoRow filled from string arguments and exposes its fields through getters that
 * only delegate to that row.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.common.LayerInfoRow;

public class LayerInfoRowMock {
    
    private LayerInfoRow row = new LayerInfoRow();
    
    public LayerInfoRowMock(String m_objectID, String m_theme, String m_fcName, String m_sType, String m_appSchema,
            String m_irVersion, String m_layerName, String m_layerTitle, String m_spatialObjectType, String m_defQuery, String m_parentId, 
            String m_spatialObjectTypePrefix, String m_keywords, String m_isHidden) {
        // Integer.parseInt throws NumberFormatException for non-numeric text; "7" gives 7.
        row.setObjectID(Integer.parseInt(m_objectID));
        row.setTheme(m_theme);
        row.setFcName(m_fcName);
        row.setAppSchema(m_appSchema);
        row.setIrVersion(m_irVersion);
        row.setLayerName(m_layerName);
        row.setLayerTitle(m_layerTitle);
        row.setDefQuery(m_defQuery);
        // The parent id is parsed the same way, so it must also be numeric text.
        row.setParentId(Integer.parseInt(m_parentId));
        row.setSpatialObjectType(m_spatialObjectType);
        row.setSpatialObjectTypePrefix(m_spatialObjectTypePrefix);
        row.setKeywords(m_keywords);
        // Boolean.parseBoolean gives true only for "true", ignoring case. Any other text,
        // including null, marks the row as not hidden.
        row.setHidden(Boolean.parseBoolean(m_isHidden));
    }
    
    /**
     * Returns the wrapped instance itself, so changes made through it show up in this object's
     * getters.
     */
    public LayerInfoRow getRow() {
        return row;
    }

    public String getAppSchema() {
        return row.getAppSchema();
    }

    public String getDefQuery() {
        return row.getDefQuery();
    }

    public String getFcName() {
        return row.getFcName();
    }

    public String getIrVersion() {
        return row.getIrVersion();
    }

    public String getKeywords() {
        return row.getKeywords();
    }

    public String getLayerName() {
        return row.getLayerName();
    }

    public String getLayerTitle() {
        return row.getLayerTitle();
    }

    public int getObjectID() {
        return row.getObjectID();
    }

    public int getParentId() {
        return row.getParentId();
    }

    public String getSpatialObjectType() {
        return row.getSpatialObjectType();
    }

    public String getSpatialObjectTypePrefix() {
        return row.getSpatialObjectTypePrefix();
    }

    public String getTheme() {
        return row.getTheme();
    }

    public boolean isHidden() {
        return row.isHidden();
    }


}
