/*
 * Accessors a request wrapper exposes: resource, path info, HTTP method, query parameters and body
 * stream, plus the REST operation name.
 */
package com.esri.a4i.soe.api;

import java.io.InputStream;
import java.util.Map;

public abstract interface Request {
	
	public String getResource();
	public String getRequestPathInfo();
    public HttpMethod getRequestHttpMethod();
    public Map<String, String> getRequestQueryParams();
	public String getRequestQueryParam(String name);
    public InputStream getRequestInputStream();

    public String getRESTOperationName();
    
	/**
	 * Two flag pairs: whether the response streams, and whether streaming output has begun.
	 */
	public boolean isStreamingResponse();
	public void setStreamingResponse(boolean streamingResponse);
	public boolean isStreamingResponseStarted();
	public void setStreamingResponseStarted(boolean streamingResponseStarted);
}
