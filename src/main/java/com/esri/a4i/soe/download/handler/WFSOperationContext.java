/*
 * Extends the operation context that handlers receive with two boolean switches, read and written
 * only through plain getters and setters. No other state or behaviour is added, so callers can use
 * it wherever the base context is expected.
 */
package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.OperationContext;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;

/**
 * Operation context that adds two WFS flags. Both are off until set explicitly.
 */
public class WFSOperationContext extends OperationContext {
	private boolean isStoredQueryManagementExternalRequestsEnabled = false;
	private boolean isDirectAccessEnabled = false;

	/**
	 * Only forwards both contexts to the superclass and sets neither flag itself.
	 */
	public WFSOperationContext(SOERequestContext requestContext, SOEProcessContext soeContext) {
		super(requestContext, soeContext);
	}
	
	// FIXME: Rename to more convenient Naming Convention
	public boolean isStoredQueryManagementExternalRequestsEnabled() {
		return isStoredQueryManagementExternalRequestsEnabled;
	}

	public void setStoredQueryManagementExternalRequestsEnabled(boolean isStoredQueryManagementExternalRequestsEnabled) {
		this.isStoredQueryManagementExternalRequestsEnabled = isStoredQueryManagementExternalRequestsEnabled;
	}
	
	public boolean isDirectAccessEnabled() {
		return isDirectAccessEnabled;
	}

	public void setDirectAccessEnabled(boolean isDirectAccessEnabled) {
		this.isDirectAccessEnabled = isDirectAccessEnabled;
	}
}
