/*
 * Base internal request for the download services, holding the INSPIRE workspace in a protected
 * field that subclasses fill. Its own GET processing does nothing, so subclasses such as
 * InternalDirectAccessRequest override it. getInspireWorkspace reads the default workspace from
 * the domain information in the process context. It raises an OWS NoApplicableCode SOEException
 * when no workspace exists, unless wfsUseDataAsIs is set.
 */
package com.esri.a4i.soe.download;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.AbstractInternalSOERequest;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.util.RequestUtil;
import com.esri.a4i.soe.download.dao.StoredQueryDao;
import com.esri.a4i.soe.download.handler.StoredQueryResourceHandlerFactory;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.util.List;
import java.util.Locale;

public class InternalDownloadRequest
        extends AbstractInternalSOERequest {

    /**
     * Set by getInspireWorkspace; it stays null until then and can remain null afterwards in as-is
     * mode.
     */
    protected IWorkspace workspace = null;

    @Override
    protected void processGetRequest(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
    }

    /**
     * The domain information attribute must be present, since it is dereferenced without a check.
     * As-is mode is on only when the attribute is the string "true" in any case: "TRUE" enables
     * it, while a missing attribute or "yes" does not, and a null workspace then throws.
     */
    protected IWorkspace getInspireWorkspace(SOEProcessContext soeContext) {
        InspireDomainInformation domainInfo = (InspireDomainInformation) soeContext.getAttribute("inspireDomainInformation");
        workspace = domainInfo.getDefaultInspireWorkspace();
        boolean asIsMode = "true".equalsIgnoreCase((String) soeContext.getAttribute("wfsUseDataAsIs"));
        if (isNoInspireWorkspace(workspace) && !asIsMode) {
            throwSOEExceptionThatNoINSPIREWorkspaceIsAvailable("");
        }
        return workspace;
    }

    private boolean isNoInspireWorkspace(IWorkspace workspace) {
        return workspace == null;
    }

    /**
     * Builds the exception from the OWS code, the English and localized messages for that code's
     * key, and a fixed detail text.
     */
    private void throwSOEExceptionThatNoINSPIREWorkspaceIsAvailable(String requestedDatasetId) {
        String msg = String.format("no INSPIRE workspace available", requestedDatasetId);
        OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg);
    }

    private void handleRequestedResource(SOERequestContext requestContext, SOEProcessContext soeContext, IWorkspace workspace) {
        List<String> path = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestPathInfo(), '/', true);
        // The request language is bound from the parsed path segments before the stored query DAO
        // is created.
        getAndBindRequestLanguage(soeContext, requestContext, path);
        String queryString = RequestUtil.toRequestQueryString(requestContext.getRequestQueryParams(), true);
        StoredQueryDao storedQueryDao = new StoredQueryDao(workspace, soeContext.getMessageResources(), "serviceUrl", "soapPostUrl", soeContext);

        // Look up the stored query handler for the requested resource
        String requestedResource = requestContext.getResource();
        StoredQueryResourceHandlerFactory storedQueryResourceHandlerFactory = new StoredQueryResourceHandlerFactory(requestedResource);
        storedQueryResourceHandlerFactory.getStoredQueryResourceHandler();
    }

    @Override
    protected void queryDomainInformation(SOERequestContext requestContext, SOEProcessContext soeContext) {
        executeDomainInformationQuery(requestContext, soeContext);
    }

}
