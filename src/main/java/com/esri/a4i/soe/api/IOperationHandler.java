/*
 * Single callback that runs one operation against its OperationContext.
 */
package com.esri.a4i.soe.api;

public abstract interface IOperationHandler {

	public abstract void execute(OperationContext operationContext);
}
