package com.esri.a4i.ifc.soe.view.handler;

/**
 * Operation handlers forward requests to the WMS extension and get back
 * binary responses. This class encapsulates both such binary response and the
 * content type of this response.
 */
public class InMemoryBinaryResponse {
    private byte[] m_bytes;
    private String m_contentType;
    
    public InMemoryBinaryResponse(byte[] bytes, String contentType) {
        // A null becomes an empty array or string, so callers such as "image/png".equals(...)
        // never need null checks.
        m_bytes = bytes == null ? new byte[0] : bytes;
        m_contentType = contentType == null ? "" : contentType;
    }
    
    public byte[] getBytes() { return m_bytes; }
    
    public String getContentType() { return m_contentType; }
}
