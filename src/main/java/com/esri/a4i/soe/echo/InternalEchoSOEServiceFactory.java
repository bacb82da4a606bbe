/*
 * Factory that hands AbstractInternalSOERequestFactory an InternalEchoSOEService on every
 * createInternalSOEService call, ignoring the process context. It loads no domain information, and
 * its initialization only writes a trace message.
 */
package com.esri.a4i.soe.echo;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.AbstractInternalSOERequestFactory;
import com.esri.a4i.soe.common.InternalSOERequest;

/**
 * Creates an echo service for testing purposes only.
 */
public class InternalEchoSOEServiceFactory extends AbstractInternalSOERequestFactory { // SUPPRESS
                                                                                      // CHECKSTYLE

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InternalSOERequest createInternalSOEService(SOEProcessContext soeProcessContext) {
		// A new instance is returned on every call, so no request object is shared between calls.
		return new InternalEchoSOEService();
	}

   @Override
   protected void initDomainInformation(SOEProcessContext ctx, ConfigProperties properties) {
      //do nothing here
   }

   @Override
   protected void internalInit(SOEProcessContext ctx, ConfigProperties properties) {
      ctx.getLogger().trace("initialize InternalEchoSOEServiceFactory");

   }


}
