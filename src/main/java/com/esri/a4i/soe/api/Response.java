package com.esri.a4i.soe.api;

import java.io.OutputStream;
import java.util.Map;

/**
 * Output side of a request: headers, body stream and error state.
 */
public abstract interface Response {
    public void setResponseHeaders(Map<String, String> responseHeaders); 					// adds all headers and responseHeaders to the response that are needed.
    public OutputStream getResponseOutputStream();
    public void setResponseError(Throwable t);
	public boolean isResponseError();
}
