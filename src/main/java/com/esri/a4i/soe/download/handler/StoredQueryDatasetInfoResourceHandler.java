package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.RequestContext;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.download.StoredQueryInformation;
import com.esri.a4i.soe.download.dao.StoredQueryDao;
import com.esri.arcgis.server.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

/**
 * {@link IRequestHandler} that returns details about a data service.
 * 
 */
@Deprecated
public class StoredQueryDatasetInfoResourceHandler extends WFSRequestHandler {

	/**
	 * Returns the stored query information for the resource in the request as UTF-8 JSON. An
	 * unknown identifier is reported through throwSOEExceptionThatNoDatasetCouldBeFound rather
	 * than as an empty response.
	 */
	@Override
	public void handleGet(RequestContext context) throws SOEException {
		WFSOperationContext wfsOpCtx = (WFSOperationContext) context;
		SOERequestContext requestContext = context.getRequestContext();

		// FIXME: Dataset/Stored Query usually refers to Identifier
		String requestedResource = requestContext.getResource();
		try {
			SOEProcessContext soeContext = wfsOpCtx.getSoeContext();
			InspireDomainInformation domainInfo = (InspireDomainInformation) soeContext.getAttribute(ATTRIBUTE_NAME_DOMAIN_INFO);
			JSONObject storedQueryInformationAsJSON = getStoredQueryInformationAsJSON(soeContext, requestedResource,
					new StoredQueryDao(domainInfo.getDefaultInspireWorkspace(), soeContext.getMessageResources(), "serviceUrl", "soapPostUrl", soeContext));
			byte[] responseInput = storedQueryInformationAsJSON.toString().getBytes("utf-8");
			wfsOpCtx.setResponseByteArray(responseInput);
			WFSResponseHandler wfsResponseHdlr = new WFSResponseHandler();
			wfsResponseHdlr.handleResponse(wfsOpCtx);
		} catch (FileNotFoundException e) {
			throwSOEExceptionThatNoDatasetCouldBeFound(requestedResource);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this branch is not expected to run.
			e.printStackTrace();
		}
	}

	/**
	 * Returns a {@link JSONObject} that contains all information about a data service referenced by a UUID.
	 * 
	 * @param soeContext
	 *            The {@link SOEProcessContext} to access the X4I MapServer settings.
	 * @param requestedResource
	 *            The UUID referencing the dataset.
	 * @param storedQueryDao
	 * 			  The {@link StoredQueryDao} to access the predefined data services.
	 * @return A suitable prepared {@link JSONObject}.
	 * @throws FileNotFoundException
	 *             If the requested dataset doesn't exist.
	 */
	private JSONObject getStoredQueryInformationAsJSON(final SOEProcessContext soeContext,
			final String requestedResource, final StoredQueryDao storedQueryDao) throws FileNotFoundException {
		// A FileNotFoundException from the DAO is passed to the caller unchanged and means that no
		// stored query has this identifier.
		StoredQueryInformation storedQueryInformation = storedQueryDao.getStoredQueryInformationByIdentifier(requestedResource,
				soeContext);
		return storedQueryInformation.getAsJSON();
	}

}
