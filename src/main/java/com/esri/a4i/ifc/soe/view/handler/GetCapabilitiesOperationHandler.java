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
 * Handles the filtering of WMS GetCapabilities output to include INSPIRE specifications
 */
public class GetCapabilitiesOperationHandler extends AbstractOperationHandler
{

    /**
     * Forwards the original query parameters unchanged, then copies the Content-Type from the WMS
     * extension's reply so the filtered output keeps the same media type.
     */
    @Override
    public void execute(final Operation operation,
                        final Request request,
                        final Response response) throws Exception
    {
        // forward to wms extension
        final InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(request.getRequestQueryParams());


        response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type",
                wmsExtResponse.getContentType()));

        // Computed before the callback so the anonymous class can capture it as a final local.
        final String baseUrl = getBaseUrl(request);

        ResponseUtil.doWithOutputStream(response.getResponseOutputStream(), new Callback<OutputStream>()
        {
            @Override
            public void doWith(OutputStream out) throws Exception
            {
                // The whole WMS reply is buffered in memory and re-read from a byte array, so it
                // can be filtered after the headers are set.
                filterGetCapabilitiesResponse(baseUrl,
                        getSOEProcessContext().getIFCVirtualOutputDirectory(),
                        new ByteArrayInputStream(wmsExtResponse.getBytes()),
                        out);
            }
        });
    }

    /**
     * Filters the WMS GetCapabilities response producing INSPIRE compliant definitions for IFC.
     *
     * @param serviceURL  the URL of this service
     * @param outputURL   the virtual output directory of IFC
     * @param in          the inputStream containing the GetCapabilities response to be filtered
     * @param out         the outputStream to be written to
     */
    protected void filterGetCapabilitiesResponse(String serviceURL,
                                               String outputURL,
                                               InputStream in,
                                               OutputStream out)
    {
        TemplateEngine templateEngine = getTemplateEngine();
        // The templateContext keys are names the ViewServiceCapabilitiesFilter template reads, so
        // renaming one here needs the same change in the template.
        Map<String, Object> templateContext = new HashMap<String, Object>();
        templateContext.put("ServiceURL",  serviceURL);
        templateContext.put("OutputURL",  outputURL);
        templateContext.put("InspireDomainInformation",  getInspireDomainInformation());
        templateContext.put("ExternalSLDStyles",  getExternalSLDStyles());

        templateEngine.executeTemplate("ViewServiceCapabilitiesFilter",
                                       in,
                                       out,
                                       templateContext);
    }

}
