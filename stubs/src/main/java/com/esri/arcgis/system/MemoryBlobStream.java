/* Stand-in for the host API (com.esri.arcgis.system.MemoryBlobStream): the bytes of a BLOB value, as the geodatabase stand-in's rows give them. */
package com.esri.arcgis.system;

public class MemoryBlobStream {

    private final byte[] m_bytes;

    /** Made by the geodatabase stand-in for the values of binary columns. */
    public MemoryBlobStream(byte[] bytes) {
        m_bytes = bytes.clone();
    }

}
