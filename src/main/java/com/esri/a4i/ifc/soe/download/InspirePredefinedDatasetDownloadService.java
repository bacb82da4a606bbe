/*
 * Registers a predefined-dataset download server object extension; apart from the log component
 * and factory class name it passes up, everything is inherited from AbstractNetworkService.
 */
package com.esri.a4i.ifc.soe.download;

import com.esri.a4i.ifc.soe.api.AbstractNetworkService;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.NetworkService;
import com.esri.arcgis.interop.extn.ArcGISExtension;
import com.esri.arcgis.interop.extn.ServerObjectExtProperties;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.system.IObjectActivate;
import com.esri.arcgis.system.IObjectConstruct;

/**
 * ifccfg is the only property declared for this extension and starts empty; supportsMSD lets it
 * attach to MSD-based services.
 */
@ArcGISExtension
@ServerObjectExtProperties(
        displayName = "INSPIRE Predefined Dataset Download",
        description = "sdi.suite IFC INSPIRE Predefined Dataset Download",
        supportsMSD = true,
        properties = {
                "ifccfg=",
        }
)
public class InspirePredefinedDatasetDownloadService extends AbstractNetworkService implements NetworkService, IServerObjectExtension, IObjectActivate, IObjectConstruct {
	
	// Changing this value makes instances serialized earlier incompatible.
	private static final long serialVersionUID = 3391046771757323082L;

	public InspirePredefinedDatasetDownloadService() {
        super(Logger.LOG_COMPONENT.INSPIREPREDEFINEDDATASETDOWNLOADSERVICE, "com.esri.a4i.ifc.soe.download.InternalPredefinedDatasetDownloadSOEServiceFactory", null);
    }
}
