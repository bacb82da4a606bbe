/*
 * Writes an operation's result bytes back through the request context, streaming them when
 * streaming is enabled and a content type is set, and otherwise setting them as the response with
 * a Content-Type header. After writing, it marks the context as sent, so later calls for the same
 * context return immediately.
 */
package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.IResponseHandler;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.OperationContext;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.util.ResponseUtil;

import java.util.Locale;

public class WFSResponseHandler implements IResponseHandler {

    /**
     * Set by handleResponse, so the write methods must only run after it has been assigned.
     */
    private OperationContext operationCtx;

    @Override
    public void handleResponse(OperationContext operationCtx) {
        if (operationCtx.isResponseSent()) {
            return;
        }
        this.operationCtx = operationCtx;
        // getResponseContentType must not return null, because isEmpty is called on it here and in
        // writeResultToResponse.
        if (operationCtx.getSoeContext().isStreamingEnabled()
                && !operationCtx.getResponseContentType().isEmpty()) {
            writeResultToStream();
        } else {
            writeResultToResponse();
        }
        operationCtx.setResponseSent(true);
    }
    
    protected void writeResultToStream() {
        String contentType = operationCtx.getResponseContentType();
        byte[] result = operationCtx.getResponseByteArray();
        operationCtx.getRequestContext().streamResponse(result, contentType);
    }

    protected void writeResultToResponse() {
        SOERequestContext requestContext = operationCtx.getRequestContext();
        String contentType = operationCtx.getResponseContentType();
        // Any non-empty content type is replaced by a fixed "text/xml;charset=UTF-8" header, while
        // an empty one sends an empty Content-Type value.
        if (!contentType.isEmpty()) {
        	setContentTypeHeader(requestContext, "text/xml;charset=UTF-8");
        } else {
        	setContentTypeHeader(requestContext,
                "");
        }
        byte[] result = operationCtx.getResponseByteArray();
        requestContext.setResponse(result);
    }

    private void setContentTypeHeader(SOERequestContext requestContext,
            String contentType) {
        requestContext.setResponseHeaders(
                ResponseUtil.createResponseHeaders("Content-Type", contentType));
    }
    
    /**
     * Generate a generic error and do not parse the response exception message.
     */
    protected void throwGenericOWSException(Exception e) {
        OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        // The exception's localized message is used as a message key for the English lookup.
        String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, e.getLocalizedMessage());
        throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
    }
}
