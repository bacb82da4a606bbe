/*
 * Handles a GET request for the view service by reading the URL path and query, choosing an
 * operation handler and running it with the request language bound. processGetRequest binds the
 * language and validates SERVICE and VERSION. It then picks a handler, injects the handler and
 * this request into the process context, and calls processRequest, which executes the handler and
 * wraps unexpected exceptions. The bound language is released once: in processRequest or, if
 * dispatch fails earlier, in processGetRequest. Validation failures raise SOEException with an OWS
 * code, English and localized messages, and an English detail.
 */
package com.esri.a4i.soe.view;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.AbstractInternalSOERequest;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.view.handler.CachedDOMGetCapabilitiesOperationHandler;
import com.esri.a4i.soe.view.handler.DOMGetCapabilitiesOperationHandler;
import com.esri.a4i.soe.view.handler.DOMGetStylesOperationHandler;
import com.esri.a4i.soe.view.handler.GetFeatureInfoOperationHandler;
import com.esri.a4i.soe.view.handler.GetLegendGraphicOperationHandler;
import com.esri.a4i.soe.view.handler.GetMapOperationHandler;
import com.esri.a4i.soe.view.handler.GetSchemaExtensionOperationHandler;
import com.esri.a4i.soe.view.handler.OperationHandler;
import com.esri.a4i.soe.view.handler.WMTSGetCapabilitiesOperationHandler;

import java.util.List;
import java.util.Locale;

/**
 * This class represents an internal request for the view SOE.
 * This class provides all information that are only available to the
 * SOE itself.
 */
public class InternalViewRequest extends AbstractInternalSOERequest {

    /**
     * This domain information contain information about the used datasets in the current service.
     */
    private InspireDomainInformation m_inspireDomainInformation;

    public InspireDomainInformation getInspireDomainInformation() {
        return m_inspireDomainInformation;
    }

    public void setInspireDomainInformation(InspireDomainInformation inspireDomainInformation) {
        m_inspireDomainInformation = inspireDomainInformation;
    }

    /**
     * Routing: a wmts path without SERVICE goes to WMTS capabilities; SERVICE=wmts requires
     * version 1.0.0; any other SERVICE requires a WMS version and, for GetCapabilities,
     * SERVICE=wms; without SERVICE only GetMap, GetFeatureInfo and GetLegendGraphic are accepted.
     */
    @Override
    protected void processGetRequest(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        String requestPathInfo = requestContext.getRequestPathInfo();
        // The path segments drive WMTS detection and are also passed to getAndBindRequestLanguage.
        List<String> path = MessageUtil.parseSeparatedItemsToList(requestPathInfo, '/', true);

        // True when a request language was bound; processRequest unbinds it in its finally block,
        // or the finally block below does if dispatch fails before processRequest is reached.
        final boolean localeBound = getAndBindRequestLanguage(soeContext, requestContext, path);
        // Set to true just before processRequest takes over unbinding, so the finally block below
        // unbinds only when validation, handler lookup or injection throws first.
        boolean handedOver = false;
        try {
            final String serviceParameter = requestContext.getRequestQueryParam("SERVICE");
            final boolean isWMTSRest = isWMTSRequest(path);
            final ViewServiceOperation operation = getOperation(requestContext, path);
            OperationHandler handler = null;

            // getOperation always yields GETCAPABILITIES for a wmts path, so this matches any wmts
            // path sent without SERVICE.
            if (isWMTSRest && ViewServiceOperation.GETCAPABILITIES.equals(operation) && serviceParameter == null) {
                handler = new WMTSGetCapabilitiesOperationHandler();
            }
            else if (serviceParameter != null) {
                if (serviceParameter.trim().equalsIgnoreCase("wmts")) {
                    checkWMTSVersion(requestContext.getRequestQueryParam("VERSION"));
                    checkService(serviceParameter, "wmts");
                    handler = new WMTSGetCapabilitiesOperationHandler();
                }
                else {
                    // Any SERVICE value other than wmts is treated as WMS; only GetCapabilities
                    // insists on wms, so SERVICE=WFS with REQUEST=GetMap still reaches the GetMap
                    // handler.
                    checkVersion(requestContext.getRequestQueryParam("VERSION"));
                    if (ViewServiceOperation.GETCAPABILITIES.equals(operation)) {
                        checkService(serviceParameter, "wms");
                    }

                    handler = findHandler(operation, path, soeContext);
                }
            }
            else if (ViewServiceOperation.GETLEGENDGRAPHIC.equals(operation) ||
                    ViewServiceOperation.GETFEATUREINFO.equals(operation) ||
                    ViewServiceOperation.GETMAP.equals(operation)){
                checkVersion(requestContext.getRequestQueryParam("VERSION"));
                handler = findHandler(operation, path, soeContext);
            }
            else {
                // service is null here, so checkService always throws MISSING_PARAMETER_VALUE;
                // GetCapabilities or a missing REQUEST without SERVICE ends here.
                checkService(serviceParameter, "wms");
            }

            // Every branch above either set a handler or threw, so handler is non-null when it is
            // injected.
            soeContext.inject(handler);
            soeContext.inject(this);
            handedOver = true;
            processRequest(requestContext, soeContext, localeBound, operation, handler);
        } finally {
            if (localeBound && !handedOver) {
                MessageResources.Current.unbind();
            }
        }
    }

    private ViewServiceOperation getOperation(SOERequestContext requestContext, List<String> path) {
        ViewServiceOperation operation;
        if (isWMTSRequest(path)) {
            operation = ViewServiceOperation.GETCAPABILITIES;
        }
        else {
            String requestParameter = requestContext.getRequestQueryParam("REQUEST");
            // isEmpty does not trim, so a REQUEST made only of spaces goes on to
            // ViewServiceOperation.getOperation.
            if (requestParameter == null || requestParameter.isEmpty()) {
                // without a REQUEST parameter the schema extension is returned
                operation = ViewServiceOperation.GETSCHEMAEXTENSION;
            }
            else {
                operation = ViewServiceOperation.getOperation(requestParameter);
            }
        }
        return operation;
    }

    private boolean isWMTSRequest(List<String> path) {
        // Only the first segment is compared, ignoring case; [WMTS, 1.0.0] is true, while [wms]
        // and an empty path are false.
        return path.size() > 0 && path.get(0).equalsIgnoreCase("wmts");
    }

    /**
     * localeBound tells this method whether it owns the unbinding; the caller no longer unbinds
     * once it has handed over.
     */
    private void processRequest(SOERequestContext requestContext, SOEProcessContext soeContext, boolean localeBound, ViewServiceOperation operation, OperationHandler handler) {
        try {
            // The guard avoids building the log arguments when debug output is off.
            if (soeContext.getLogger().isDebugEnabled()) {
                soeContext
                        .getLogger()
                        .debug("process [{0}] operation, using handler [{1}], locale is ["
                                + "{2}]",
                                operation, handler.getClass(), MessageResources.Current.getLocale());
            }

            handler.execute(operation, requestContext, soeContext);
        } catch (Exception e) {
            // SOEExceptions are rethrown unchanged to keep their OWS code; anything else becomes a
            // server error with the localized error.unknown message and the original exception as
            // cause.
            if (e instanceof SOEException) {
                throw (SOEException) e;
            }
            throw new SOEException("server", MessageResources.Current.getMessage("error.unknown", e), e);
        } finally {
            // Runs on success and failure alike, so a bound language is always released here.
            if (localeBound) {
                MessageResources.Current.unbind();
            }
        }
    }

    private OperationHandler findHandler(ViewServiceOperation operation, List<String> path, SOEProcessContext soeContext) {
        // A wmts path takes precedence over the operation value.
        if (isWMTSRequest(path)) {
            return new WMTSGetCapabilitiesOperationHandler();
        }

        switch (operation) {
            case GETCAPABILITIES:
                // The context flag chooses between the caching capabilities handler and one that
                // builds the document for each request.
                if (soeContext.isCacheGetCapabilities()) {
                    return new CachedDOMGetCapabilitiesOperationHandler();
                }
                else {
                    return new DOMGetCapabilitiesOperationHandler();
                }
            case GETMAP:
                return new GetMapOperationHandler();
            case GETFEATUREINFO:
                return new GetFeatureInfoOperationHandler();
            case GETLEGENDGRAPHIC:
                return new GetLegendGraphicOperationHandler();
            case GETSCHEMAEXTENSION:
                return new GetSchemaExtensionOperationHandler();
            case GETSTYLES:
                return new DOMGetStylesOperationHandler();
            default:
                // Unmapped operations fail with OPERATION_NOT_SUPPORTED, carrying the main text in
                // English and in the current locale, an English detail naming the operation, and
                // the operation name.
                OWSExceptionCode owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
                String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
                String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
                String detailMsg =
                        MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.operation", operation);
                throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, operation.toString());
        }
    }

    @Override
    protected void queryDomainInformation(SOERequestContext requestContext, SOEProcessContext soeContext) {
        executeDomainInformationQuery(requestContext, soeContext);
    }

    /**
     * For WMTS only one version is supported.
     *
     * @param version The WMTS version
     */
    protected void checkWMTSVersion(String version) {
        // An absent VERSION passes; otherwise the trimmed value must be exactly 1.0.0, so " 1.0.0
        // " passes while 1.0 or 1.1.1 raise VERSION_NEGOTIATION_FAILED.
        if (version != null && !version.trim().matches("(?:1\\.0\\.0)")) {
            OWSExceptionCode owsCode = OWSExceptionCode.VERSION_NEGOTIATION_FAILED;
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String detailMsg =
                    MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.version", version);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
        }
    }

    /**
     * The WMS counterpart: an absent VERSION passes, otherwise the trimmed value must be 1.1.1 or
     * 1.3.0; 1.3 fails because matches tests the whole string.
     */
    protected void checkVersion(String version) {
        if (version != null && !version.trim().matches("(?:1\\.1\\.1)|(?:1\\.3\\.0)")) {
            OWSExceptionCode owsCode = OWSExceptionCode.VERSION_NEGOTIATION_FAILED;
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String detailMsg =
                    MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.version", version);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
        }
    }

    protected void checkService(String service, String serviceType) {
        // Fails when SERVICE is absent or its trimmed value differs from serviceType ignoring
        // case; "WMS " passes for wms, WFS fails. Both cases report MISSING_PARAMETER_VALUE naming
        // SERVICE.
        if ((service!=null && !service.trim().equalsIgnoreCase(serviceType)) || service == null) {
            OWSExceptionCode owsCode = OWSExceptionCode.MISSING_PARAMETER_VALUE;
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String detailMsg =
                    MessageResources.Current.getMessage(Locale.ENGLISH, "error.missing.parameter", "SERVICE");
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
        }
    }

    /**
     * Rejects a path with more segments than allowedCount using NO_APPLICABLE_CODE; with
     * allowedCount 1, [wmts, 1.0.0] throws and [wmts] passes.
     */
    private void checkPathInfo(List<String> requestPathInfo, int allowedCount) {
        if (requestPathInfo.size() > allowedCount) {
            OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String detailMsg =
                    MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.subpath", requestPathInfo);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
        }
    }


}
