/*
 * Registers a feature-download server object extension whose behaviour all comes from
 * AbstractNetworkService, set up only through the superclass constructor arguments.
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
 * Publishes the extension to ArcGIS Server with the shown labels, allows MSD-backed services, and
 * exposes one property, ifccfg, which defaults to empty.
 */
@ArcGISExtension
@ServerObjectExtProperties(
        displayName = "INSPIRE Feature Download",
        description = "sdi.suite IFC INSPIRE Feature Download",
        supportsMSD = true,
        properties = {
                "ifccfg=",
        }
)
public class InspireFeatureDownloadService extends AbstractNetworkService implements NetworkService, IServerObjectExtension, IObjectActivate, IObjectConstruct {
	private static final long serialVersionUID = -5319157279193319271L;

	public InspireFeatureDownloadService() {
        // The factory is named by a string, so the compiler does not notice if that class is
        // renamed or moved.
        super(Logger.LOG_COMPONENT.INSPIREFEATUREDOWNLOADSERVICE, "com.esri.a4i.ifc.soe.download.InternalDownloadSOEServiceFactory", null);
    }
}
