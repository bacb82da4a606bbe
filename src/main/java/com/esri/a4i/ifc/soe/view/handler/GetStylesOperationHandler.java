/*
 * Rewrites the requested LAYERS, forwards the request to the WMS extension, and streams the reply
 * through a template that adds external-style information. Layer names are first expanded to
 * hidden children and then mapped to WMS extension ids, and the query is rebuilt before
 * forwarding. The template context carries the base URL, the output directory, domain information
 * and the external SLD styles.
 */
package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.common.ResponseUtil;
import com.esri.a4i.ifc.soe.common.xml.TemplateEngine;
import com.esri.a4i.ifc.soe.view.Operation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler class for GetStyles operation. It takes information about required
 * layers from the request and forwards it to the WMS extension. Then forwarded
 * response is edited to add information about external styles.
 */
public class GetStylesOperationHandler extends AbstractOperationHandler {

    @Override public void execute(Operation operation, Request request, Response response) throws Exception {
        Map<String, String> params = request.getRequestQueryParams();
        List<String> layers = MessageUtil.parseSeparatedItemsToList(request.getRequestQueryParam("LAYERS"), ',', false);
        // This operation has no style parameter, so a throwaway empty list satisfies the shared
        // helper, and any style entries it produces are discarded.
        replaceParentLayerNamesAndStylesWithHiddenChildren(layers, new ArrayList<String>());
        // The mapping to WMS extension ids must follow the expansion, because the hidden children
        // still carry the service's own names.
        replaceInspireLayerNamesWithWMSExtensionIds(layers);
        // Only LAYERS is replaced, and every other query parameter is forwarded as received.
        params.put("LAYERS", MessageUtil.toSeparatedItems(layers, ','));
        final InMemoryBinaryResponse wmsExtResponse = 
                forwardToWMSExtension(params);
        response.setResponseHeaders(ResponseUtil.createResponseHeaders(
                        "Content-Type", wmsExtResponse.getContentType()));
        // Computed outside the callback, so the anonymous class can capture it as a final local.
        final String baseUrl = getBaseUrl(request);
        
        ResponseUtil.doWithOutputStream(response.getResponseOutputStream(), new Callback<OutputStream>() {
            @Override public void doWith(OutputStream out) throws Exception {
                filterGetStylesResponse(baseUrl, 
                        getSOEProcessContext().getIFCVirtualOutputDirectory(),
                        new ByteArrayInputStream(wmsExtResponse.getBytes()), out);
            }
        });
    }

    /**
     * Unlike the schema-extension filter, this context also carries domain information and the
     * external SLD styles, so the template can merge external styles into the WMS reply.
     */
    protected void filterGetStylesResponse(String serviceURL, String outputURL, InputStream in, OutputStream out) {
        TemplateEngine templateEngine = getTemplateEngine();
        Map<String, Object> templateContext = new HashMap<String, Object>();
        templateContext.put("ServiceURL", serviceURL);
        templateContext.put("OutputURL", outputURL);
        templateContext.put("InspireDomainInformation", getInspireDomainInformation());
        templateContext.put("ExternalSLDStyles", getExternalSLDStyles());
        // The template reads the buffered WMS reply from in and writes the edited document
        // straight to the client stream.
        templateEngine.executeTemplate("ViewServiceGetStylesFilter", in, out, templateContext);
    }
}
