/*
 * Sends one HTTP request described by a RESTRequestContext and returns the response as a stream,
 * as text or as a parsed JSON object, each level built on the one before.
 * processRequestReturnStream opens the connection and stores it in the context. processRequest
 * reads the stream through readInputCharacters, then closes the stream and disconnects.
 * retrieveResponseAsJSON parses that text and passes the result to checkForError.
 */
package com.esri.a4i.soe.common.rest.client;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.rest.params.RESTClientParams;
import com.esri.a4i.soe.common.rest.params.RESTRequestParams;
import com.esri.arcgis.server.json.JSONException;
import com.esri.arcgis.server.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class HttpRESTClient extends RESTClient {

    public HttpRESTClient(RESTRequestContext restRequestContext) {
        super(restRequestContext);
    }

    /**
     * For GET, parameters go into the URL through buildQueryString; for POST, the URL stays bare
     * and the post body is written after connecting. The returned stream is left open for the
     * caller, while the request output stream is closed in finally. A bad URL becomes a client
     * SOEException naming the URL. Any other IOException disconnects and becomes a
     * serviceNotStarted SOEException.
     */
    @Override
    public InputStream processRequestReturnStream(RESTRequestContext restRequestContext) throws IOException {
        Proxy proxy = null;
        InputStream input = null;
        OutputStream output = null;
        StringBuffer requestUrl = new StringBuffer();
        RESTRequestParams restRequestParams = null;
        HttpURLConnection con = null;

        try {

            String restUrl = restRequestContext.getRestUrl();
            requestUrl.append(restUrl);

            restRequestParams = restRequestContext.getRestRequestParams();

            if (!restRequestParams.isPost()) {
                buildQueryString(requestUrl, restUrl);
            }

            URL url = new URL(requestUrl.toString());

            RESTClientParams httpClientParams = restRequestContext.getRestClientParams();
            if (httpClientParams != null) {
                proxy = httpClientParams.getProxy();
            }
            if (proxy != null) {
                con = (HttpURLConnection)url.openConnection(proxy);
            } else {
                con = (HttpURLConnection)url.openConnection();
            }

            // Stored so processRequest can disconnect once the response is read.
            restRequestContext.setUrlConnection(con);

            con.setUseCaches(false);
            con.setDoOutput(true);
            // A read timeout of zero means reads wait without limit.
            con.setReadTimeout(0);

            addRequestParams(con);
            // Turn off connection keep-alive
            con.setRequestProperty("Connection", "Close");
            addHeaderParams(con);
            // The referer is sent under both spellings whenever the context holds a non-empty one.
            if (restRequestContext.getReferer().length() > 0) {
                con.setRequestProperty("referer", restRequestContext.getReferer());
                con.setRequestProperty("referrer", restRequestContext.getReferer());
            }

            if (restRequestParams.isPost()) {
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", restRequestContext.getContentType());
                con.connect();

                output = con.getOutputStream();
                send(restRequestParams.getPostBody(), output);

                input = con.getInputStream();

            } else {

                input = con.getInputStream();
            }

        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so it is caught first and
            // reported as a client error rather than as a service outage.
            String invalidUrl =
                    MessageUtil.formatMessage(MessageResources.Current.getMessage("error.invalidUrl"),
                        requestUrl.toString());
            throw new SOEException("client", invalidUrl);

        } catch (IOException e) {
            if (con != null) {
                con.disconnect();
            }
            String serviceNotStarted =
                    MessageUtil.formatMessage(MessageResources.Current.getMessage("error.serviceNotStarted"),
                        requestUrl.toString());
            throw new SOEException("rest.client.error.serviceNotStarted", serviceNotStarted);
        } finally {
            if (output != null) {
                output.close();
            }
        }

        return input;
    }

    /**
     * The connection comes from the context, where processRequestReturnStream left it. The finally
     * block closes the stream and disconnects even when reading fails.
     */
    @Override
    public String processRequest(RESTRequestContext restRequestContext) throws IOException {
        InputStream input = null;
        HttpURLConnection con = null;
        try {

            input = processRequestReturnStream(restRequestContext);

            con = (HttpURLConnection)restRequestContext.getUrlConnection();
            return readInputCharacters(input);

        } finally {
            if (input != null) {
                input.close();
            }

            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * A null text yields a null result without error; text that does not parse as JSON becomes a
     * serviceStartedResourceNotStarted SOEException.
     */
    @Override
    public JSONObject retrieveResponseAsJSON(RESTRequestContext restRequestContext) throws IOException {
        JSONObject jsonResponse = null;
        String restResponse = processRequest(restRequestContext);
        if (restResponse != null) {
            try {
                jsonResponse = new JSONObject(restResponse);
            } catch (JSONException je) {
                String serviceStartedResourceNotStarted =
                        MessageUtil.formatMessage(MessageResources.Current.getMessage("error.serviceStartedResourceNotStarted"),
                            "");
                throw new SOEException("rest.client.error.serviceNotStarted", serviceStartedResourceNotStarted);
            }
            checkForError(jsonResponse);
        }

        return jsonResponse;
    }

}
