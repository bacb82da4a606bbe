package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.Disposable;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;

/**
 * Represents a single request that passed through the SOE. An application specific implementation of this interface
 * is able do more more specific processes.
 */
public interface InternalSOERequest extends Disposable {

    /**
     * An application specific operation has been invoked through the soe and should be processed. This process function
     * is called on every state (interrogate and process) where it needs to be checked which operation is 
     * invoked in which request.
     *
     * @param requestContext the request context.
     * @param soeContext the SOE process context.
     * @throws SOEException if the operation failed to be processed.
     */
    public void process(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException;

    /**
     * An application specific interogation is performed.
     *
     * @param requestContext the request context.
     * @param soeContext the SOE process context.
     * @throws SOEException if the operation failed to be processed.
     */
    public void interrogate(SOERequestContext requestContext, SOEProcessContext soeContext) throws SOEException;
}
