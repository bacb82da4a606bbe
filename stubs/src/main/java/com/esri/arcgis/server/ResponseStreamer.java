/* Stand-in for the host API (com.esri.arcgis.server.ResponseStreamer): writes a body straight into the response of the request being served. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class ResponseStreamer {

    /** The response of the request being served, as the host hands it to the streamer. */
    public interface Target {
        /** Sets the content type and gives the body stream. */
        OutputStream begin(String contentType, String encoding) throws IOException;
    }

    private static final ThreadLocal<Target> TARGET = new ThreadLocal<Target>();

    private OutputStream m_body;

    /** The host sets the response of the request it serves on this thread (null when done). */
    public static void setTarget(Target target) {
        TARGET.set(target);
    }

    public ResponseStreamer() throws java.io.IOException, AutomationException {
    }

    public void init(String contentType, String encoding) throws java.io.IOException, AutomationException {
        Target target = TARGET.get();
        if (target == null) {
            throw new AutomationException(new IllegalStateException("no response is being served on this thread"));
        }
        m_body = target.begin(contentType, encoding);
    }

    public void write(byte[] data) {
        try {
            m_body.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        try {
            m_body.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
