package com.esri.a4i.soe.common.rest.params;

import java.util.HashMap;

/**
 *  The java bean for the HTTP headers of a request.
 *
 */
public class RESTHeaderParams extends RESTParams
{
    private HashMap<String, String> headers = new HashMap<String, String>();

    /**
     * The map is never null; headers are added by putting name-value pairs into it. RESTClient
     * sends only pairs with a non-empty name and value.
     */
    public HashMap<String, String> getHeaders()
    {
        return headers;
    }
}
