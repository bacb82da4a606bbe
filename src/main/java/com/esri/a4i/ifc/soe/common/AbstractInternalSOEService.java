/*
 * Dispatches a request on its HTTP method to overridable per-method hooks. By default each hook
 * rejects the method with an OWS OPERATION_NOT_SUPPORTED exception. Before dispatch, process binds
 * the message resources for the calling thread and always unbinds them afterwards, so every hook
 * runs with MessageResources.Current set. It also picks up the shared XtraServer instance from the
 * context for the hooks, and release later flushes that instance's log buffer. Subclasses call
 * getAndBindRequestLanguage to pick a language from the LANGUAGE parameter or the first path
 * element, checked against the domain's supported languages.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.HttpMethod;
import com.esri.a4i.ifc.soe.api.InternalSOEService;
import com.esri.a4i.ifc.soe.api.LocaleUtil;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.xtraserver.IExecuteWFS;

import java.util.List;
import java.util.Locale;

public abstract class AbstractInternalSOEService implements InternalSOEService {

	/**
	 * Set from the context attribute on each process call and cleared in release; the instance
	 * itself stays owned by the context's Disposable, which shuts it down.
	 */
	private IExecuteWFS m_xtraServer;

	public void process(Request request, Response response, SOEProcessContext soeContext) throws SOEException {
		try {
			// The request locale is bound only when InspireConstants enables request locales;
			// otherwise null is bound. The unbind in the finally block ensures the binding never
			// outlives the request, even when a hook throws.
			MessageResources.Current.bind(soeContext.getMessageResources(),
					InspireConstants.INSTANCE.isUseRequestLocalesEnabled() ? request.getRequestLocale() : null);
			HttpMethod method = request.getRequestHttpMethod();

			if (soeContext.getLogger().isTraceEnabled()) {
				soeContext.getLogger().trace("process [{0}] request, current request locale is [{1}]", method,
						MessageResources.Current.getLocale());
				soeContext.getLogger().trace("request path info is <{0}>", request.getRequestPathInfo());
				soeContext.getLogger().trace("request headers are <{0}>", request.getRequestHeaders());
				soeContext.getLogger().trace("request params  are <{0}>", request.getRequestQueryParams());
			}

			// Read before dispatch so that the hooks see the instance registered by the factory's
			// initXtraServer.
			m_xtraServer = (IExecuteWFS) soeContext.getAttribute(AbstractInternalSOEServiceFactory.ATTRIBUTE_NAME_XTRASERVER);
			switch (method) {
			case GET:
				processGetRequest(request, response, soeContext);
				break;

			case POST:
				processPostRequest(request, response, soeContext);
				break;

			case PUT:
				processPutRequest(request, response, soeContext);
				break;

			case DELETE:
				processDeleteRequest(request, response, soeContext);
				break;

			case TRACE:
				processTraceRequest(request, response, soeContext);
				break;

			// Any other method value ends in the same unsupported-method exception that the
			// default hooks throw.
			default:
				throwMethodNotSupported(request.getRequestHttpMethod());
			}
		} finally {
			MessageResources.Current.unbind();
		}
	}

	protected void processTraceRequest(Request request, Response response, SOEProcessContext soeContext)
			throws SOEException {
		throwMethodNotSupported(request.getRequestHttpMethod());
	}

	protected void processDeleteRequest(Request request, Response response, SOEProcessContext soeContext)
			throws SOEException {
		throwMethodNotSupported(request.getRequestHttpMethod());
	}

	protected void processPutRequest(Request request, Response response, SOEProcessContext soeContext)
			throws SOEException {
		throwMethodNotSupported(request.getRequestHttpMethod());
	}

	protected void processPostRequest(Request request, Response response, SOEProcessContext soeContext)
			throws SOEException {
		throwMethodNotSupported(request.getRequestHttpMethod());
	}

	protected void processGetRequest(Request request, Response response, SOEProcessContext soeContext)
			throws SOEException {
		throwMethodNotSupported(request.getRequestHttpMethod());
	}

	protected String mapXtraServerExceptionCodeToOWSExceptionCode(String code) {
		return XtraServerExceptionCode.getOWSExceptionCodeAsString(code);
	}

	/**
	 * The exception carries the English and the localized text of the OWS code's message key, a
	 * detail message naming the method, and the method name as locator.
	 */
	private void throwMethodNotSupported(HttpMethod method) {
		OWSExceptionCode owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
		String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
		String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
		String code = MessageResources.Current.getMessage("error.http.method.notsupported", method);
		throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, code, method.toString());
	}

	@Override
	public void release() {
		// Only the log buffer is flushed here; shutdown and release are left to the Disposable
		// registered by the factory. A failing dump is logged as a warning, and the field is
		// cleared either way.
		if (null != m_xtraServer) {
			try {
				m_xtraServer.dumpLogBuffer();
			} catch (Exception e) {
				Logger.Current.get().warn("can't dump xtraserver logs! Msg:{0}", e);
			}
			m_xtraServer = null;
		}
	}

	/**
	 * Replaces the binding made in process with the chosen locale, and returns true whenever
	 * checkRequestLanguage yields a locale.
	 */
	protected boolean getAndBindRequestLanguage(SOEProcessContext soeContext, Request request, List<String> path) {
		Locale langLocale = checkRequestLanguage(soeContext, request, path);
		MessageResources.Current.bind(soeContext.getMessageResources(), langLocale);
		return null != langLocale;
	}

	/**
	 * get and check the language for the current request (may throw an exception if the language is not supported)
	 */
	private Locale checkRequestLanguage(SOEProcessContext soeContext, Request request, List<String> path) {
		// find the language in the request
		Locale langLocale = findLanguageInRequest(request, path);

		// if not language was found in request take current locale from message resources
		if (null == langLocale) {
			langLocale = MessageResources.Current.getLocale();
		}

		// check if the current language is valid
		InspireDomainInformation inspireDomainInformation = (InspireDomainInformation) soeContext.getAttribute(AbstractInternalSOEServiceFactory.ATTRIBUTE_NAME_DOMAIN_INFO);
		// The locale's upper-cased ISO3 code is compared with the domain's list. A language that
		// maps to a locale but is not in that list is therefore replaced by the default rather
		// than rejected.
		if (null != langLocale
				&& !inspireDomainInformation.getSupportedRequestLanguages()
						.contains(LocaleUtil.getISO3Code(langLocale).toUpperCase())) {
			langLocale = null;
		}
		
		// if no valid language could be detected use default one
		if (null == langLocale) {
			langLocale = LocaleUtil.getLocaleForISOCode(inspireDomainInformation.getDefaultRequestLanguage());
		}

		return langLocale;
	}

	/**
	 * The LANGUAGE query parameter takes precedence over the path, and an empty parameter counts
	 * as absent. A value LocaleUtil cannot map throws INVALID_PARAMETER_VALUE with locator
	 * LANGUAGE. Null is returned only when there is neither a parameter nor any path element.
	 */
	private Locale findLanguageInRequest(Request request, List<String> path) {
		// check request parameter
		String lang = request.getRequestQueryParam("LANGUAGE");
		if (null != lang && lang.length() > 0) {
			// try to map the language parameter to a valid locale
			Locale locale = LocaleUtil.getLocaleForISOCode(lang);
			if (null == locale) {
				OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
				String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
				String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
				String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH,
						"error.unsupported.languagecode", lang);
				throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, "LANGUAGE");
			}
			
			return locale;
		}

		// check path elements
		if (path.size() > 0) {
			// A non-empty path must start with a language code; a first element that does not map
			// to a locale throws the same exception as a bad parameter.
			String langPart = path.get(0);

			// try to map first path element to a valid locale
			Locale locale = LocaleUtil.getLocaleForISOCode(langPart);
			if (null == locale) {
				OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
				String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
				String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
				String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH,
						"error.unsupported.languagecode", langPart);
				throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, "LANGUAGE");
			}
			
			return locale;
		}
		return null;
	}
}
