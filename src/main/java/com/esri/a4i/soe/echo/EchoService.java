/*
 * Server object extension used for testing. It passes the echo logging component and an
 * InternalEchoSOEServiceFactory to AbstractInspireService, which does the request handling. Its
 * own code only builds the REST schema, which describes one resource with a single operation.
 */
package com.esri.a4i.soe.echo;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.common.AbstractInspireService;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.extn.ArcGISExtension;
import com.esri.arcgis.interop.extn.ServerObjectExtProperties;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONException;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.IObjectActivate;
import com.esri.arcgis.system.IObjectConstruct;
import com.esri.arcgis.system.IRESTRequestHandler;
import com.esri.arcgis.system.ServerUtilities;

import java.io.IOException;

/**
 * Testing a GET/POST operation for SOE.
 * 
 */
@ArcGISExtension
@ServerObjectExtProperties(displayName = "EchoService", description = "esri ArcGIS for INSPIRE - EchoService for testing purposes", properties = {
        "LoggingMethod=log4j", "LoggingLevel=TRACE"})
public class EchoService extends AbstractInspireService implements IServerObjectExtension, IObjectActivate,
        IObjectConstruct, IRESTRequestHandler {

    private static final long serialVersionUID = 8609260983951210218L;

    public EchoService() {
	super(Logger.LOG_COMPONENT.ECHO, new InternalEchoSOEServiceFactory(), null);
    }

    @Override
    public String getSchema() throws IOException, AutomationException {

	try {
	    // Schema for the service
	    JSONObject simpleRESTSOE = ServerUtilities.createResource("Echo SOE", "Simple Echo SOE", false, false);

	    JSONArray opArray = new JSONArray();
	    // Declares an operation named "service" with the parameter "request" and the output format
	    // "image"; the last argument false means it is not restricted to POST.
	    JSONObject serverTimeOp = ServerUtilities.createOperation("service", "request", "image", false);
	    opArray.put(serverTimeOp);

	    simpleRESTSOE.put("operations", opArray);

	    return simpleRESTSOE.toString();
	} catch (JSONException e) {
	    return ServerUtilities.sendError(500, "Exception occurred: " + e.getMessage(), null);
	}
    }

}
