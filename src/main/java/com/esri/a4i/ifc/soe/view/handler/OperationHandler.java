package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.view.Operation;

/**
 * Interface for classes that process requests for supported operations and
 * write responses to them.
 */
public interface OperationHandler {
    
    /**
     * Write response for the specified operation to the specified response object.
     * @param operation the operation to process the request
     * @param request request object containing request data
     * @param response response object for writing response data
     * @throws Exception if an error occurs
     */
    void execute(Operation operation, Request request, Response response) throws Exception;
}
