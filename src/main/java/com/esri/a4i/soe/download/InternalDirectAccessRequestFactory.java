/*
 * Creates InternalDirectAccessRequest objects and, during init, starts the XtraServer backend for
 * the InspireFeatureDownload service. The backend starts only when the domain information reports
 * an available workspace that is also XtraServer compatible.
 */
package com.esri.a4i.soe.download;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.AbstractInternalSOERequestFactory;
import com.esri.a4i.soe.common.InternalSOERequest;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.arcgis.geodatabase.IWorkspace;

public class InternalDirectAccessRequestFactory extends AbstractInternalSOERequestFactory {

    @Override
    public InternalSOERequest createInternalSOEService(
            SOEProcessContext soeProcessContext) {
        return new InternalDirectAccessRequest();
    }

    @Override
    protected void internalInit(SOEProcessContext ctx, ConfigProperties properties) {
        InspireDomainInformation domainInfos = (InspireDomainInformation) ctx.
                getAttribute("inspireDomainInformation");
        // Both checks read the same domain information object; if either fails, initXtraServer is
        // skipped and no backend is started.
        boolean startFeatureServerBackend = isSomeWorkspaceAvailable(domainInfos)
                && isXtraServerCompatibleWorkspaceAvailable(domainInfos);
        if (startFeatureServerBackend) {
            // The default INSPIRE workspace of that domain information becomes the backend's data
            // source.
            IWorkspace workspace = ((InspireDomainInformation) ctx.
                    getAttribute("inspireDomainInformation")).getDefaultInspireWorkspace();
            String serviceName = "InspireFeatureDownload";
            initXtraServer(ctx, properties, workspace, serviceName);
        }
    }

}
