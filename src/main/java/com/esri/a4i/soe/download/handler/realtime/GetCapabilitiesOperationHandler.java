package com.esri.a4i.soe.download.handler.realtime;

import com.esri.a4i.soe.api.OperationContext;

/**
 * GetCapabilities operation handler
 * 
 */
public class GetCapabilitiesOperationHandler extends RealTimeOperationHandler {

	/**
	 * The response handler must already be on the context. It decides whether the document goes
	 * into the response or into the cache.
	 */
	@Override
	public void execute(OperationContext operationCtx) {
		// query XtraServer to get the capabilities doc
		queryXtraServer(operationCtx);

		// provide OperationCtx to its response handler
		operationCtx.getResponseHandler().handleResponse(operationCtx);
	}

}
