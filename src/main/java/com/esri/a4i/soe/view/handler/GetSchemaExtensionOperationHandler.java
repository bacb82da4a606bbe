package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.common.xml.TemplateEngine;
import com.esri.a4i.soe.view.ViewServiceOperation;
import com.esri.arcgis.server.ResponseStreamer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards the request parameters to the WMS extension, with REQUEST=GetSchemaExtension. It then
 * rewrites the returned document through the "ViewServiceGetSchemaExtensionFilter" template, using
 * the service URL and the virtual output directory.
 */
public class GetSchemaExtensionOperationHandler extends AbstractOperationHandler {
	
	/**
     * Execute the operation specified in the request.
     *
     * @param operation The ArcGIS operation.
     * @param requestContext The request context.
     * @param soeProcessContext The SOE Process Context
     */
    @Override
    public void execute(final ViewServiceOperation operation, 
            final SOERequestContext requestContext, 
            final SOEProcessContext soeProcessContext) throws Exception {
        
        // A request without REQUEST asks for the schema extension, so the WMS extension is asked for it.
        Map<String, String> params = requestContext.getRequestQueryParams();
        params.put("REQUEST", "GetSchemaExtension");
        InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);
        String baseUrl = getOnlineResource(requestContext);        
        // The content type is copied from the extension response, while the body is replaced by
        // the filtered bytes.
        requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", wmsExtResponse.getContentType()));

        requestContext.setResponse(
                filterGetSchemaExtensionResponse(
                    baseUrl,
                    this.getSOEProcessContext().getA4IVirtualOutputDirectory(),
                    new ByteArrayInputStream(wmsExtResponse.getBytes())));
        
    }

    /**
     * Filters the provided in-memory response objects
     * and writes the response.
     */
    protected void filterGetSchemaExtensionResponse(String serviceURL, String outputURL, InputStream in, ResponseStreamer out) {
        TemplateEngine templateEngine = this.getTemplateEngine();
        Map<String, Object> templateContext = new HashMap<String, Object>();
        templateContext.put("ServiceURL", serviceURL);
        templateContext.put("OutputURL", outputURL);

        templateEngine.executeTemplate("ViewServiceGetSchemaExtensionFilter", in, out, templateContext);
    }

    /**
     * Filters the provided in-memory response objects
     * and returns the filtered response.
     */
    protected byte[] filterGetSchemaExtensionResponse(String serviceURL, String outputURL, InputStream in) {
        TemplateEngine templateEngine = this.getTemplateEngine();
        Map<String, Object> templateContext = new HashMap<String, Object>();
        templateContext.put("ServiceURL", serviceURL);
        templateContext.put("OutputURL", outputURL);

        return templateEngine.executeTemplate("ViewServiceGetSchemaExtensionFilter", in, templateContext);
    }
}
