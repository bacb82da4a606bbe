/*
 * Answers a GET for a predefined dataset. It reads the "ID" query parameter, looks up the result
 * in the default INSPIRE workspace through PredefinedDatasets, and replies with a 302 redirect to
 * the URL it finds. If there is no workspace, or the lookup gives an empty URL, it throws an
 * SOEException with NO_APPLICABLE_CODE whose detail names the requested ID.
 */
package com.esri.a4i.ifc.soe.download;

import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.AbstractInternalSOEService;
import com.esri.a4i.ifc.soe.common.OWSExceptionCode;
import com.esri.a4i.ifc.soe.common.ResponseUtil;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.util.Locale;

/**
 * Checks the for a predefined result to donwload as defined by an ID and if found passes back a redirect to this result.
 */
public class InternalPredefinedDatasetDownloadSOEService extends AbstractInternalSOEService {

    @Override
    protected void processGetRequest(final Request request, final Response response, final SOEProcessContext soeContext)
            throws SOEException {
        String requestedDatasetId = request.getRequestQueryParam("ID");
        InspireDomainInformation domainInfo = (InspireDomainInformation) soeContext.getAttribute("inspireDomainInformation");
        IWorkspace workspace = domainInfo.getDefaultInspireWorkspace();
        // The detail message is built up front because both failure paths use it.
        String msg = String.format("cannot find the predefined dataset requested '%s'", requestedDatasetId);
        if (workspace != null) {
            PredefinedDatasets predefinedDatasets = new PredefinedDatasets(workspace, soeContext.getMessageResources());
            String url = predefinedDatasets.getResultByIdentifier(requestedDatasetId, soeContext);
            // An empty URL is treated as "no result for this ID" and leads to the exception below.
            if (!url.isEmpty()) {
                // The redirect is set through the HTTP_STATUS header together with Location, and
                // the output stream is then handled without a writing callback.
                response.setResponseHeaders(ResponseUtil.createResponseHeaders("HTTP_STATUS", "302", "Location", url));
                ResponseUtil.doWithOutputStream(response.getResponseOutputStream(), null);
                return;
            }
            OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg);
        }
        // Reached only when the workspace is null; the client sees the same exception as in the
        // not-found case.
        OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg);
    }
}
