/*
 * Holds five string parameters of a GetFeatureInfo request as a mutable bean with paired getters
 * and setters. Nothing is validated or converted, so each field stays null until its setter runs,
 * and setters accept null or any text.
 */
package com.esri.a4i.ifc.soe.view.handler;

/**
 * Class to store the parameters associated with GetFeatureInfo Request
 */
public class GetFeatureInfoBean {
    private String m_typeName;
    private String m_propertyName;
    private String m_srsName;
    /**
     * Both corners are stored as raw text; this class neither parses them nor checks them against
     * each other or against m_srsName.
     */
    private String m_lowerCorner;
    private String m_upperCorner;

    public String getTypeName() {
        return m_typeName;
    }

    public void setTypeName(String pTypeName) {
        m_typeName = pTypeName;
    }

    public String getPropertyName() {
        return m_propertyName;
    }

    public void setPropertyName(String pPropertyName) {
        m_propertyName = pPropertyName;
    }

    public String getSrsName() {
        return m_srsName;
    }

    public void setSrsName(String pSrsName) {
        m_srsName = pSrsName;
    }

    public String getLowerCorner() {
        return m_lowerCorner;
    }

    public void setLowerCorner(String lowerCorner) {
        m_lowerCorner = lowerCorner;
    }

    public String getUpperCorner() {
        return m_upperCorner;
    }

    public void setUpperCorner(String upperCorner) {
        m_upperCorner = upperCorner;
    }
}
