package com.esri.a4i.soe.common.rest.client;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.common.rest.params.RESTClientParams;
import com.esri.a4i.soe.common.rest.params.RESTHeaderParams;
import com.esri.a4i.soe.common.rest.params.RESTRequestParams;

import java.net.URLConnection;

/**
 *  The java bean for a request context.
 * 
 */


public class RESTRequestContext
{
    /**
     * RESTClientFactory tests these as prefixes of the lower-cased URL, and "http" is also a
     * prefix of "https".
     */
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    /**
     * RESTClient compares the request method against these case-insensitively.
     */
    public static final String GET = "get";
    public static final String POST = "post";

    private String restUrl = null;
    /**
     * The default is GET, so the query string goes onto the URL unless the method is changed.
     */
    private String requestMethod = GET;
    private boolean acceptCertificateErrors = false;

    private RESTRequestParams restRequestParams = null;
    private RESTHeaderParams restHeaderParams = null;
    private RESTClientParams restClientParams = null;
    private Logger logger = null;
    /**
     * The defaults are text/xml and utf-8. The referer starts as an empty string, not null.
     */
    private String contentType = "text/xml";
    private String charEncoding = "utf-8";
    private String referer = "";
    /**
     * This is null until setUrlConnection is called.
     */
    private URLConnection urlConnection = null;

    /**
     * Returns the URL connection object.
     * @return the URL Connection.
     */
    public URLConnection getUrlConnection()
    {
        return urlConnection;
    }

    /**
     * Sets the URL connection object.
     * @param urlConnection the URL connection object.
     */
    public void setUrlConnection(URLConnection urlConnection)
    {
        this.urlConnection = urlConnection;
    }

    /**
     * RESTRequestContext constructor to set the base REST url.
     * @param restUrl Base URL
     */
    public RESTRequestContext(String restUrl)
    {
        // The URL is stored as given, with no validation; RESTClientFactory requires it to be
        // non-null.
        this.restUrl = restUrl;
    }

    /**
     * Returns the method used for HTTP request.
     * @return the request method.
     */
    public String getRequestMethod()
    {
        return requestMethod;
    }

    /**
     * Sets the HTTP request method.
     * @param requestMethod the HTTP request method.
     */
    public void setRequestMethod(String requestMethod)
    {
        // A null method makes RESTClient's equalsIgnoreCase checks throw NullPointerException.
        this.requestMethod = requestMethod;
    }

    /**
     * Returns request parameters.
     * @return the request parameters object.
     */
    public RESTRequestParams getRestRequestParams()
    {
        return restRequestParams;
    }

    /**
     * Sets the request parameters.
     * @param restRequestParams the request parameter object.
     */
    public void setRestRequestParams(RESTRequestParams restRequestParams)
    {
        this.restRequestParams = restRequestParams;
    }

    /**
     * Returns header parameters.
     * @return the header parameters.
     */
    public RESTHeaderParams getRestHeaderParams()
    {
        return restHeaderParams;
    }

    /**
     * Sets the header parameters.
     * @param restHeaderParams the header parameters.
     */
    public void setRestHeaderParams(RESTHeaderParams restHeaderParams)
    {
        this.restHeaderParams = restHeaderParams;
    }

    /**
     * Returns client parameters.
     * @return the client parameters.
     */
    public RESTClientParams getRestClientParams()
    {
        return restClientParams;
    }

    /**
     * Sets the client parameters.
     * @param restClientParams the client parameters.
     */
    public void setRestClientParams(RESTClientParams restClientParams)
    {
        this.restClientParams = restClientParams;
    }

    /**
     * Returns the REST URL.
     * @return the base URL
     */
    public String getRestUrl()
    {
        return restUrl;
    }

    /**
     * Returns a logger.
     * @return the logger.
     */
    public Logger getLogger()
    {
        return logger;
    }

    /**
     * Sets the logger.
     * @param logger the logger.
     */
    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Returns whether certificate errors should be ignored.
     * @return true if certificate errors should be ignored; otherwise false.
     */
    public boolean isAcceptCertificateErrors()
    {
        return acceptCertificateErrors;
    }

    /**
     * Sets whether certificate errors should be ignored.
     * @param acceptCertificateErrors True if certificate errors
     * should be ignored; otherwise false.
     */
    public void setAcceptCertificateErrors(boolean acceptCertificateErrors)
    {
        this.acceptCertificateErrors = acceptCertificateErrors;
    }

    /**
     * Returns the character encoding for this request.
     * @return the character encoding used.
     */
    public String getCharEncoding()
    {
        return charEncoding;
    }

    /**
     * Sets the character encoding.
     * @param charEncoding the character encoding.
     */
    public void setCharEncoding(String charEncoding)
    {
        this.charEncoding = charEncoding;
    }

    /**
     * Returns the content type.
     * @return the content type.
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * Sets the content type.
     * @param contentType the content type.
     */
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }


    /**
     * Returns the referer.
     * @return the referer.
     */
    public String getReferer()
    {
        return referer;
    }

    /**
     * Sets the referer.
     * @param referer the referer.
     */
    public void setReferer(String referer)
    {
        this.referer = referer;
    }

}
