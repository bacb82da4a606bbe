/*
 * Turns the XtraServer capabilities text held in the operation context into the WFS capabilities
 * document through WFSDOMOperationHandler. It then passes that document on as an XML byte response
 * through the inherited handleResponse.
 */
package com.esri.a4i.soe.download.handler.realtime;

import com.esri.a4i.soe.api.OperationContext;
import com.esri.a4i.soe.download.handler.WFSDOMOperationHandler;
import com.esri.a4i.soe.download.handler.WFSResponseHandler;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

/**
 * GetCapabilities
 * 
 */
public class GetCapabilitiesResponseHandler extends WFSResponseHandler {

	private WFSDOMOperationHandler wfsDOMOperationHdlr = null;

	@Override
	public void handleResponse(OperationContext operationCtx) {
		String xtraServerResponse = operationCtx.getResponseString();
		wfsDOMOperationHdlr = new WFSDOMOperationHandler();
		byte[] wfsResponse = null;
		try {
			wfsResponse = wfsDOMOperationHdlr.buildGetCapabilitiesResponse(operationCtx, xtraServerResponse); 
		} catch (XPathExpressionException xe) {
			operationCtx.getSoeContext().getLogger().error("Error occurred while handling GetCapability response in soe.", xe.getMessage());
			throwGenericOWSException(xe);
		} catch (IOException e) {
			operationCtx.getSoeContext().getLogger().error("Error occurred while handling GetCapability response in soe.", e.getMessage());
			throwGenericOWSException(e);
		}
		// The content type and bytes go onto the context before the inherited handleResponse runs,
		// because that call receives only the context.
		operationCtx.setResponseContentType("application/xml");
		operationCtx.setResponseByteArray(wfsResponse);
		super.handleResponse(operationCtx);
	}

}
