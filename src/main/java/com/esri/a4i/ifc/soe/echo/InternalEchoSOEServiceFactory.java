/*
 * Supplies the echo service: each call to createInternalSOEService returns a new
 * InternalEchoSOEService. Initialization only writes a trace message, and no domain information is
 * loaded.
 */
package com.esri.a4i.ifc.soe.echo;

import com.esri.a4i.ifc.soe.api.ConfigProperties;
import com.esri.a4i.ifc.soe.api.InternalSOEService;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.AbstractInternalSOEServiceFactory;

public class InternalEchoSOEServiceFactory extends AbstractInternalSOEServiceFactory {

    @Override
    public InternalSOEService createInternalSOEService(SOEProcessContext soeProcessContext) {
        // Nothing is cached, so services made by this factory share no state.
        return new InternalEchoSOEService();
    }

    @Override
    protected void internalInit(final SOEProcessContext ctx, final ConfigProperties properties) {
        ctx.getLogger().trace("initialize InternalEchoSOEServiceFactory");
    }

    @Override
    protected void initDomainInformation(SOEProcessContext ctx, ConfigProperties properties) {
        // nothing to do in this service factory
    }

}
