package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.Request;
import com.esri.a4i.soe.api.Response;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.download.dao.StoredQueryDao;

/**
 * Does nothing and can be used as a placeholder {@link IRequestHandler}.
 *
 */
@Deprecated
public class StoredQueryEmptyResourceHandler extends WFSRequestHandler {

	/**
	 * Doesn't do anything.
	 * 
	 * @param predefinedDatasets
	 *            The dataset DAO.
	 * @param request
	 *            The request object.
	 * @param response
	 *            The response object.
	 * @param soeProcessContext
	 *            The context.
	 */
	public void execute(StoredQueryDao predefinedDatasets, final Request request, final Response response,
			final SOEProcessContext soeProcessContext) {
	}

}
