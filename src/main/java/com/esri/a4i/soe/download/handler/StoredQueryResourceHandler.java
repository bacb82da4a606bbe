package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.IRequestHandler;
import com.esri.a4i.soe.api.Request;
import com.esri.a4i.soe.api.Response;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.download.dao.StoredQueryDao;

/**
 * {@link IRequestHandler} used for handling requests for dataset management.
 * 
 */
public abstract class StoredQueryResourceHandler implements IRequestHandler {

	/**
	 * Executes a dedicated handler/action for a request.
	 * 
	 * @param predefinedDatasets
	 *            The {@link StoredQueryDao}.
	 * @param request
	 *            The {@link Request}.
	 * @param response
	 *            The {@link Response}.
	 * @param soeProcessContext
	 *            The context.
	 */
	public abstract void execute(final StoredQueryDao predefinedDatasets, final Request request, final Response response,
			final SOEProcessContext soeProcessContext);
}
