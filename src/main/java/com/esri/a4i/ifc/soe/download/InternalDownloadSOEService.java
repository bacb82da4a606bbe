/*
 * Forwards WFS requests, received as a POST body or a GET query string, to a backend read from the
 * process context under "xtraServer" and tagged "InspireFeatureDownloadService". The backend
 * reports failure through one-element arrays used as out-parameters for error code and message. An
 * empty code counts as success, and the result is then streamed back as UTF-8 XML in chunks pulled
 * from the same backend object, so processRequest must run before the chunk reads. Failures become
 * an SOEException carrying an OWS code, English and localized messages and a detail text.
 */
package com.esri.a4i.ifc.soe.download;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.AbstractInternalSOEService;
import com.esri.a4i.ifc.soe.common.OWSExceptionCode;
import com.esri.a4i.ifc.soe.common.RequestUtil;
import com.esri.a4i.ifc.soe.common.ResponseUtil;
import com.esri.a4i.ifc.soe.common.XtraServerExceptionCode;
import com.esri.a4i.ifc.soe.xtraserver.IExecuteWFS;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

/**
 * Service to forward WFS refquests to the "INSPIRE Feature Download Service".
 */
public class InternalDownloadSOEService extends AbstractInternalSOEService {

    /**
     * The whole body is read into memory first, so the backend gets the request as one complete
     * string.
     */
    @Override
    protected void processPostRequest(Request request, final Response response, SOEProcessContext soeContext) throws SOEException {
        // The anonymous callback can only touch a final local, so it appends into this buffer
        // rather than returning a value.
        final StringBuffer requestBuffer = new StringBuffer();
        RequestUtil.doWithInputReader(request.getRequestInputStream(), request.getRequestContentCharset(), new Callback<Reader>() {
            @Override
            public void doWith(Reader in) throws Exception {
                // Only the len characters actually read are appended, so a final short read of 100
                // characters adds 100, not 512; read returning -1 ends the loop.
                char[] buffer = new char[512];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    requestBuffer.append(buffer, 0, len);
                }
            }
        });
        final IExecuteWFS executeWFS = (IExecuteWFS) soeContext.getAttribute("xtraServer");
        // One-element arrays act as out-parameters that processRequest fills with the backend's
        // error code and message.
        String[] errorCode = new String[1];
        String[] errorMsg = new String[1];
        try {
            String requestString = requestBuffer.toString();
            // Logger.Current may have no logger bound, so it is checked for null before use.
            if (Logger.Current.get() != null && Logger.Current.get().isInfoEnabled()) {
                Logger.Current.get().info("Forwarding WFS request of type {0} to backend: {1}", "POST", requestString);
            }
            executeWFS.processRequest(requestString, "POST", "", errorCode, errorMsg, "InspireFeatureDownloadService");
        } catch (Exception e) {
            // Any exception thrown by the backend call is reported as NO_APPLICABLE_CODE, with a
            // detail message built from the exception.
            OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unkown", e);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
        }
        // An empty error code means the backend accepted the request; any other code ends in an
        // SOEException.
        if (errorCode[0].isEmpty()) {
            response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml;charset=UTF-8"));
            // The backend holds the result after processRequest, and the callback drains it into
            // the response writer.
            ResponseUtil.doWithOutputWriter(response.getResponseOutputStream(), null, new Callback<Writer>() {
                @Override
                public void doWith(Writer out) throws Exception {
                    int[] nChar = new int[1];
                    String[] chunk = new String[1];
                    // This first call primes the loop, which stops when nChar is 0; if the backend
                    // returns up to 512 characters per call, a 1200-character result arrives as
                    // 512, 512 and 176, and then 0.
                    executeWFS.getNextChunkFromResponse(512, nChar, chunk);
                    while (nChar[0] > 0) {
                        out.write(chunk[0], 0, nChar[0]);
                        executeWFS.getNextChunkFromResponse(512, nChar, chunk);
                    }
                }
            });
        } else {
            // The backend code is translated twice: into the OWS code string sent to the client
            // and into a message key for the English and localized texts; the backend's own
            // message becomes the detail.
            String owsCode = mapXtraServerExceptionCodeToOWSExceptionCode(errorCode[0]);
            String l10nMsgKey = XtraServerExceptionCode.getOWSExceptionCode(errorCode[0]).getL10nMsgKey();
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, l10nMsgKey);
            String l10nMsg = MessageResources.Current.getMessage(l10nMsgKey);
            throw new SOEException(owsCode, engMsg, l10nMsg, errorMsg[0]);
        }
    }

    @Override
    protected void processGetRequest(final Request request, final Response response, final SOEProcessContext soeContext) throws SOEException {
        // The path info, split on '/', is passed with the request to determine the language for
        // messages.
        final List<String> path = MessageUtil.parseSeparatedItemsToList(request.getRequestPathInfo(), '/', true);
        // Whether a language was bound is recorded, so the finally block unbinds only what this
        // call bound.
        final boolean localeBound = getAndBindRequestLanguage(soeContext, request, path);
        try {
            // For GET the query parameters are rebuilt into a query string and forwarded in place
            // of a body.
            String query = RequestUtil.toRequestQueryString(request.getRequestQueryParams());
            final IExecuteWFS executeWFS = (IExecuteWFS) soeContext.getAttribute("xtraServer");
            // With no backend in the context, the request fails with NO_APPLICABLE_CODE and a
            // "backend not available" detail.
            if (executeWFS == null) {
                OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
                String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
                String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
                String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.wfs.backend.notavailable");
                throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
            }

            final String[] errorCode = new String[1];
            final String[] errorMsg = new String[1];
            try {
                if (Logger.Current.get() != null && Logger.Current.get().isInfoEnabled()) {
                    Logger.Current.get().info("Forwarding WFS request of type {0} to backend: {1}", "GET", query);
                }
                executeWFS.processRequest(query, "GET", "", errorCode, errorMsg, "InspireFeatureDownloadService");
            } catch (Exception e) {
                // Here a backend exception is wrapped with the code "server.unkown" and kept as
                // the cause, unlike the OWS mapping on the POST path.
                throw new SOEException("server.unkown", MessageResources.Current.getMessage("error.unkown", e), e);
            }
            // The same success test and chunked streaming as the POST path follow.
            if (errorCode[0].isEmpty()) {
                response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml;charset=UTF-8"));
                ResponseUtil.doWithOutputWriter(response.getResponseOutputStream(), null, new Callback<Writer>() {
                    @Override
                    public void doWith(Writer out) throws Exception {
                        int[] nChar = new int[1];
                        String[] chunk = new String[1];
                        executeWFS.getNextChunkFromResponse(512, nChar, chunk);
                        while (nChar[0] > 0) {
                            out.write(chunk[0], 0, nChar[0]);
                            executeWFS.getNextChunkFromResponse(512, nChar, chunk);
                        }
                    }
                });
            } else {
                String owsCode = mapXtraServerExceptionCodeToOWSExceptionCode(errorCode[0]);
                String l10nMsgKey = XtraServerExceptionCode.getOWSExceptionCode(errorCode[0]).getL10nMsgKey();
                String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, l10nMsgKey);
                String l10nMsg = MessageResources.Current.getMessage(l10nMsgKey);
                throw new SOEException(owsCode, engMsg, l10nMsg, errorMsg[0]);
            }
        } finally {
            // The binding is released whether the request succeeded or threw.
            if (localeBound) {
                MessageResources.Current.unbind();
            }
        }
    }
}
