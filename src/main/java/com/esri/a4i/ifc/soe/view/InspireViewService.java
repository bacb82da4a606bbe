/*
 * View server object extension registered with ArcGIS Server; its constructor only hands the view
 * log component and view factory class name to AbstractNetworkService, which supplies the
 * behaviour.
 */
package com.esri.a4i.ifc.soe.view;

import com.esri.a4i.ifc.soe.api.AbstractNetworkService;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.NetworkService;
import com.esri.arcgis.interop.extn.ArcGISExtension;
import com.esri.arcgis.interop.extn.ServerObjectExtProperties;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.system.IObjectActivate;
import com.esri.arcgis.system.IObjectConstruct;

/**
 * Declares ifccfg, empty by default, as the extension's only configurable property.
 */
@ArcGISExtension
@ServerObjectExtProperties(
        displayName = "INSPIRE View",
        description = "sdi.suite IFC INSPIRE View",
        supportsMSD = true,
        properties = {
                "ifccfg=",
        }
)
public class InspireViewService extends AbstractNetworkService implements NetworkService, IServerObjectExtension, IObjectActivate, IObjectConstruct {
	
	private static final long serialVersionUID = -2950137444914328339L;

	// Declares throws Exception, so code that constructs it directly must handle or propagate a
	// checked exception.
	public InspireViewService() throws Exception {
        super(Logger.LOG_COMPONENT.INSPIREVIEWSERVICE, "com.esri.a4i.ifc.soe.view.InternalViewSOEServiceFactory", null);
    }
}
