package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.Request;
import com.esri.a4i.soe.api.Response;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.download.dao.StoredQueryDao;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles REST requests to download a dataset by its UUID.
 *
 */
@Deprecated
public class StoredQueryGMLResourceHandler extends WFSRequestHandler {

	/**
	 * 
	 * @param predefinedDatasets
	 *            The {@link StoredQueryDao}.
	 * @param request
	 *            The request information.
	 * @param response
	 *            The response object to fill.
	 * @param soeContext
	 *            The {@link SOEProcessContext} which grants access to the X4I map and map serer settings.
	 */
	public void handleGet(StoredQueryDao predefinedDatasets, Request request, final Response response,
			final SOEProcessContext soeContext) {
		// The matcher has already run find(). group(1) throws IllegalStateException when the path
		// did not match, and the catch below rethrows it wrapped.
		Matcher matcher = createDatasetIdMatcher(request);

		String dataSetId = null;
		try {
			dataSetId = matcher.group(1);
			byte[] dataset = retrieveDataset(soeContext, predefinedDatasets, dataSetId);
			// set the header to zip
			addZIPContentTypeHeader(response);
			response.getResponseOutputStream().write(dataset);
		} catch (Exception e) {
			throw new IllegalStateException("Dataset could not be retrieved: " + dataSetId, e);
		}
	}

	/**
	 * Retrieves a dataset from the dataset repository.
	 * 
	 * @param soeContext
	 *            The context.
	 * @param predefinedDatasets
	 *            The {@link StoredQueryDao}.
	 * @param dataSetId
	 *            The dataset ID.
	 * @return GML.zip as a byte array.
	 * @throws IOException
	 *             If something goes wrong.
	 */
	private byte[] retrieveDataset(final SOEProcessContext soeContext, final StoredQueryDao predefinedDatasets,
			final String dataSetId) throws IOException {
		return predefinedDatasets.getStoredQueryByIdentifier(dataSetId, soeContext);
	}

	/**
	 * Sets the content type to application/zip.
	 * 
	 * @param response
	 *            The response to modify.
	 */
	private void addZIPContentTypeHeader(final Response response) {
		response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "application/zip"));
	}

	/**
	 * Creates a regular expression {@link Matcher} that is able to extract the dataset id from the mapserver request.
	 * 
	 * @param request
	 *            The request to process.
	 * @return A Matcher instance.
	 */
	private Matcher createDatasetIdMatcher(final Request request) {
		final String requestPathInfo = request.getRequestPathInfo();
		// The pattern is case-insensitive and greedy and may match anywhere in the path. For
		// example, "x/Datasets/a/b/GML" yields group 1 "a/b".
		final Pattern dataSetGMLRequestPattern = Pattern.compile("(?i)datasets/(.+)/gml"); //$NON-NLS-1$

		final Matcher matcher = dataSetGMLRequestPattern.matcher(requestPathInfo);
		// The result of find() is not checked here, so when nothing matched, the caller's group()
		// call throws.
		matcher.find();
		return matcher;
	}
}
