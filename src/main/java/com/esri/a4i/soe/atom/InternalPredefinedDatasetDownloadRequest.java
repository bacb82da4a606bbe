package com.esri.a4i.soe.atom;

import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.atom.handler.PredefinedDatasetResourceHandler;
import com.esri.a4i.soe.atom.handler.PredefinedDatasetResourceHandlerFactory;
import com.esri.a4i.soe.common.AbstractInternalSOERequest;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.arcgis.server.json.JSONArray;

/**
 * Handles GET requests only, passing each one to the handler chosen for the requested resource.
 */
public class InternalPredefinedDatasetDownloadRequest extends AbstractInternalSOERequest 
{

	@Override
	protected void processGetRequest(SOERequestContext requestContext, SOEProcessContext soeContext) 
	  throws SOEException 
	{
	   handleRequestedResource(requestContext, soeContext);
	}
	  
	/**
	 * Dispatches the requested resource to the matching handler.
	 * @param requestContext
	 * @param soeContext
	 */
	private void handleRequestedResource(SOERequestContext requestContext, SOEProcessContext soeContext) 
	 {
		// "atomJson" is put into the process context by the factory's internalInit. Without that
		// step the handler receives null.
		JSONArray atomJsonArray = (JSONArray) soeContext.getAttribute("atomJson");
		String requestedResource = requestContext.getResource();
		//create the factory to create the handler to process the incoming request
		PredefinedDatasetResourceHandlerFactory predefinedDatasetResourceHandlerFactory = new PredefinedDatasetResourceHandlerFactory(requestedResource);
		//create the handler
		PredefinedDatasetResourceHandler predefinedDatasetResourceHandler = predefinedDatasetResourceHandlerFactory.getPredefinedDatasetResourceHandler();
		//execute the handler
		predefinedDatasetResourceHandler.execute(atomJsonArray,requestContext,soeContext);
	}

}
