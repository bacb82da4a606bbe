package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.RequestContext;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.download.dao.StoredQueryDao;
import com.esri.a4i.soe.download.dao.StoredQueryRow;
import com.esri.a4i.soe.download.http.StoredQueryResponseParser;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;

import javax.xml.xpath.XPathExpressionException;

/**
 * {@link IRequestHandler} that returns all identifier of all available datasets for this REST-SOE.
 *
 */
public class StoredQueryAllIdsResourceHandler extends WFSRequestHandler {

	/**
	 * Collects the identifiers of all stored queries provided by the given {@link StoredQueryDao}.
	 *  
	 * @param storedQueryDao The {@link StoredQueryDao} that provides access the the dataset.
	 * @return	a {@link JSONArray} with the data service identifiers.
	 * @deprecated Replaced by {@link #getStoredQueryIds(WFSOperationContext)}.
	 */
	@Deprecated
	private JSONArray getStoredQueryIds2(final StoredQueryDao storedQueryDao) {
		Iterator<StoredQueryRow> allStoredQueries = storedQueryDao.getAllStoredQueries().iterator();

		JSONArray datasetIdsArray = new JSONArray();
		while (allStoredQueries.hasNext()) {
			StoredQueryRow datasetRow = allStoredQueries.next();
			datasetIdsArray.put(datasetRow.getIdentifier());
		}

		return datasetIdsArray;
	}

	/**
	 * Sends a GET ListStoredQueries request to the WFS server and collects each returned
	 * identifier, in response order.
	 */
	private JSONArray getStoredQueryIds(final WFSOperationContext wfsContext) {
		String requestString = "SERVICE=WFS&VERSION=2.0.0&REQUEST=ListStoredQueries";
		// The request string below is a key-value query string, so the request has to go out as
		// GET rather than as POST XML.
		wfsContext.setPostRequest(false);
		wfsContext.setRequestString(requestString);

		//Since naïve query of stored queries - no real data will be transported
		//the streaming function of the X4I has to be deactivated, so that the
		//XML document will be processed by means of DOM.
		wfsContext.getRequestContext().setStreamingResponse(false);

		queryXtraServer(wfsContext);

		// Stays null when parsing throws, so a parse failure produces an empty id array rather
		// than an error.
		Iterable<StoredQueryRow> storedQueryRowsIterable = null;
		try {
			storedQueryRowsIterable = new StoredQueryResponseParser()
					.parseListStoredQueryResponse(wfsContext.getResponseString());
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		JSONArray storedQueryIdsArray = new JSONArray();
		if (storedQueryRowsIterable != null) {
			Iterator<StoredQueryRow> allStoredQueries = storedQueryRowsIterable.iterator();

			while (allStoredQueries.hasNext()) {
				StoredQueryRow datasetRow = allStoredQueries.next();
				storedQueryIdsArray.put(datasetRow.getIdentifier());
			}
		}

		return storedQueryIdsArray;
	}

	/**
	 * Wraps the ids under a single key, e.g. ["sq1","sq2"] becomes
	 * {"storedQueryIds":["sq1","sq2"]}.
	 */
	private JSONObject createDatasetIdsJSON(final JSONArray storedQueryIdsArray) {
		JSONObject storedQueryIdsRoot = new JSONObject();
		storedQueryIdsRoot.put("storedQueryIds", storedQueryIdsArray);
		return storedQueryIdsRoot;
	}

	@Override
	public void handleGet(RequestContext context) throws SOEException {
		WFSOperationContext wfsContext = (WFSOperationContext) context;
		JSONArray datasetIdsArray = getStoredQueryIds(wfsContext);
		JSONObject datasetIdsJSON = createDatasetIdsJSON(datasetIdsArray);

		byte[] datasetIds = null;
		try {
			// UTF-8 is always supported by the JVM, so the catch below is not expected to run and
			// datasetIds is set.
			datasetIds = datasetIdsJSON.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		wfsContext.setResponseByteArray(datasetIds);
		wfsContext.setResponseSent(false);
		wfsContext.setResponseContentType("");

		WFSResponseHandler wfsResponseHdlr = new WFSResponseHandler();
		wfsResponseHdlr.handleResponse(wfsContext);
	}

	@Override
	public void handleXML(RequestContext context) throws SOEException {
		WFSOperationContext wfsContext = (WFSOperationContext) context;
		JSONArray datasetIdsArray = getStoredQueryIds(wfsContext);
		JSONObject datasetIdsJSON = createDatasetIdsJSON(datasetIdsArray);

		// Uses UTF-8, the same as handleGet.
		byte[] datasetIds = datasetIdsJSON.toString().getBytes(Charset.forName("UTF-8"));
		wfsContext.setResponseByteArray(datasetIds);
		wfsContext.setResponseSent(false);
		wfsContext.setResponseContentType("");

		WFSResponseHandler wfsResponseHdlr = new WFSResponseHandler();
		wfsResponseHdlr.handleResponse(wfsContext);
	}
}
