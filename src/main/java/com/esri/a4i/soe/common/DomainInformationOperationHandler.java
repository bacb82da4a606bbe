/*
 * Base for handlers that answer domain-information queries: a subclass's execute builds a JSON
 * result and passes it to writeToResponse, which encodes it as UTF-8 and stores the bytes and a
 * Content-Type header on the request context. The four fields are read and written through public
 * accessors, and the constructor passes the new object to soeContext.inject.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.QueryOperation;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.view.handler.InMemoryBinaryResponse;
import com.esri.arcgis.server.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class DomainInformationOperationHandler {
    private InspireDomainInformation m_inspireDomainInformation;
    private boolean m_wmsUsesFullLayerNames; // flag for wms layer names
    private String m_onlineResource;
    private String m_externalGetFeatureInfoResource;

    protected DomainInformationOperationHandler(SOEProcessContext soeContext) {
        // Runs before any subclass field initializers and constructor bodies.
        soeContext.inject(this);
    }

    public abstract void execute(QueryOperation operation, SOERequestContext requestContext) throws Exception;

    protected void writeToResponse(SOERequestContext requestContext, JSONObject inspireLayers) {
        byte[] bytes;
        try {
            // On an encoding failure the stack trace is printed and neither headers nor a response
            // body are set.
            bytes = inspireLayers.toString().getBytes("UTF-8");
            // Built with an empty content-type argument; the Content-Type header value is then
            // read back from this object via getContentType.
            InMemoryBinaryResponse memresponse = new InMemoryBinaryResponse(bytes, "");
            writeResponse(memresponse, requestContext);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void writeResponse(InMemoryBinaryResponse internalResponse, SOERequestContext requestContext) {
        // Headers are set before the body is stored on the request context.
        requestContext.setResponseHeaders(createResponseHeaders(internalResponse));
        writeResponseToOutputStream(internalResponse, requestContext);
    }

    private Map<String, String> createResponseHeaders(InMemoryBinaryResponse internalResponse) {
        String contentType = internalResponse.getContentType();
        return ResponseUtil.createResponseHeaders("Content-Type", contentType);
    }

    private void writeResponseToOutputStream(InMemoryBinaryResponse internalResponse, SOERequestContext requestContext) {

        requestContext.setResponse(internalResponse.getBytes());

    }

    public InspireDomainInformation getInspireDomainInformation() {
        return m_inspireDomainInformation;
    }

    public void setInspireDomainInformation(InspireDomainInformation inspireDomainInformation) {
        m_inspireDomainInformation = inspireDomainInformation;
    }

    public boolean isWmsUsesFullLayerNames() {
        return m_wmsUsesFullLayerNames;
    }

    public void setWmsUsesFullLayerNames(boolean wmsUsesFullLayerNames) {
        m_wmsUsesFullLayerNames = wmsUsesFullLayerNames;
    }

    public String getOnlineResource() {
        return m_onlineResource;
    }

    public void setOnlineResource(String onlineResource) {
        m_onlineResource = onlineResource;
    }

    public String getExternalGetFeatureInfoResource() {
        return m_externalGetFeatureInfoResource;
    }

    public void setExternalGetFeatureInfoResource(String externalGetFeatureinfoResource) {
        m_externalGetFeatureInfoResource = externalGetFeatureinfoResource;
    }
}
