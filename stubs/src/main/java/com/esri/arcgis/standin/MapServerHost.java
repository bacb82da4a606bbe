/* Part of the map server's stand-in (not host API): the host program that serves the sample map service's extensions over REST. */
package com.esri.arcgis.standin;

import com.esri.a4i.soe.filter.FormatCheckingServletFilter;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.ResponseStreamer;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.IObjectActivate;
import com.esri.arcgis.system.IObjectConstruct;
import com.esri.arcgis.system.IRESTRequestHandler;
import com.esri.arcgis.system.IRequestHandler;
import com.esri.arcgis.system.PropertySet;
import com.esri.arcgis.system.ServerUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Does the map server's part for the sample map service: starts Jetty on a loopback port with the
 * format checking filter in front of the REST routes
 * {@code /arcgis/rest/services/<service>/MapServer/exts/<SOE name>/<resource>[/<operation>]}, creates
 * the extensions named in the settings on the sample map and runs their lifecycle: {@code init},
 * {@code construct}, per request {@code activate} / {@code handleRESTRequest} (or
 * {@code handleStringRequest} for an XML POST) / {@code deactivate}, and {@code shutdown} on stop.
 * An extension whose {@code construct} failed answers every request with the host's JSON error.
 */
public class MapServerHost {

    private final HostSettings m_settings;
    private final MapServer m_mapServer = new MapServer();
    private final Map<String, IServerObjectExtension> m_extensions = new LinkedHashMap<String, IServerObjectExtension>();
    /** Why an extension did not start, by its type name. */
    private final Map<String, String> m_failures = new LinkedHashMap<String, String>();
    /** The service's JSON as the admin API gives and edits it, made from the settings. */
    private JSONObject m_serviceJSON;
    /** The tokens the admin API handed out. */
    private final Set<String> m_tokens = ConcurrentHashMap.newKeySet();
    private Server m_jetty;

    public MapServerHost(HostSettings settings) throws IOException {
        m_settings = settings;
        m_mapServer.connect(settings.json().getString("map"));
        // the sample files the map service keeps in its output directory
        for (File file : new File(settings.json().getString("sampleOutput")).listFiles()) {
            Files.copy(file.toPath(), new File(m_mapServer.getPhysicalOutputDirectory(), file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        settings.installA4IOutput(false);
    }

    public static void main(String[] args) throws Exception {
        HostSettings settings = HostSettings.current();
        final MapServerHost host = new MapServerHost(settings);
        host.start(settings.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                host.stop();
            }
        });
        System.out.println("Map server host listening on " + settings.getBaseURL() + "/rest/services/"
                + host.m_mapServer.getConfigurationName() + "/MapServer/exts/<SOE name>/");
        host.m_jetty.join();
    }

    /** Starts Jetty on 127.0.0.1 (port 0: any free port), then the extensions. */
    public void start(int port) throws Exception {
        m_jetty = new Server();
        ServerConnector connector = new ServerConnector(m_jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        m_jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/arcgis");
        context.addFilter(new FilterHolder(new FormatCheckingServletFilter()), "/rest/services/*",
                EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new RESTServlet()), "/rest/services/*");
        context.addServlet(new ServletHolder(new AdminServlet()), "/admin/*");
        // an extension's SOAP URL, /services/<service>/MapServer/<SOE name>, takes its XML requests
        context.addServlet(new ServletHolder(new RESTServlet()), "/services/*");
        // the server's output directory, in which the map's own lies, under its virtual path
        String virtual = m_mapServer.getVirtualOutputDirectory();
        ServletHolder output = new ServletHolder(new DefaultServlet());
        output.setInitParameter("resourceBase", new File(m_mapServer.getPhysicalOutputDirectory()).getParent());
        output.setInitParameter("pathInfoOnly", "true");
        context.addServlet(output, virtual.substring(0, virtual.lastIndexOf('/', virtual.length() - 2)) + "/*");
        m_jetty.setHandler(context);
        m_jetty.start();
        m_settings.setPort(connector.getLocalPort());
        startExtensions();
    }

    private void startExtensions() throws Exception {
        JSONArray extensions = m_settings.json().getJSONArray("extensions");
        m_serviceJSON = new JSONObject();
        m_serviceJSON.put("serviceName", m_mapServer.getConfigurationName());
        m_serviceJSON.put("type", "MapServer");
        JSONArray serviceExtensions = new JSONArray();
        for (int i = 0; i < extensions.length(); i++) {
            JSONObject extension = new JSONObject();
            extension.put("typeName", extensions.getJSONObject(i).getString("typeName"));
            extension.put("enabled", "true");
            extension.put("properties", new JSONObject(extensions.getJSONObject(i).getJSONObject("properties").toString()));
            serviceExtensions.put(extension);
        }
        m_serviceJSON.put("extensions", serviceExtensions);
        for (int i = 0; i < extensions.length(); i++) {
            JSONObject extension = extensions.getJSONObject(i);
            String typeName = extension.getString("typeName");
            IServerObjectExtension soe = (IServerObjectExtension) Class.forName(extension.getString("className"))
                    .getDeclaredConstructor().newInstance();
            soe.init(() -> m_mapServer);
            m_extensions.put(typeName, soe);
            m_mapServer.addExtension(typeName, soe);
            if (soe instanceof IObjectConstruct) {
                try {
                    ((IObjectConstruct) soe).construct(toPropertySet(extension.getJSONObject("properties")));
                } catch (Throwable t) {
                    m_failures.put(typeName, reason(t));
                    System.out.println("Service extension " + typeName + " did not start: " + reason(t));
                }
            }
        }
    }

    /** Serves an extension set up elsewhere (a test's, behind the licence check) under its type name. */
    public void putExtension(String typeName, IServerObjectExtension soe) {
        m_extensions.put(typeName, soe);
        m_failures.remove(typeName);
    }

    private static PropertySet toPropertySet(JSONObject properties) {
        PropertySet propertySet = new PropertySet();
        for (Iterator<?> keys = properties.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            propertySet.setProperty(key, properties.getString(key));
        }
        return propertySet;
    }

    /** The messages of the exception and its causes. */
    private static String reason(Throwable t) {
        StringBuilder reason = new StringBuilder();
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && reason.indexOf(cause.getMessage()) < 0) {
                reason.append(reason.length() > 0 ? " | " : "").append(cause.getMessage());
            }
        }
        return reason.toString();
    }

    public void stop() {
        for (IServerObjectExtension soe : m_extensions.values()) {
            try {
                soe.shutdown();
            } catch (Throwable t) {
                System.out.println("shutdown of " + soe.getClass().getName() + " failed: " + reason(t));
            }
        }
        m_extensions.clear();
        try {
            m_jetty.stop();
        } catch (Exception e) {
            System.out.println("stopping the server failed: " + reason(e));
        }
    }

    /** Serves {@code /<service>/MapServer/exts/<SOE name>/<path>} from the extension of that name. */
    private class RESTServlet extends HttpServlet {

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = String.valueOf(request.getPathInfo());
            if (request.getServletPath().equals("/services")) {
                path = path.replaceFirst("^(/[^/]+/MapServer)/", "$1/exts/");
            }
            String[] parts = path.split("/", 6);
            if (parts.length == 3 && parts[1].equals(m_mapServer.getConfigurationName()) && parts[2].equals("MapServer")) {
                JSONObject service = new JSONObject();
                service.put("serviceName", parts[1]);
                service.put("type", parts[2]);
                service.put("supportedExtensions", String.join(",", m_extensions.keySet()));
                answer(response, "application/json", service.toString());
                return;
            }
            IServerObjectExtension soe = parts.length >= 5 && parts[1].equals(m_mapServer.getConfigurationName())
                    && parts[2].equals("MapServer") && parts[3].equals("exts") ? m_extensions.get(parts[4]) : null;
            if (soe == null) {
                answer(response, "application/json", ServerUtilities.sendError(404, "Requested resource not found", null));
            } else if (m_failures.containsKey(parts[4])) {
                answer(response, "application/json", ServerUtilities.sendError(500,
                        "Service extension " + parts[4] + " could not be started", new String[] {m_failures.get(parts[4])}));
            } else {
                synchronized (soe) {
                    serve(soe, parts.length > 5 ? parts[5] : "", request, response);
                }
            }
        }

        private void serve(IServerObjectExtension soe, String path, HttpServletRequest request, HttpServletResponse response)
                throws IOException {
            ResponseStreamer.setTarget((contentType, encoding) -> {
                response.setContentType(contentType + (encoding != null ? ";charset=" + encoding : ""));
                return response.getOutputStream();
            });
            if (soe instanceof IObjectActivate) {
                ((IObjectActivate) soe).activate();
            }
            try {
                // the body is read for an XML POST only: a form POST's body holds its parameters
                if ("POST".equals(request.getMethod()) && String.valueOf(request.getContentType()).contains("xml")) {
                    String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    String answer = ((IRequestHandler) soe).handleStringRequest("", body);
                    if (!response.isCommitted()) {
                        answer(response, "text/xml;charset=UTF-8", String.valueOf(answer));
                    }
                } else {
                    serveREST((IRESTRequestHandler) soe, path, request, response);
                }
            } finally {
                if (soe instanceof IObjectActivate) {
                    ((IObjectActivate) soe).deactivate();
                }
                ResponseStreamer.setTarget(null);
            }
        }

        private void serveREST(IRESTRequestHandler soe, String path, HttpServletRequest request, HttpServletResponse response)
                throws IOException {
            String format = request.getParameter("f") == null ? "json" : request.getParameter("f");
            JSONObject operationInput = new JSONObject();
            for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                if (!parameter.getKey().equals("f")) {
                    operationInput.put(parameter.getKey(), parameter.getValue()[0]);
                }
            }
            String[] resourceAndOperation = splitPath(new JSONObject(soe.getSchema()), path);
            String[] responseProperties = new String[1];
            byte[] answer = soe.handleRESTRequest("", resourceAndOperation[0], resourceAndOperation[1],
                    operationInput.toString(), format, "{}", responseProperties);
            if (response.isCommitted() || answer == null) {
                return; // streamed, or nothing to send
            }
            response.setContentType(format.equals("json") ? "application/json;charset=UTF-8" : "application/octet-stream");
            JSONObject headers = new JSONObject(responseProperties[0] == null ? "{}" : responseProperties[0]);
            for (Iterator<?> names = headers.keys(); names.hasNext();) {
                String name = (String) names.next();
                if (name.equals("Status") || name.equals("HttpStatusCode")) {
                    response.setStatus(Integer.parseInt(headers.getString(name)));
                } else if (headers.getString(name).length() > 0) {
                    response.setHeader(name, headers.getString(name));
                }
            }
            response.getOutputStream().write(answer);
        }

        private void answer(HttpServletResponse response, String contentType, String text) throws IOException {
            response.setContentType(contentType);
            response.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The admin API, as far as the extensions call it: {@code generateToken},
     * {@code data/findItems?id=<DSID>}, {@code services/<service>.MapServer} and its {@code edit}.
     */
    private class AdminServlet extends HttpServlet {

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = String.valueOf(request.getPathInfo());
            String service = "/services/" + m_mapServer.getConfigurationName() + ".MapServer";
            JSONObject answer = new JSONObject();
            if (path.equals("/generateToken")) {
                if (m_settings.json().getString("adminUser").equals(request.getParameter("username"))
                        && m_settings.json().getString("adminUserPassword").equals(request.getParameter("password"))) {
                    String token = UUID.randomUUID().toString();
                    m_tokens.add(token);
                    // The answer holds only the token. No expiry is given, and a token stays valid
                    // until the host stops. ArcGIS Server's generateToken also returns an expires
                    // time.
                    answer.put("token", token);
                } else {
                    answer = adminError(400, "Unable to generate token: invalid user name or password.");
                }
            } else if (!m_tokens.contains(String.valueOf(request.getParameter("token")))) {
                answer = adminError(498, "Invalid token.");
            } else if (path.equals("/data/findItems")) {
                JSONArray items = new JSONArray();
                String connectionString = HostSettings.readJSON(m_settings.json().getString("map")).getString("connectionString");
                if (connectionString.contains("DSID=" + request.getParameter("id") + ";")) {
                    JSONObject info = new JSONObject();
                    info.put("connectionString", connectionString);
                    JSONObject item = new JSONObject();
                    item.put("id", request.getParameter("id"));
                    item.put("info", info);
                    items.put(item);
                }
                answer.put("items", items);
            } else if (path.equals(service)) {
                answer = m_serviceJSON;
            } else if (path.equals(service + "/edit") && "POST".equals(request.getMethod())) {
                // Only the stored JSON changes here. The running extensions are not constructed
                // again with the new properties, whereas ArcGIS Server restarts the service after
                // an edit.
                m_serviceJSON = new JSONObject(request.getParameter("service"));
                answer.put("success", "true");
            } else {
                answer = adminError(404, "Could not find resource or operation '" + path + "'.");
            }
            response.setContentType("application/json;charset=UTF-8");
            response.getOutputStream().write(answer.toString().getBytes(StandardCharsets.UTF_8));
        }

        private JSONObject adminError(int code, String message) {
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("code", code);
            JSONArray messages = new JSONArray();
            messages.put(message);
            error.put("messages", messages);
            return error;
        }
    }

    /**
     * Splits a path below the extension into resource and operation as the extension's schema
     * declares them: the last segment is the operation when the resource it stands under offers an
     * operation of that name.
     */
    static String[] splitPath(JSONObject schema, String path) {
        List<String> resource = new ArrayList<String>();
        JSONObject current = schema;
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].isEmpty()) {
                continue;
            }
            if (i == segments.length - 1 && current != null && named(current, "operations", segments[i]) != null) {
                return new String[] {String.join("/", resource), segments[i]};
            }
            resource.add(segments[i]);
            current = current == null ? null : named(current, "resources", segments[i]);
        }
        return new String[] {String.join("/", resource), ""};
    }

    private static JSONObject named(JSONObject parent, String list, String name) {
        if (!parent.has(list)) {
            return null;
        }
        JSONArray children = parent.getJSONArray(list);
        for (int i = 0; i < children.length(); i++) {
            if (children.getJSONObject(i).getString("name").equalsIgnoreCase(name)) {
                return children.getJSONObject(i);
            }
        }
        return null;
    }
}
