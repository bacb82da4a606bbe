/*
 * Single callback that produces the response from an OperationContext.
 */
package com.esri.a4i.soe.api;

public abstract interface IResponseHandler {
	public abstract void handleResponse(OperationContext operationContext);
}
