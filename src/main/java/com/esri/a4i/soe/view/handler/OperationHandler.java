package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.view.ViewServiceOperation;

/**
 * Operation Handler for INSPIRE View Service operations.
 */
public interface OperationHandler {

    /**
     * Execute the operation specified in the request
     * 
     * @param operation The ArcGIS operation.
     * @param requestContext The SOE request context.
     * @param soeProcessContext The SOE process context
     * @throws Exception The execute method, and any dependent methods, can
     * throw an {@link java.lang.Exception}
     */
    public void execute(final ViewServiceOperation operation, final SOERequestContext requestContext, final SOEProcessContext soeProcessContext) throws Exception;

    public SOEProcessContext getSOEProcessContext();

    public void setSOEProcessContext(final SOEProcessContext soeProcessContext);

}
