/*
 * Runs as a background task that waits up to a minute, then reads the admin URL, service name,
 * server type, admin token and workspace settings from the SOE context attributes. It fetches the
 * service JSON with a GET, writes the connection string, workspace type and schema name into the
 * properties of every InspireView, InspireFeatureDownload or InspirePredefinedDatasetDownload
 * extension, and posts the whole edited JSON back to the service's edit endpoint. The context's
 * logger is bound to the running thread for the REST work and unbound in the finally block, and
 * every failure is logged rather than thrown.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.domain.InspireRESTRequestContext;
import com.esri.a4i.soe.common.rest.client.IRESTClient;
import com.esri.a4i.soe.common.rest.client.RESTClientFactory;
import com.esri.a4i.soe.common.rest.params.RESTRequestParams;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

/**
 * Waits one minute, then fetches the map service JSON through the admin REST API, copies the workspace connection
 * settings into the properties of the INSPIRE extensions and posts the edited service JSON back.
 */
public class MapServiceUpdateExecutor implements Runnable {

    /**
     * keeps soe ctx.
     */
    private SOEProcessContext soeProcessContext = null;

    /**
     * keeps the logger.
     */
    private Logger logger = null;

    /**
     * keeps the message resources.
     */
    private MessageResources messageResources = null;

    /**
     * Constructor.
     *
     * @param soeProcessContext soe context
     */
    public MapServiceUpdateExecutor(final SOEProcessContext soeProcessContext) {
        this.soeProcessContext = soeProcessContext;
        this.logger = soeProcessContext.getLogger();
        this.messageResources = soeProcessContext.getMessageResources();
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        // Waits on this instance's monitor, so a notify on the executor ends the delay early; an
        // interrupt ends the task without contacting the server.
        synchronized (this) {
            try {
                wait(60 * 1000);
            } catch (InterruptedException ie) {
                return;
            }
        }
        // Binds the logger to this thread for the REST work; the finally block unbinds it on both
        // success and failure.
        Logger.Current.bind(logger);
        try {

            // Each attribute is cast to String; a missing one yields null and is appended as the
            // text "null", and a non-String value throws, which the catch below logs.
            String adminUrl = (String) soeProcessContext.getAttribute("adminUrl");
            String serviceName = (String) soeProcessContext.getAttribute("serviceName");
            String serverType = (String) soeProcessContext.getAttribute("serverType");
            String token = (String) soeProcessContext.getAttribute("adminToken");
            String connectionString = (String) soeProcessContext.getAttribute("connectionString");
            String workspaceType = (String) soeProcessContext.getAttribute("workspaceType");
            String schemaName = (String) soeProcessContext.getAttribute("schemaName");


            logger.info("start fetching map service json");
            StringBuilder serviceLookUpUrl = new StringBuilder();
            // With serviceName "Roads" and serverType "MapServer" the lookup URL becomes adminUrl
            // + "/services/Roads.MapServer".
            serviceLookUpUrl.append(adminUrl).append("/services/");
            serviceLookUpUrl.append(serviceName).append(".");
            serviceLookUpUrl.append(serverType);

            logger.info(serviceLookUpUrl.toString());
            StringBuilder params = new StringBuilder();
            params.append("f=json").append("&token=").append(token);
            InspireRESTRequestContext restContext = new InspireRESTRequestContext(serviceLookUpUrl.toString());
            // the token is kept out of the log
            logger.info("f=json&token=***");

            RESTRequestParams parameters = new RESTRequestParams(params.toString());
            restContext.setSoeCtx(soeProcessContext);
            restContext.setRestRequestParams(parameters);
            restContext.setRequestMethod("get");
            restContext.setAcceptCertificateErrors(false);
            restContext.setReferer("SOE");
            IRESTClient restClient = new RESTClientFactory().getRESTClient(restContext);

            String values = restClient.processRequest(restContext);

            JSONObject mapServiceJson = new JSONObject(values);
            if (mapServiceJson.has("extensions")) {
                JSONArray extensions = mapServiceJson.getJSONArray("extensions");
                // Type names are matched ignoring case; other extensions are posted back
                // unchanged. An extension without "typeName" or "properties" makes the getters
                // throw and aborts the update.
                if (extensions != null && extensions.length() > 0) {
                    for (int i = 0; i < extensions.length(); i++) {
                        JSONObject extension = extensions.getJSONObject(i);
                        String typeName = extension.getString("typeName");
                        if (typeName.equalsIgnoreCase("InspireView")
                            || typeName.equalsIgnoreCase("InspireFeatureDownload")
                            || typeName.equalsIgnoreCase("InspirePredefinedDatasetDownload")) {
                            JSONObject properties = extension.getJSONObject("properties");
                            properties.put("connectionString", connectionString);
                            properties.put("workspaceType", workspaceType);
                            properties.put("schemaName", schemaName);
                        }
                    }
                }
            }

            StringBuilder serviceEditUrl = new StringBuilder();
            serviceEditUrl.append(adminUrl).append("/services/");
            serviceEditUrl.append(serviceName).append(".");
            serviceEditUrl.append(serverType).append("/edit");

            logger.info(serviceEditUrl.toString());

            // A fresh context is built for the edit call, so the GET settings are not reused and
            // are set again below.
            restContext = new InspireRESTRequestContext(serviceEditUrl.toString());
            logger.info("f=json&token=***");

            StringBuilder updateParams = new StringBuilder();
            // The whole modified service JSON goes in the "service" form field, so everything
            // fetched above is sent back, not just the changed properties.
            updateParams.append("service=").append(mapServiceJson.toString());
            updateParams.append("&f=").append("json");
            updateParams.append("&token=").append(token);

            parameters = new RESTRequestParams(updateParams.toString(), true);
            restContext.setSoeCtx(soeProcessContext);
            restContext.setRestRequestParams(parameters);
            restContext.setRequestMethod("post");
            restContext.setAcceptCertificateErrors(false);
            restContext.setReferer("SOE");
            restContext.setContentType("application/x-www-form-urlencoded");

            restClient = new RESTClientFactory().getRESTClient(restContext);
            values = restClient.processRequest(restContext);

            JSONObject mapServiceUpdateJson = new JSONObject(values);
            // A response with "success" logs its value; any other response is logged whole as an
            // error.
            if (mapServiceUpdateJson.has("success")) {
                logger.info("Was Inspire Map service extension properties update successful? "
                        + mapServiceUpdateJson.getString("success"));
            } else {
                logger.error("{0}", mapServiceUpdateJson.toString());
            }
        } catch (Throwable e) {
            logger.error("unexpected exception in getcapabilties cache job production, Msg: {0}", e);
        } finally {
            Logger.Current.unbind();
        }
        // Runs after the finally block, so it is logged even when the update failed and the error
        // was caught.
        logger.info("map service json updated");
    }
}
