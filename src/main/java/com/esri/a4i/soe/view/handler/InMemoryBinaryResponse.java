package com.esri.a4i.soe.view.handler;

/**
 * A response that returns data which is stored in memory as bytes.
 *
 *
 */
public class InMemoryBinaryResponse {

    private byte[] m_bytes;
    private String m_contentType;

    /**
     * Null arguments become an empty array and an empty string, so the getters never return null.
     */
    public InMemoryBinaryResponse(byte[] bytes, String contentType) {
        m_bytes = ((bytes != null) ? bytes : new byte[0]);
        m_contentType = ((contentType != null) ? contentType : "");
    }

    public byte[] getBytes() {
        return m_bytes;
    }

    public String getContentType() {
        return m_contentType;
    }
}
