/*
 * Hands out a new download request for each call. On init, it makes sure the process context holds
 * the parsed atom configuration under the key atomJson, where the request reads it back.
 */
package com.esri.a4i.soe.atom;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.AbstractInternalSOERequestFactory;
import com.esri.a4i.soe.common.InternalSOERequest;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

public class InternalPredefinedDatasetDownloadRequestFactory extends AbstractInternalSOERequestFactory 
{

	@Override
	public InternalSOERequest createInternalSOEService(SOEProcessContext soeProcessContext) 
	{
		return new InternalPredefinedDatasetDownloadRequest();
	}

	/**
	 * Parses the atom configuration once and caches it in the process context.
	 */
	@Override
	protected void internalInit(SOEProcessContext ctx, ConfigProperties properties) 
	{
		JSONArray atomJsonArray = (JSONArray) ctx.getAttribute("atomJson");
		// Parsing happens only when no array is stored yet, so repeated inits reuse the first
		// parsed array.
		if (atomJsonArray == null) {
			String sAtomJson = properties.getConfigValue("atomJson");
			JSONObject atomJson = new JSONObject(sAtomJson);
			// The config value must be a JSON object whose atomJson member is an array; only that
			// inner array is stored.
			atomJsonArray = atomJson.getJSONArray("atomJson");
			ctx.setAttribute("atomJson", atomJsonArray);
		}
	}

}
