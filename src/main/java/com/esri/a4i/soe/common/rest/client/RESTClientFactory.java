package com.esri.a4i.soe.common.rest.client;

/**
 * Factory class for REST Client.
 * 
 */

public class RESTClientFactory
{
    /**
     * Returns the client defined in the REST request context.
     * @param restRequestContext Request context with URL and other parameters.
     * @return The client for the request context.
     */
    public IRESTClient getRESTClient(RESTRequestContext restRequestContext)
    {
        // The context's URL must not be null, because length() is called on it.
        String url = restRequestContext.getRestUrl();
        if (url.length() > 0)
        {
            String urlLowerCase = url.toLowerCase();
            // The scheme test is case-insensitive. "https" also starts with "http", so both
            // schemes pass here and isSSL chooses between them.
            if (urlLowerCase.startsWith(RESTRequestContext.HTTP)
                || urlLowerCase.startsWith(RESTRequestContext.HTTPS))
            {
                if (isSSL(urlLowerCase))
                {
                    return new HttpsRESTClient(restRequestContext);
                }
                else
                {
                    return new HttpRESTClient(restRequestContext);
                }
            }
        }
        // Callers get null for an empty URL or any other scheme.
        return null;
    }

    /**
     * Determines if https protocol.
     * @param urlLowerCase URL to evaluate for protocol
     * @return True if the URL uses the HTTPS protocol; otherwise false.
     */
    private boolean isSSL(String urlLowerCase)
    {
        if (urlLowerCase.startsWith(RESTRequestContext.HTTPS))
        {
            return true;
        }
        return false;
    }

}
