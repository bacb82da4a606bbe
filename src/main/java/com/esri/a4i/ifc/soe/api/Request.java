package com.esri.a4i.ifc.soe.api;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a HTTP Request object. All read operations for a Request are
 * available in this interface. Write operations are available only for the
 * Response via the {@link Response} interface.
 * 
 */
public interface Request {

    /**
     * @return the request url from the protocol in use to the path info
     */
    public String getRequestBaseURL();

    /**
     * The extra path info of the virtual folder
     *
     * @return the request path info
     */
    public String getRequestPathInfo();

    /**
     * Gets the HTTP method as an top-level HttpMethod object.
     * 
     * @return the Http Method
     */
    public HttpMethod getRequestHttpMethod();

    /**
     * @return the requestHeaders
     */
    public Map<String, String> getRequestHeaders();

    /**
     * Short access to a single request header
     * 
     * @param headerName
     *            the header to read
     * @return the header value or null
     */
    public String getRequestHeader(String headerName);

    /**
     * @return the requestQueryParams
     */
    public Map<String, String> getRequestQueryParams();

    /**
     * Short access to a single request query parameter
     * 
     * @param name
     *            the param to read
     * @return the parameter value or null
     */
    public String getRequestQueryParam(String name);

    /**
     * @return the InputStream with the call content
     */
    public InputStream getRequestInputStream();

    /**
     * @return the name of the request content charset, or null if not set
     */
    public String getRequestContentCharset();

    /**
     * @return the locale to use for the request, or null, it none can be delived.
     */
    public Locale getRequestLocale();

}
