package com.esri.a4i.soe.api;

import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;

import java.nio.charset.StandardCharsets;

/**
 * Mutable state shared across the handling of one request.
 */
public abstract class RequestContext {

	private SOERequestContext requestContext;
    private SOEProcessContext soeContext;
    
    private String requestString = null; 			// the original request string
    /**
     * The content type stays XML unless a handler sets another.
     */
    private String responseContentType = "application/xml";
    private byte[] responseByteArray = null;		// the byte array containing the body of the response
    private boolean isPostRequest = false;

    /**
     * Once true, handlers should write no further response.
     */
    private boolean responseSent = false; 			// indicates whether the response has already been sent; no further response writing has to occur

    
    private InspireDomainInformation inspireDomainInformation; // the INSPIRE domain information of the request
    
	public InspireDomainInformation getInspireDomainInformation() {
		return inspireDomainInformation;
	}

	public void setInspireDomainInformation(
			InspireDomainInformation inspireDomainInformation) {
		this.inspireDomainInformation = inspireDomainInformation;
	}

	public String getResponseContentType() {
		return responseContentType;
	}

	public void setResponseContentType(String responseContentType) {
		this.responseContentType = responseContentType;
	}

	public String getRequestString() {
		return requestString;
	}

	public boolean isResponseSent() {
		return responseSent;
	}

	public void setResponseSent(boolean responseSent) {
		this.responseSent = responseSent;
	}

	public void setRequestString(String requestString) {
		this.requestString = requestString;
	}

	public boolean isPostRequest() {
		return isPostRequest;
	}

	public void setPostRequest(boolean isPostRequest) {
		this.isPostRequest = isPostRequest;
	}


	/**
	 * Both contexts are stored as given, with no null checks.
	 */
	public RequestContext(SOERequestContext requestContext, SOEProcessContext soeContext) {
    	this.soeContext = soeContext;
		this.requestContext  = requestContext;
	}
    
	public SOEProcessContext getSoeContext() {
		return soeContext;
	}

	public String getResponseString() {
        // Decodes as UTF-8, the encoding of every response. This throws NullPointerException if
        // no byte array has been set.
        return new String(responseByteArray, StandardCharsets.UTF_8);
	}
	
    public byte[] getResponseByteArray() {
        // Returns the stored array itself, not a copy.
        return responseByteArray;
    }

    public void setResponseByteArray(byte[] responseByteArray) {
        this.responseByteArray = responseByteArray;
    }


	public SOERequestContext getRequestContext() {
		return requestContext;
	}


	public void setRequestContext(SOERequestContext requestContext) {
		this.requestContext = requestContext;
	}
	
	
}
