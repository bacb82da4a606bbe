package com.esri.a4i.soe.common.rest.client;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.rest.params.RESTHeaderParams;
import com.esri.a4i.soe.common.rest.params.RESTRequestParams;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.arcgis.server.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for REST client.
 * 
 */

public abstract class RESTClient implements IRESTClient
{
    /** Request context containing properties for request execution. */
    protected RESTRequestContext restRequestContext = null;

    /**
     * REST Client constructor.
     * @param restRequestContext Request properties
     */
    public RESTClient(RESTRequestContext restRequestContext )
    {
        this.restRequestContext = restRequestContext;
    }

    /**
     * Appends query parameters for GET request to URL.
     * @param requestUrl URL buffer the query string is appended to.
     * @param restUrl Base URL of the request.
     */
    protected void buildQueryString(StringBuffer requestUrl, String restUrl)
    {
        // Nothing is appended unless request params exist, the query string is non-empty and the
        // method is GET (any case). The request method must not be null here.
        RESTRequestParams requestParams = restRequestContext.getRestRequestParams();
        if (requestParams != null && requestParams.getQueryString().length() > 0 && restRequestContext.getRequestMethod().equalsIgnoreCase("get"))
        {
            if (!(restUrl.endsWith("?")) &&
                !(requestParams.getQueryString().startsWith("?")))
            {
                requestUrl.append("?").append(requestParams.getQueryString());
            }
            else
            {
                requestUrl.append(requestParams.getQueryString());
            }
        }
    }

    /**
     * Add parameters to the HTTP header.
     * @param con HTTP connection
     */
    protected void addHeaderParams(URLConnection con)
    {
        RESTHeaderParams headers = restRequestContext.getRestHeaderParams();
        if (headers != null)
        {
            addProperty(con, headers.getHeaders());
        }
    }

    /**
     * Add parameters to request for POST request.
     * @param con HTTP connection
     */
    protected void addRequestParams(URLConnection con)
    {
        RESTRequestParams requestParams = restRequestContext.getRestRequestParams();
        if (requestParams != null && restRequestContext.getRequestMethod().equalsIgnoreCase("post"))
        {

        }
    }

    /**
     * Add header parameters.
     * @param con HTTP connection
     * @param queryParams Name-value pairs representing query parameters.
     */
    private void addProperty(URLConnection con, HashMap<String, String> queryParams)
    {
        // An empty header map adds nothing to the connection.
        if (queryParams.size() > 0)
        {
            addRequestProperty(con, queryParams);
        }
    }

    /**
     * Add request property (HTTP header parameter).
     * @param con HTTP connection.
     * @param parameters Map of name-value pairs containing HTTP header parameters.
     */
    protected void addRequestProperty(URLConnection con, HashMap<String, String> parameters)
    {
        Set<String> keys = parameters.keySet();
        Iterator<String> it = keys.iterator();
        while(it.hasNext())
        {

            String key = it.next();
            // Pairs with an empty key or an empty value are not sent as headers.
            String value = ValueUtil.chkStr(parameters.get(key));
            if (key.length() > 0 && value.length() > 0)
            {
                // This adds to any value already set for the key rather than replacing it. It must
                // run before the connection is connected, or URLConnection throws
                // IllegalStateException.
                con.addRequestProperty(key,value);
            }
        }
    }

    /**
     * Debugging method to log data from REST URL.
     * @param con HTTP connection
     */
    protected void logContent(URLConnection con)
    {
        Logger logger = restRequestContext.getLogger();
        // Without a connection or a logger this does nothing. Logging reads the response stream to
        // its end.
        if (con != null && logger != null)
        {
            try
            {
                logger.debug("****** Content of the URL ********");
                // This decodes with the platform default charset, while readInputCharacters always
                // uses UTF-8.
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String input;
                while ((input = br.readLine()) != null)
                {
                    logger.debug(input);
                }
                br.close();
            }
            catch (IOException e)
            {
                // Read failures surface as SOEException with code "client" and the IOException
                // message.
                throw new SOEException("client", e.getMessage());
            }
        }
    }

    /**
     * Reads characters, if available, from URL connection.
     * @param inputStream Stream from URI connection.
     * @return String representing data from URI connection.
     * @throws IOException Exception reading available characters
     */
    protected String readInputCharacters(InputStream inputStream) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        InputStreamReader ir = null;
        BufferedReader  br = null;
            try
            {
                // Reads in 2048-character chunks until read returns -1. The context's charEncoding
                // is not consulted.
                char [] cbuf = new char[ 2048 ];
                int n = 0;
                int nLen = cbuf.length;
                String sEncoding = "UTF-8";
                ir = new InputStreamReader(inputStream, sEncoding);
                br = new BufferedReader( ir );
                while( ( n = br.read( cbuf, 0, nLen ) ) > 0 )
                {
                    sb.append( cbuf, 0, n );
                }
            }
            finally
            {
                try
                {
                    // Close failures are ignored so they cannot replace an exception thrown by the
                    // read. Closing the BufferedReader also closes the InputStreamReader.
                    if( br != null ) br.close( );
                }
                catch( Exception e ){}
                try
                {
                    if( ir != null ) ir.close( );
                }
                catch( Exception e ){}
            }

        return sb.toString();
    }

    /**
     * Checks returned JSON object for error results.
     * @param jsonResponse JSONObject returned for JSON request.
     */
    protected void checkForError(JSONObject jsonResponse)
    {
        // A null response, or one without an "error" key, is treated as success.
        if (jsonResponse == null || !jsonResponse.has("error"))
        {
            return;
        }
        String err = jsonResponse.getString("error");
        // Only an error text containing "java.io.IOException" becomes an exception. Any other
        // error text returns normally.
        if (err != null && err.length() > 0 && err.contains("java.io.IOException"))
        {
            String serviceStartedResourceNotStarted = MessageUtil.formatMessage(MessageResources.Current.getMessage("error.serviceStartedResourceNotStarted"),
                    "");
            throw new SOEException("rest.client.error.serviceNotStarted" , serviceStartedResourceNotStarted);
        }
    }

    /**
     * Write request body to output.
     * @param requestBody Request body to append to URL.
     * @param output Output writer for request data.
     * @throws IOException Exception for unavailable characters
     */
    protected void send(String requestBody, OutputStream output) throws IOException
    {
        DataOutputStream dataOutput = null;
        try
        {
            dataOutput = new DataOutputStream(output);
            // The body is written as UTF-8 bytes, matching the charset used by readInputCharacters.
            dataOutput.write(requestBody.getBytes("UTF-8"));
            dataOutput.flush();
        }
        catch (Exception e)
        {
            if (e instanceof IOException) throw (IOException) e;
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(dataOutput != null)
                {
                    // Closing the wrapper also closes the OutputStream passed in.
                    dataOutput.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

}
