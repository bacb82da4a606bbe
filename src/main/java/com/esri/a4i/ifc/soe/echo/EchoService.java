/*
 * Echo server object extension that only passes its log component and echo factory class name to
 * AbstractNetworkService, which supplies the behaviour; it carries no ArcGIS registration
 * annotations.
 */
package com.esri.a4i.ifc.soe.echo;

import com.esri.a4i.ifc.soe.api.AbstractNetworkService;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.NetworkService;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.system.IObjectActivate;
import com.esri.arcgis.system.IObjectConstruct;

/**
 * Simple Echo SOE
 */
public class EchoService extends AbstractNetworkService implements NetworkService, IServerObjectExtension, IObjectActivate, IObjectConstruct {
	
	private static final long serialVersionUID = 8609260983951210218L;

	public EchoService() {
        // The factory is named as a string, so the compiler does not check that it exists.
        super(Logger.LOG_COMPONENT.ECHOSERVICE, "com.esri.a4i.ifc.soe.echo.InternalEchoSOEServiceFactory", null);
    }
}
