/*
 * Drains the reply of a NetworkService after a request has been made. Headers are read once as
 * alternating name/value entries into a map, then content chunks are pulled until the service
 * returns null or an empty array, either collecting the bytes or only counting them. run delegates
 * to readResponse so the reader can work on its own thread. Content, chunk count and size are
 * stored only after the loop ends, so the getters show their empty defaults until then.
 */
package com.esri.a4i.ifc.soe.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NetworkServiceResponseReader implements Runnable {

    private NetworkService m_service;
    /**
     * A header name given twice keeps its last value.
     */
    private Map<String, String> m_responseHeader = new HashMap<String, String>();
    private byte[] m_responseContent = new byte[0];
    private long m_chunkCount = 0L;
    private long m_contentSize = 0L;

    /**
     * When true, no bytes are kept and the content stays an empty array; only the count and size
     * are recorded.
     */
    private boolean m_onlyCountContentSize = false;

    public NetworkServiceResponseReader(NetworkService service) {
        super();
        if (service == null) {
            throw new IllegalArgumentException("<service> must not be null!");
        }
        m_service = service;
    }

    public NetworkServiceResponseReader(NetworkService service, boolean onlyCountContent) {
        this(service);
        m_onlyCountContentSize = onlyCountContent;
    }

    /**
     * @return the responseHeader
     */
    public Map<String, String> getResponseHeader() {
        return m_responseHeader;
    }

    /**
     * @return the responseContent
     */
    public byte[] getResponseContent() {
        return m_responseContent;
    }

    /**
     * @return the chunkCount
     */
    public long getChunkCount() {
        return m_chunkCount;
    }

    /**
     * @return the contentSize
     */
    public long getContentSize() {
        return m_contentSize;
    }

    /**
     * @return the onlyCountContentSize
     */
    public boolean isOnlyCountContentSize() {
        return m_onlyCountContentSize;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        readResponse();
    }

    /**
     * Reads the response headers and all response content chunks from the
     * service.
     */
    public void readResponse() {

        // Get header
        String[] responseHeaders = m_service.getResponseHeaders();
        // The loop advances i twice per pass, so names come from even indices and values from odd
        // ones; ["Content-Type","text/xml"] yields one entry.
        for (int i = 0; i < responseHeaders.length; i++) {
            String key = responseHeaders[i++];
            String val = responseHeaders[i];
            m_responseHeader.put(key, val);
        }

        // Read content
        ByteArrayOutputStream collector = null;
        if (!isOnlyCountContentSize()) {
            collector = new ByteArrayOutputStream();
        }
        int chunkCount = 0;
        long byteCount = 0L;
        try {
            byte[] chunk;
            // A null or zero-length chunk ends the stream; chunks of 4 and 6 bytes followed by an
            // empty one give a chunk count of 2 and a size of 10.
            while (((chunk = m_service.getResponseContentChunk()) != null) && (chunk.length > 0)) {
                if (!isOnlyCountContentSize()) {
                    collector.write(chunk);
                }
                chunkCount++;
                byteCount += chunk.length;
            }
        } catch (IOException e) {
            // The write failure is rethrown unchecked, because run cannot throw checked
            // exceptions.
            throw new IllegalStateException("can't read response: " + e, e);
        } finally {
            try {
                if (collector != null) {
                    collector.flush();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        if (!isOnlyCountContentSize()) {
            m_responseContent = collector.toByteArray();
        }
        m_chunkCount = chunkCount;
        m_contentSize = byteCount;
    }
}
