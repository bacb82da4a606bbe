/* Part of the map server's stand-in (not host API): a server context on a service of the running host, reached over its REST routes. */
package com.esri.arcgis.standin;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.IServerObjectHelper;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.IRESTRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The server object of a context is the service as its REST root describes it; its extensions are
 * proxies that pass REST requests on to the host.
 */
public class RemoteServerContext implements IServerContext, IServerObject, IServerObjectExtensionManager {

    private final String m_serviceURL;
    private final JSONObject m_service;

    /** Fails as the object manager does for a service that does not run there. */
    public RemoteServerContext(String serviceURL) throws IOException {
        m_serviceURL = serviceURL;
        m_service = new JSONObject(new String(get(serviceURL + "?f=json", new String[1]), StandardCharsets.UTF_8));
        if (m_service.has("error")) {
            throw new AutomationException(new IOException(m_service.getJSONObject("error").getString("message") + ": " + serviceURL));
        }
    }

    private static byte[] get(String url, String[] contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            contentType[0] = connection.getContentType();
            return in.readAllBytes();
        }
    }

    public IServerObject getServerObject() {
        return this;
    }

    /**
     * Does nothing here, so the context stays usable after release. Under ArcGIS Server, releasing
     * a context hands it back to the server object pool, and it must not be used again.
     */
    public void releaseContext() {
    }

    public String getConfigurationName() {
        return m_service.getString("serviceName");
    }

    public String getTypeName() {
        return m_service.getString("type");
    }

    public IServerObjectExtension findExtensionByTypeName(String typeName) {
        if (!Arrays.asList(m_service.getString("supportedExtensions").split(",")).contains(typeName)) {
            return null;
        }
        return new Extension(m_serviceURL + "/exts/" + typeName);
    }

    /** An extension of the service: its REST requests go to the host. */
    private static class Extension implements IServerObjectExtension, IRESTRequestHandler {

        private final String m_url;

        Extension(String url) {
            m_url = url;
        }

        public byte[] handleRESTRequest(String capabilities, String resourceName, String operationName, String operationInput,
                String outputFormat, String requestProperties, String[] responseProperties) throws IOException {
            StringBuilder url = new StringBuilder(m_url);
            for (String part : new String[] {resourceName, operationName}) {
                url.append(part.isEmpty() ? "" : "/" + part);
            }
            url.append("?f=").append(outputFormat);
            JSONObject input = new JSONObject(operationInput);
            for (Iterator<?> keys = input.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                url.append('&').append(key).append('=').append(URLEncoder.encode(input.getString(key), "UTF-8"));
            }
            String[] contentType = new String[1];
            byte[] answer = get(url.toString(), contentType);
            JSONObject headers = new JSONObject();
            headers.put("Content-Type", contentType[0]);
            responseProperties[0] = headers.toString();
            return answer;
        }

        public String getSchema() {
            throw new UnsupportedOperationException("the host gives no schema to remote clients");
        }

        public void init(IServerObjectHelper helper) {
            throw new UnsupportedOperationException("the host starts its extensions itself");
        }

        public void shutdown() {
            throw new UnsupportedOperationException("the host stops its extensions itself");
        }
    }
}
