/*
 * Builds WFS 2.0.0 stored-query requests and sends them through a REST client made for the
 * SOEProcessContext given at construction. listStoredQueries and describeStoredQueries send
 * key-value queries without post, and testStoredQuery posts a caller-supplied request. All three
 * pass through executeRequest, which sets up an InspireRESTRequestContext and returns the raw
 * response text. Only the list call parses the reply, using StoredQueryResponseParser, into
 * StoredQueryRow objects. dropStoredQuerySQL only builds XML and sends nothing.
 */
package com.esri.a4i.soe.download.http;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.domain.InspireRESTRequestContext;
import com.esri.a4i.soe.common.rest.client.IRESTClient;
import com.esri.a4i.soe.common.rest.client.RESTClientFactory;
import com.esri.a4i.soe.common.rest.params.RESTRequestParams;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.a4i.soe.download.dao.StoredQueryRow;

import java.util.ArrayList;

/**
 * Class sending stored query requests to a WFS service.
 * 
 */
public class StoredQueryRequest {
    private SOEProcessContext soeContext;

    public StoredQueryRequest(SOEProcessContext soeContext) {
            this.soeContext = soeContext;
    }

    /**
     * An SOEException propagates, including the one the parser throws for the backend-unavailable
     * message; any other exception is printed and null is returned. Null is also returned when the
     * parser receives an empty string.
     */
    public Iterable<StoredQueryRow> listStoredQueries(String resourceUrl)
                    throws SOEException {
            Iterable<StoredQueryRow> storedQueryList = null;

            String query = "SERVICE=WFS&VERSION=2.0.0&REQUEST=ListStoredQueries";
            try {
                    // Call the WFS service.
                    storedQueryList = executeStoredQueryRequest(query, resourceUrl);
            }

            catch (Exception e) {
                    if (e instanceof SOEException) {
                            throw (SOEException) e;
                    } else {
                            e.printStackTrace();
                    }
            }

            return storedQueryList;
    }

    /**
     * storedQueryId is passed through chkStr and appended only when non-empty, so an id of q1 adds
     * &STOREDQUERY_ID=q1 exactly as given. Any failure is printed and the empty string is
     * returned, so a caller cannot tell a failure from an empty reply.
     */
    public String describeStoredQueries(String resourceUrl, String storedQueryId) {
            String result = "";
            String query = "SERVICE=WFS&VERSION=2.0.0&REQUEST=DescribeStoredQueries";

            storedQueryId = ValueUtil.chkStr(storedQueryId);
            if (storedQueryId.length() > 0)
                    query += "&STOREDQUERY_ID=" + storedQueryId;

            try {
                    // Call the WFS service.
                    result = executeStoredQueryRequestXmlString(query, resourceUrl, false);

            }

            catch (Exception e) {
                    e.printStackTrace();
            }

            return result;
    }

    /**
     * Posts storedQuery unchanged to soapServiceUrl and returns the reply. An empty query skips
     * the call and returns an empty string, a null query throws NullPointerException, and request
     * errors propagate to the caller.
     */
    public String testStoredQuery(String soapServiceUrl, String storedQuery)
                    throws Exception {
            String result = "";
            if (storedQuery.length() > 0)
                    result = executeStoredQueryRequestXmlString(storedQuery,
                                    soapServiceUrl, true);

            return result;
    }
    
    
    
	/**
	 * The $id= placeholder becomes a quoted, escaped attribute, e.g. a"b gives id="a&quot;b". A
	 * null id becomes the text null.
	 */
	public String dropStoredQuerySQL(String id) {
        String xml =
                "<wfs:DropStoredQuery "+
                "service=\"WFS\" version=\"2.0.0\" "+
                "xmlns=\"http://www.opengis.net/wfs/2.0\" "+
                "xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" "+
               "xmlns:xi=\"http://www.w3.org/2001/XInclude\" "+
               "xmlns:xlink=\"http://www.w3.org/1999/xlink\" "+
               "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "+
               "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
               "$id= ></wfs:DropStoredQuery>";
        xml = xml.replace("$id=", "id=\""+escapeXmlAttribute(String.valueOf(id))+"\"");
        return xml;
    } 

	// Escapes characters that would break out of a double-quoted XML attribute.
	private static String escapeXmlAttribute(String value) {
		// & must be replaced first; otherwise the & in entities added later would be escaped
		// again, e.g. < turning into &amp;lt;.
		return value.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
	

/**
 * Post requests use the two-argument RESTRequestParams and set the context's method to post; other
 * requests leave the method unset. The factory can return null, and that case is turned into an
 * SOEException carrying the service-not-started message.
 */
private String executeRequest(String query, String url, boolean isPostRequest)throws Exception {
	 	String response = null;
	    
	    RESTRequestParams parameters = null;
	    if(!isPostRequest){
	    	parameters = new RESTRequestParams(query);
	    } else {
	    	parameters = new RESTRequestParams(query, isPostRequest);
	    }
        InspireRESTRequestContext  restContext = new InspireRESTRequestContext(url);
        restContext.setSoeCtx(soeContext);
        restContext.setRestRequestParams(parameters);
        
        if(isPostRequest){
        	restContext.setRequestMethod("post");
        }   

        IRESTClient restClient  = new RESTClientFactory().getRESTClient(restContext);
        
        if (null == restClient) {
            String serviceNotStarted = MessageUtil.formatMessage(MessageResources.Current.getMessage("error.serviceNotStarted"), "" );
            throw new SOEException("rest.client.error.serviceNotStarted", serviceNotStarted );               
            }

        response = restClient.processRequest(restContext);

	    return response;
	}
  
	/**
	 * Returns the executeRequest text unchanged; this is the path for callers that need the raw
	 * XML.
	 */
	private String executeStoredQueryRequestXmlString(String query, String url, boolean isPostRequest)
			throws Exception {
		return executeRequest(query, url, isPostRequest);
	}

	/**
	 * Creates a new parser on each call. Because the method is protected, a subclass can override
	 * it to supply rows without making a request.
	 */
	protected ArrayList<StoredQueryRow> executeStoredQueryRequest(final String query,
			final String resourceUrl) throws Exception {
		String xml = ValueUtil.chkStr(executeStoredQueryRequestXmlString(query,
				resourceUrl, false));
		return new StoredQueryResponseParser().parseListStoredQueryResponse(xml);
	}
}
