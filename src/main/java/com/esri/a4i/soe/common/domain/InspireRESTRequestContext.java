/*
 * Carries a REST endpoint URL through the parent RESTRequestContext, together with an SOE process
 * context set after construction.
 */
package com.esri.a4i.soe.common.domain;

import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.rest.client.RESTRequestContext;

/**
 * REST request context with a SOE process context
 */
public class InspireRESTRequestContext extends RESTRequestContext {
	/**
	 * Null until setSoeCtx is called.
	 */
	private SOEProcessContext soeCtx;

	public InspireRESTRequestContext(String restUrl) {
		super(restUrl);
	}

	public SOEProcessContext getSoeCtx() {
		return soeCtx;
	}

	public void setSoeCtx(SOEProcessContext soeCtx) {
		this.soeCtx = soeCtx;
	}
}
