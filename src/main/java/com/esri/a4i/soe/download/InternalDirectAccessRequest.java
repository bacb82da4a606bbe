/*
 * Handles internal download requests by delegating to WFS handlers. POST bodies go to
 * WFSRequestHandler.handleXML, and GET requests go to the handler that WFSRequestHandlerFactory
 * picks from the requested resource name. Both paths wrap the request and process contexts in a
 * WFSOperationContext. A GET first resolves the INSPIRE workspace into the inherited field, which
 * throws an SOEException when none exists and as-is mode is off.
 */
package com.esri.a4i.soe.download;

import com.esri.a4i.soe.api.IRequestHandler;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.download.handler.WFSOperationContext;
import com.esri.a4i.soe.download.handler.WFSRequestHandler;
import com.esri.a4i.soe.download.handler.WFSRequestHandlerFactory;

public class InternalDirectAccessRequest extends InternalDownloadRequest {

    @Override
    protected void processPostRequest(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        WFSOperationContext wfsOpCtx = new WFSOperationContext(requestContext, soeContext);
        WFSRequestHandler wfsOpHdlr = new WFSRequestHandler();
        wfsOpHdlr.handleXML(wfsOpCtx);
    }

    @Override
    protected void processGetRequest(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException {
        // Runs first, so a missing workspace fails the request before any WFS handler is created.
        workspace = getInspireWorkspace(soeContext);
        handleRequestedResource(requestContext, soeContext);
    }

    private void handleRequestedResource(SOERequestContext requestContext, SOEProcessContext soeContext) {
        MessageUtil.parseSeparatedItemsToList(requestContext.getRequestPathInfo(), '/', true);
        String onlineResource = (String) soeContext.getAttribute("onlineResource");
        WFSOperationContext wfsOpCtx = new WFSOperationContext(requestContext, soeContext);

        // Delegate to the WFS operation handler for the requested resource
        String requestedResource = requestContext.getResource();
        WFSRequestHandlerFactory wfsOperationHandlerFactory = new WFSRequestHandlerFactory(requestedResource);
        IRequestHandler wfsOperationHandler = wfsOperationHandlerFactory.getWFSOperationHandler();
        wfsOperationHandler.handleGet(wfsOpCtx);
    }

    @Override
    protected void queryDomainInformation(SOERequestContext requestContext, SOEProcessContext soeContext) {
        executeDomainInformationQuery(requestContext, soeContext);
    }

}
