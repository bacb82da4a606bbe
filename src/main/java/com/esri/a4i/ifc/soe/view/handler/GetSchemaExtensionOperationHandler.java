/*
 * Forwards the request parameters unchanged to the WMS extension and streams its reply through a
 * named template. Before the body is written, the reply's content type is copied to the response.
 * The template receives the service base URL and the virtual output directory as context.
 */
package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.common.ResponseUtil;
import com.esri.a4i.ifc.soe.common.xml.TemplateEngine;
import com.esri.a4i.ifc.soe.view.Operation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler class for GetSchemaExtension operation. It forwards request to the
 * WMS extension and transforms the response before sending it back to the
 * client.
 */
public class GetSchemaExtensionOperationHandler extends AbstractOperationHandler {
    
    /**
     * The whole WMS reply is held in memory first, so its content type is known before any byte of
     * the body is written.
     */
    @Override public void execute(Operation operation, Request request, Response response) throws Exception {
        final InMemoryBinaryResponse wmsExtResponse = 
                forwardToWMSExtension(request.getRequestQueryParams());
        response.setResponseHeaders(ResponseUtil.createResponseHeaders(
                        "Content-Type", wmsExtResponse.getContentType()));
        // The base URL is computed outside the callback, so the anonymous class captures it as a
        // final local.
        final String baseUrl = getBaseUrl(request);
        
        ResponseUtil.doWithOutputStream(response.getResponseOutputStream(), new Callback<OutputStream>() {
            @Override public void doWith(OutputStream out) throws Exception {
                // A fresh stream over the buffered bytes is handed to the template, which writes
                // the filtered result directly to the client output.
                filterGetSchemaExtensionResponse(baseUrl, 
                        getSOEProcessContext().getIFCVirtualOutputDirectory(),
                        new ByteArrayInputStream(wmsExtResponse.getBytes()), out);
            }
        });
    }
    
    /**
     * The template context keys ServiceURL and OutputURL are the names the template resolves, so
     * renaming them changes the output.
     */
    protected void filterGetSchemaExtensionResponse(String serviceURL, String outputURL, InputStream in, OutputStream out) {
        TemplateEngine templateEngine = getTemplateEngine();
        Map<String, Object> templateContext = new HashMap<String, Object>();
        templateContext.put("ServiceURL", serviceURL);
        templateContext.put("OutputURL", outputURL);
        templateEngine.executeTemplate("ViewServiceGetSchemaExtensionFilter", in, out, templateContext);
    }
}
