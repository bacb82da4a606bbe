/*
 * Mutable holder for five strings (type name, property name, SRS name, lower corner and upper
 * corner) that are set and read through plain accessors with no checks or conversions.
 */
package com.esri.a4i.soe.view.handler;

public class GetFeatureInfoBean {
    private String m_typeName;

    private String m_propertyName;

    private String m_srsName;

    /**
     * Both corners are kept as unparsed strings, so any splitting into coordinates is up to the
     * code that reads them.
     */
    private String m_lowerCorner;

    private String m_upperCorner;

    public String getTypeName() {
        return m_typeName;
    }

    public void setTypeName(String pTypeName) {
        this.m_typeName = pTypeName;
    }

    public String getPropertyName() {
        return m_propertyName;
    }

    public void setPropertyName(String pPropertyName) {
        this.m_propertyName = pPropertyName;
    }

    public String getSrsName() {
        return m_srsName;
    }

    public void setSrsName(String pSrsName) {
        this.m_srsName = pSrsName;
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
