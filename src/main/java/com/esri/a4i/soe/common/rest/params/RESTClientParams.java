package com.esri.a4i.soe.common.rest.params;

import java.net.Proxy;

/**
 *  The java bean for the client settings of a request.
 *
 */
public class RESTClientParams extends RESTParams
{
    private Proxy proxy = null;

    /**
     * @param proxy the proxy to connect through, or null to connect directly.
     */
    public RESTClientParams(Proxy proxy)
    {
        this.proxy = proxy;
    }

    /**
     * The REST clients open the connection through this proxy when it is not null.
     */
    public Proxy getProxy()
    {
        return proxy;
    }
}
