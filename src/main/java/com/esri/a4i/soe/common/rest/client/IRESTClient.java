/*
 * Declares the three request levels a REST client offers: the raw response stream, the response
 * text, and the response parsed as a JSON object.
 */
package com.esri.a4i.soe.common.rest.client;

import com.esri.arcgis.server.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

public interface IRESTClient {

    public abstract InputStream processRequestReturnStream(final RESTRequestContext restRequestContext) throws IOException;

    public abstract String processRequest(final RESTRequestContext restRequestContext) throws IOException;

    JSONObject retrieveResponseAsJSON(RESTRequestContext restRequestContext) throws IOException;

}
