package com.esri.a4i.ifc.soe.api;

import java.io.OutputStream;
import java.util.Map;

/**
 * Represents the Response of the request
 * 
 */
public interface Response {

    /**
     * Set the response headers besides the error headers i.e. Content-Type
     * 
     * @param headers
     *            the response headers to set
     */
    public void setResponseHeaders(Map<String, String> headers);

    /**
     * @return the OutputStream for the response content
     */
    public OutputStream getResponseOutputStream();

    /**
     * Sets an exception of any type to send as error response to the client.
     * Only the first call is effective. Following calls will be ignored, and
     * the initial error is kept.
     * 
     * @param error
     *            the exception to write to the client as error message to the
     *            browser or other internet client.
     */
    public void setResponseError(Throwable error);

    /**
     * @return true, if there was an error, that is no response content can be
     *         available
     */
    public boolean isResponseError();

}
