/* Stand-in for the host API (com.esri.arcgis.server.ResponseStreamer): only the members this project calls. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

public class ResponseStreamer {

    public ResponseStreamer() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ResponseStreamer.<init>");
    }

    public void init(String contentType, String encoding) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ResponseStreamer.init");
    }

    public void write(byte[] data) {
        throw new UnsupportedOperationException("ResponseStreamer.write");
    }

    public void close() {
        throw new UnsupportedOperationException("ResponseStreamer.close");
    }

}
