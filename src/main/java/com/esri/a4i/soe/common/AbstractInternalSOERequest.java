/*
 * Dispatches an internal SOE request by its HTTP method to protected handlers, each of which by
 * default rejects the method with an OPERATION_NOT_SUPPORTED SOEException, so a subclass overrides
 * only the methods it serves. Both process and interrogate first call getUsedHttpMethod, which
 * binds the context's message resources with no locale, and unbind them in a finally block, so
 * every message built during the call comes from those resources. interrogate admits only GET and
 * routes it to queryDomainInformation; an override of that can call executeDomainInformationQuery,
 * which resolves a request language, rebinds the resources with it, picks a handler by
 * QueryOperation and runs it. process also keeps the "xtraServer" attribute so that release can
 * flush its log buffer afterwards.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.HttpMethod;
import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.QueryOperation;
import com.esri.a4i.soe.xtraserver.IExecuteWFS;

import java.util.List;
import java.util.Locale;

public abstract class AbstractInternalSOERequest implements InternalSOERequest {

    /**
     * Set on every process call from the context's "xtraServer" attribute, never by interrogate;
     * release dumps its log buffer and clears it, so a second release does nothing.
     */
    private IExecuteWFS m_xtraServer;

    @Override
    public void process(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        try {
            HttpMethod method = getUsedHttpMethod(requestContext, soeContext);
            // A null attribute is accepted here and simply skipped by release; any other type
            // fails this cast.
            m_xtraServer = (IExecuteWFS)soeContext.getAttribute("xtraServer");            

            switch (method) {
                case GET:
                    processGetRequest(requestContext, soeContext);
                    break;
                case POST:
                    processPostRequest(requestContext, soeContext);
                    break;
                case PUT:
                    processPutRequest(requestContext, soeContext);
                    break;
                case DELETE:
                    processDeleteRequest(requestContext, soeContext);
                    break;
                case TRACE:
                    processTraceRequest(requestContext, soeContext);
                    break;
                // Reached by any HttpMethod value other than the five listed above.
                default:
                    throwMethodNotSupported(requestContext.getRequestHttpMethod());
                    break;
            }
        } finally {
            // Runs even when a handler throws, so the binding made in getUsedHttpMethod does not
            // outlive this call.
            MessageResources.Current.unbind();
        }
    }

    @Override
    public void interrogate(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        try {
            HttpMethod method = getUsedHttpMethod(requestContext, soeContext);
            // The enum name is compared without regard to case, so only GET passes; every other
            // method is rejected.
            if (method.name().equalsIgnoreCase("get")) {
                queryDomainInformation(requestContext, soeContext);
            } else {
                throwMethodNotSupported(requestContext.getRequestHttpMethod());
            }
        } finally {
            MessageResources.Current.unbind();
        }
    }

    /**
     * Binds the message resources with a null locale as a side effect, so the caller must unbind
     * them afterwards, as process and interrogate both do. The trace lines are built only when
     * trace logging is enabled.
     */
    private HttpMethod getUsedHttpMethod(SOERequestContext requestContext, SOEProcessContext soeContext) {
        MessageResources.Current.bind(soeContext.getMessageResources(), null);
        HttpMethod method = requestContext.getRequestHttpMethod();
        if (soeContext.getLogger().isTraceEnabled()) {
            soeContext.getLogger().trace("process [{0}] request, current request locale is [{1}]", method, MessageResources.Current.getLocale());
            soeContext.getLogger().trace("request path info is '{0}'", requestContext.getRequestPathInfo());
            soeContext.getLogger().trace("request params  are '{0}'", requestContext.getRequestQueryParams());
        }
        return method;
    }

    /**
     * Default rejects interrogation; a subclass that serves domain information overrides this and
     * can delegate to executeDomainInformationQuery.
     */
    protected void queryDomainInformation(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        throwMethodNotSupported(requestContext.getRequestHttpMethod());
    }

    protected void executeDomainInformationQuery(SOERequestContext requestContext, SOEProcessContext soeContext) {
        List<String> path = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestPathInfo(), '/', true);
        // Binds the resources again with the resolved language; the finally block unbinds only
        // when that locale was non-null, and otherwise leaves the outer binding to the caller's
        // unbind.
        boolean localeBound = getAndBindRequestLanguage(soeContext, requestContext, path);
        try {
            QueryOperation operation = QueryOperation.getOperation(requestContext.getResource());
            // The SOEException thrown for an unsupported operation passes the catch below unwrapped.
            DomainInformationOperationHandler handler = findInterrogationForOperation(operation, soeContext);
            // The lookup in this class never returns null, since it throws instead; the check
            // covers overrides that may return null.
            if (handler != null) {
                if (soeContext.getLogger().isDebugEnabled()) {
                    soeContext.getLogger().debug("process [{0}] operation, using handler [{1}], locale is [{2}]",
                            operation, handler.getClass(), MessageResources.Current.getLocale());
                }
                handler.execute(operation, requestContext);
            }
        } catch (Exception e) {
            // SOEExceptions, including the unsupported-operation one from the lookup, pass through
            // unchanged; anything else is wrapped as a "server" error with the error.unknown
            // message.
            if (e instanceof SOEException) {
                throw (SOEException) e;
            }
            throw new SOEException("server", MessageResources.Current.getMessage("error.unknown", e), e);
        } finally {
            if (localeBound) {
                MessageResources.Current.unbind();
            }
        }
    }

    /**
     * SUBRESOURCE, DOMAININFO, WMTS and WMTS100 share IntermediateResourceHandler, LAYERS gets
     * LayersQueryOperationHandler, and any other operation throws. Each call builds a new handler
     * from soeContext.
     */
    protected DomainInformationOperationHandler findInterrogationForOperation(QueryOperation operation, SOEProcessContext soeContext) {
        switch (operation) {
            case SUBRESOURCE:
            case DOMAININFO:
            case WMTS:
            case WMTS100:
                return new IntermediateResourceHandler(soeContext);
            case LAYERS:
                return new LayersQueryOperationHandler(soeContext);
            default:
                // The exception carries the English text, the text in the bound locale, an English
                // detail naming the operation, and the operation name as the locator.
                OWSExceptionCode owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
                String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
                String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
                String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.operation", operation);
                throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, operation.toString());
        }
    }

    /**
     * Each processXxxRequest default here rejects its method; a subclass overrides the ones it
     * supports.
     */
    protected void processTraceRequest(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        throwMethodNotSupported(requestContext.getRequestHttpMethod());
    }

    protected void processDeleteRequest(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        throwMethodNotSupported(requestContext.getRequestHttpMethod());
    }

    protected void processPutRequest(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        throwMethodNotSupported(requestContext.getRequestHttpMethod());
    }

    protected void processPostRequest(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        throwMethodNotSupported(requestContext.getRequestHttpMethod());
    }

    protected void processGetRequest(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        throwMethodNotSupported(requestContext.getRequestHttpMethod());
    }

    private void throwMethodNotSupported(HttpMethod method) {
        OWSExceptionCode owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        // Unlike the unsupported-operation detail, this detail text uses the bound locale rather
        // than English.
        String message = MessageResources.Current.getMessage("error.http.method.notsupported", method);
        throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, message, method.toString());
    }

    @Override
    public void release() {
        // A dump failure is logged as a warning and not rethrown, and the field is cleared either
        // way.
        if (m_xtraServer != null) {
            try {
                this.m_xtraServer.dumpLogBuffer();
            } catch (Exception e) {
                Logger.Current.get().warn("can't dump xtraserver logs! Msg:{0}", e);
            }
            this.m_xtraServer = null;
        }
    }

    /**
     * Binds whatever checkRequestLanguage resolved, even null, and reports whether a non-null
     * locale was bound so the caller knows to unbind it.
     */
    protected boolean getAndBindRequestLanguage(SOEProcessContext soeContext, SOERequestContext requestContext, List<String> path) {
        Locale langLocale = checkRequestLanguage(soeContext, requestContext, path);
        MessageResources.Current.bind(soeContext.getMessageResources(), langLocale);
        return langLocale != null;
    }

    /**
     * Tries the language from the request first, then the currently bound locale; a candidate
     * whose uppercased ISO3 code is not in the supported list is dropped, and the configured
     * default language is used instead.
     */
    private Locale checkRequestLanguage(SOEProcessContext soeContext, SOERequestContext requestContext, List<String> path) {
        Locale langLocale = findLanguageInRequest(requestContext, path);
        if (langLocale == null) {
            langLocale = MessageResources.Current.getLocale();
        }
        // This attribute must be present: it is dereferenced whenever a candidate locale exists
        // and again for the default.
        InspireDomainInformation inspireDomainInformation = (InspireDomainInformation) soeContext.getAttribute("inspireDomainInformation");
        if (langLocale != null) {
            // here we do the check regarding 'supported-languages' and 'default-language'
            if (!inspireDomainInformation.getSupportedRequestLanguages().contains(LocaleUtil.getISO3Code(langLocale).toUpperCase())) {
                langLocale = null;
            }
        }
        if (langLocale == null) {
            // no supported language found in the request or the current locale
            // --> use default request language in this case
            langLocale = LocaleUtil.getLocaleForISOCode(inspireDomainInformation.getDefaultRequestLanguage());
        }
        return langLocale;
    }

    private Locale findLanguageInRequest(SOERequestContext requestContext, List<String> path) {
        String lang = requestContext.getRequestQueryParam("LANGUAGE");
        // A missing or empty LANGUAGE parameter falls back to the path, so the query parameter
        // wins when both are given.
        if (lang == null || lang.length() <= 0) {
            // is there a second "path item" in request?
            // like http://host/domain/sub/ro
            if (path.size() > 0) {
                String langPart = null;
                // Path ["wmts","ro"] yields "ro", ["ro"] yields "ro", and ["wmts"] alone yields no
                // language.
                if (path.get(0).equalsIgnoreCase("wmts")) {
                    if (path.size() <= 1) {  // like http://host/domain/spatialobject/serviceid/wmts
                        return null;
                    }
                    langPart = path.get(1);  // like http://host/domain/spatialobject/serviceid/wmts/ro
                } else {
                    langPart = path.get(0); // like http://host/domain/spatialobject/serviceid/ro
                }
                Locale locale = LocaleUtil.getLocaleForISOCode(langPart);
                // An unknown code in the path is not an error; it just means no language was found
                // in the request.
                if (locale == null) {
                    return null;
                }
                return locale;
            }
            return null;
        }
        // Unlike a path item, an unrecognised LANGUAGE value fails the request with
        // INVALID_PARAMETER_VALUE and "LANGUAGE" as the locator.
        Locale locale = LocaleUtil.getLocaleForISOCode(lang);
        if (locale == null) {
            OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.languagecode", lang);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, "LANGUAGE");
        }
        return locale;
    }
}
