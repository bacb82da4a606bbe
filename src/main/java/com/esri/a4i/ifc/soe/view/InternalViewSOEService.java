/*
 * Answers GET requests for the view service, which offers WMS-style operations. processGetRequest
 * splits the request path, binds the request language, checks that there is at most one path
 * element and a supported VERSION, maps the REQUEST parameter to an operation and runs a new
 * handler for it. The handler and this service are passed to the context's inject before
 * execution. A handler exception that is not an SOEException is wrapped in one. Any language bound
 * for the request is released whatever the outcome.
 */
package com.esri.a4i.ifc.soe.view;

import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.AbstractInternalSOEService;
import com.esri.a4i.ifc.soe.common.OWSExceptionCode;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.view.handler.DOMGetCapabilitiesOperationHandler;
import com.esri.a4i.ifc.soe.view.handler.GetFeatureInfoOperationHandler;
import com.esri.a4i.ifc.soe.view.handler.GetLegendGraphicOperationHandler;
import com.esri.a4i.ifc.soe.view.handler.GetMapOperationHandler;
import com.esri.a4i.ifc.soe.view.handler.GetSchemaExtensionOperationHandler;
import com.esri.a4i.ifc.soe.view.handler.GetStylesOperationHandler;
import com.esri.a4i.ifc.soe.view.handler.OperationHandler;

import java.util.List;
import java.util.Locale;

public class InternalViewSOEService extends AbstractInternalSOEService
{
	/**
	 * Nothing in this class reads this value; it is only exposed through the getter and setter.
	 */
	private InspireDomainInformation m_inspireDomainInformation;

	/**
	 * @return the inspireDomainInformation
	 */
	public InspireDomainInformation getInspireDomainInformation()
	{
		return m_inspireDomainInformation;
	}

	/**
	 * @param inspireDomainInformation the inspireDomainInformation to set
	 */
	public void setInspireDomainInformation(final InspireDomainInformation inspireDomainInformation)
	{
		m_inspireDomainInformation = inspireDomainInformation;
	}

	@Override
	protected void processGetRequest(final Request request, final Response response, final SOEProcessContext soeContext) throws SOEException
	{
		List<String> path = MessageUtil.parseSeparatedItemsToList(request.getRequestPathInfo(), '/', true);
		// The flag records whether this call bound a language, so the finally block unbinds only
		// its own binding.
		boolean localeBound = getAndBindRequestLanguage(soeContext, request, path);
		try {
		// at most one path element is allowed
		checkPathInfo(path, 1);
		// A missing VERSION passes; only a value that is present and is neither 1.1.1 nor 1.3.0 is
		// rejected.
		checkVersion(request.getRequestQueryParam("VERSION"));
		Operation operation = Operation.getOperation(request.getRequestQueryParam("REQUEST"));
		OperationHandler handler = findHandlerForOperation(operation);
		// Injection comes before execute, so whatever the context supplies is already in place
		// when the handler runs.
		soeContext.inject(handler);
		soeContext.inject(this);
		try {
			if(soeContext.getLogger().isDebugEnabled())
				soeContext.getLogger().debug("process [{0}] operation, using handler [{1}], locale is [{2}]", operation, handler.getClass(), MessageResources.Current.getLocale());
			handler.execute(operation, request, response);
		} catch(Exception e){
			// SOEExceptions are rethrown unchanged to keep their OWS code; any other exception
			// becomes a generic server error that keeps the original as its cause.
			if(e instanceof SOEException)
				throw (SOEException)e;
			else
				throw new SOEException("server", MessageResources.Current.getMessage("error.unkown", e), e);
		}
		} finally {
			if(localeBound)
				MessageResources.Current.unbind();
		}
	}

	/**
	 * Each supported operation gets a new handler per request; any other operation value ends in
	 * an OperationNotSupported error.
	 */
	private OperationHandler findHandlerForOperation(Operation operation) {
		switch (operation) {
		case GETCAPABILITIES:
			return new DOMGetCapabilitiesOperationHandler();
		case GETMAP:
			return new GetMapOperationHandler();
		case GETFEATUREINFO:
			return new GetFeatureInfoOperationHandler();
		case GETLEGENDGRAPHIC:
			return new GetLegendGraphicOperationHandler();
		case GETSCHEMAEXTENSION:
			return new GetSchemaExtensionOperationHandler();
		case GETSTYLES:
			return new GetStylesOperationHandler();
		default:
			OWSExceptionCode owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
			// The exception carries both an English and a localized message, plus an English
			// detail text that names the requested operation.
			String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
			String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
			String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.operation", operation);
			throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, operation.toString());
		}
	}

	protected void checkVersion(final String version) {
		if (version != null && ! version.trim().matches("(?:1\\.1\\.1)|(?:1\\.3\\.0)")) {
			OWSExceptionCode owsCode = OWSExceptionCode.VERSION_NEGOTIATION_FAILED;
			String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
			String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
			String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.version", version);
			throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
		}
	}

	private void checkPathInfo(final List<String> requestPathInfo, final int allowedCount) {
		// With allowedCount 1, a path that yields no items or one item passes, and a path that
		// yields two items is rejected with NoApplicableCode.
		if(requestPathInfo.size()>allowedCount) {
			OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
			String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
			String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
			String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.subpath", requestPathInfo);
			throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
		}
	}

}
