/*
 * Extends the request context with per-operation state filled in through setters: the operation
 * name, the handler that runs it, the handler that writes the response, the protocol version and
 * the request language. All are plain get/set pairs with no checks.
 */
package com.esri.a4i.soe.api;

import com.esri.a4i.soe.common.SOERequestContext;

public class OperationContext extends RequestContext {
	/**
	 * Both handlers stay null until set, so calling one that was never set throws
	 * NullPointerException.
	 */
	private IOperationHandler operationHandler = null;
	private IResponseHandler responseHandler = null;
	private String operationName;
	
	/**
	 * Returned by getRequestVersion whenever setRequestVersion was never called.
	 */
	private String requestVersion = "2.0.0"; 	// default version of the service supported. 
												// one version for the Inspire ServiceExtension. 
	
    private String requestLanguage = "";      	// language code of request language (or empty, if no language was applied)
    
	public OperationContext(SOERequestContext requestContext, SOEProcessContext soeContext) {
        super(requestContext, soeContext);
    }


    public String getRequestLanguage() {
		return requestLanguage;
	}

	public void setRequestLanguage(String requestLanguage) {
		this.requestLanguage = requestLanguage;
	}

	public String getOperationName() {
        return operationName;
    }
    
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public IOperationHandler getOperationHandler() {
		return operationHandler;
	}

	public void setOperationHandler(IOperationHandler operationHandler) {
		this.operationHandler = operationHandler;
	}

	public IResponseHandler getResponseHandler() {
		return responseHandler;
	}

	public void setResponseHandler(IResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}


	public String getRequestVersion() {
		return requestVersion;
	}


	public void setRequestVersion(String requestVersion) {
		this.requestVersion = requestVersion;
	}

}
