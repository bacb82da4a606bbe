/*
 * Runs a WFS operation by passing its whole context to a new XtraServerClient, which performs the
 * query; execute only delegates to the overridable queryXtraServer.
 */
package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.IOperationHandler;
import com.esri.a4i.soe.api.OperationContext;
import com.esri.a4i.soe.common.xtraserver.client.XtraServerClient;

public class WFSOperationHandler implements IOperationHandler {
	@Override
	public void execute(OperationContext operationCtx) {
		queryXtraServer(operationCtx);
	}

	protected void queryXtraServer(OperationContext operationCtx) {
		XtraServerClient xsClient = new XtraServerClient();
		xsClient.queryXtraServer(operationCtx);
	}
}
