package com.esri.a4i.soe.api;

public interface IRequestHandler {

	/**
	 * Key under which the domain information is stored in the request context.
	 */
	public static final String ATTRIBUTE_NAME_DOMAIN_INFO = "inspireDomainInformation"; // constant used to store/reference the InspireDomainInformation in the request context
    void handleGet(RequestContext requestContext) throws SOEException;
    void handleXML(RequestContext requestContext) throws SOEException;

}
