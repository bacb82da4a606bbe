/*
 * Abstract base of the predefined-dataset handlers. Each subclass implements execute over the
 * per-language atom JSON and answers through the shared helpers here. These set the response
 * headers first and then the body, either as content with a Content-Type or as a 302 redirect. The
 * base also raises the "dataset not found" SOE exception with English and localized messages.
 */
package com.esri.a4i.soe.atom.handler;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.arcgis.server.json.JSONArray;

import java.util.Locale;

public abstract class PredefinedDatasetResourceHandler {
    public abstract void execute(JSONArray atomJson, SOERequestContext requestContext, SOEProcessContext soeProcessContext);

    protected void writeResultToResponse(SOERequestContext requestContext, byte[] result, String contentType) {
        setContentTypeHeader(requestContext, contentType);
        requestContext.setResponse(result);
    }

    /**
     * The redirect carries its target only in the Location header; the body is the fixed two-byte
     * JSON text {}, sent with the content type passed in.
     */
    protected void writeRedirectResponse(SOERequestContext requestContext, String redirectUrl, String contentType) {
        setLocationHeader(requestContext, redirectUrl, contentType);
        requestContext.setResponse(new String("{}").getBytes());
    }

    private void setLocationHeader(SOERequestContext requestContext, String redirectUrl, String contentType) {
        requestContext.setResponseHeaders(
                ResponseUtil.createResponseHeaders("HttpStatusCode", "302", "Location", redirectUrl, "Content-Type", contentType));
    }

    private void setContentTypeHeader(SOERequestContext requestContext, String contentType) {
        requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", contentType));
    }

    /**
     * SOEException is thrown without a throws clause, so it is unchecked. The detail message
     * quotes the requested id, while the English and localized texts come from the
     * NO_APPLICABLE_CODE message key.
     */
    protected void throwSOEExceptionThatNoDatasetCouldBeFound(String requestedDatasetId) {
        final String msg = String.format("cannot find the predefined dataset requested '%s'", requestedDatasetId);
        OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg);
    }

}
