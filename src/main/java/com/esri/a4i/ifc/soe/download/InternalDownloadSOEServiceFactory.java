/*
 * Creates a new forwarding service on each call and, on init, sets up the backend for the default
 * INSPIRE workspace under "InspireFeatureDownloadService", the name the service passes with every
 * forwarded request.
 */
package com.esri.a4i.ifc.soe.download;

import com.esri.a4i.ifc.soe.api.ConfigProperties;
import com.esri.a4i.ifc.soe.api.InternalSOEService;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.AbstractInternalSOEServiceFactory;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;

/**
 * Factory for {@link InternalDownloadSOEService} configures "Backend INSPIRE Feature Download Service".
 */
public class InternalDownloadSOEServiceFactory extends AbstractInternalSOEServiceFactory {

    public InternalSOEService createInternalSOEService(SOEProcessContext soeProcessContext) {
        return new InternalDownloadSOEService();
    }

    @Override
    protected void internalInit(SOEProcessContext ctx, ConfigProperties properties) {
        // The domain information must already be in the context under "inspireDomainInformation"
        // before init, or this call fails.
        initXtraServer(ctx, properties,
                ((InspireDomainInformation) ctx.getAttribute("inspireDomainInformation")).getDefaultInspireWorkspace(),
                "InspireFeatureDownloadService");
    }
}
