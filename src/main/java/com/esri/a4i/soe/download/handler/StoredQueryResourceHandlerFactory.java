package com.esri.a4i.soe.download.handler;

/**
 * Creates a dedicated {@link IRequestHandler} for a requested resource.
 * 
 * 
 */
public class StoredQueryResourceHandlerFactory {

	protected static final String ALL_DATASETIDS_RESOURCE_NAME = "datasets";
	protected static final String GML_RESOURCE_BANE = "gml";

	private String requestedResource;

	/**
	 * Constructor.
	 * 
	 * @param requestedResource The requested resource..
	 */
	public StoredQueryResourceHandlerFactory(String requestedResource) {
		super();
		this.requestedResource = requestedResource;
	}

	/**
	 * Returns a suitable {@link IRequestHandler} for a request.
	 * 
	 * @return A request hanlder.
	 */
	public WFSRequestHandler getStoredQueryResourceHandler() {
		// These are exact, case-sensitive matches. Any other value, null included, is treated as a
		// stored query identifier.
		if (ALL_DATASETIDS_RESOURCE_NAME.equals(requestedResource))
			return new StoredQueryAllIdsResourceHandler();
		else if (GML_RESOURCE_BANE.equals(requestedResource))
				return new StoredQueryGMLResourceHandler();
		else
			return new StoredQueryDatasetInfoResourceHandler();
	}
}
