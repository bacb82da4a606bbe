/*
 * Answers every GET with a localized deprecation message instead of dataset data, storing it as
 * UTF-8 bytes in the operation context before the response handler sends it.
 */
package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.RequestContext;
import com.esri.a4i.soe.api.SOEException;

import java.io.UnsupportedEncodingException;

public class PredefinedDatasetResourceHandler extends WFSRequestHandler {
		
public PredefinedDatasetResourceHandler() {
	
}

    public void handleGet(RequestContext context) throws SOEException {
        // Callers must pass a WFSOperationContext; any other RequestContext throws
        // ClassCastException here.
        WFSOperationContext wfsOpCtx = (WFSOperationContext) context;
		// The message takes no arguments, hence the empty array.
		String infoMsg = MessageResources.Current.getMessage("predefinedService.deprecation.message", new Object[0]);
		try {
			wfsOpCtx.setResponseByteArray(infoMsg.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// WFSResponseHandler decides itself whether to stream; both ways send the byte array set above.
		WFSResponseHandler wfsResponseHdlr = new WFSResponseHandler();
		wfsResponseHdlr.handleResponse(wfsOpCtx);
	}
	
}
