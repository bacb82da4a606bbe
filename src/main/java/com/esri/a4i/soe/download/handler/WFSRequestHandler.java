/*
 * Routes WFS requests that arrive either as GET query strings or as XML POST bodies. Both entry
 * points split the request path, bind the request language to MessageResources.Current, work out
 * the WFS version (default "2.0.0"), and store the POST flag, request string and version on the
 * WFSOperationContext. They then run access checks, which read the soeContext attributes
 * "storedQueryManagementExternalRequests" and "enableDirectAccess" and throw SOEException to
 * reject the request. handleRequest then attaches the domain information, lets
 * WFSOperationHandlerFactory fill in the handlers, executes the operation, and writes the response
 * unless one was already sent. The language is bound before the checks so that their localized
 * error messages use the request's locale.
 */
package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.IOperationHandler;
import com.esri.a4i.soe.api.IRequestHandler;
import com.esri.a4i.soe.api.IResponseHandler;
import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.OperationContext;
import com.esri.a4i.soe.api.RequestContext;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.util.RequestUtil;
import com.esri.a4i.soe.common.xml.DOMUtil;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.common.xtraserver.client.XtraServerClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles WFS GET and XML POST requests.
 *
 */
public class WFSRequestHandler implements IRequestHandler {
    

    /**
     * Key of the soeContext attribute holding the InspireDomainInformation; handleRequest and
     * checkRequestLanguage both read it, and checkRequestLanguage dereferences it without a null
     * check.
     */
    public static final String ATTRIBUTE_NAME_DOMAIN_INFO = "inspireDomainInformation";

    @Override
    public void handleGet(RequestContext context) throws SOEException {
        // The caller must pass a WFSOperationContext; any other RequestContext fails this cast
        // with a ClassCastException.
        WFSOperationContext wfsOpCtx = (WFSOperationContext) context;
        SOERequestContext requestContext = wfsOpCtx.getRequestContext();
        SOEProcessContext soeContext = wfsOpCtx.getSoeContext();
        
        // Path segments of the request path info; findLanguageInRequest may read the first one as
        // a language code when no LANGUAGE parameter is given.
        List<String> path = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestPathInfo(), '/', true);
        getAndBindRequestLanguage(soeContext, requestContext, path);
        
        // The query string is rebuilt from the parsed parameters, and the GET checks search it by
        // case-insensitive substring matching.
        String query = RequestUtil.toRequestQueryString(requestContext.getRequestQueryParams(), true);
        // Version lookup tries "version" and then "VERSION", treating blank values as missing; for
        // example ?VERSION=1.1.0 gives "1.1.0", and no version parameter gives "2.0.0".
        String requestVersion = requestContext.getRequestQueryParam("version");
        if(requestVersion == null || requestVersion.trim().length() == 0) {
            requestVersion = requestContext.getRequestQueryParam("VERSION");
        }
        if(requestVersion == null || requestVersion.trim().length() == 0) {
            requestVersion = "2.0.0";
        }
        wfsOpCtx.setRequestVersion(requestVersion);
        
        wfsOpCtx.setPostRequest(false);
        wfsOpCtx.setRequestString(query);
        // The boolean result is not needed here, because the check throws SOEException on
        // rejection; reaching handleRequest means the request passed.
        checkIfGetRequestIsValidOrAllowed(wfsOpCtx, query);
        handleRequest(wfsOpCtx);
        
    }

    @Override
    public void handleXML(RequestContext context) throws SOEException {
        WFSOperationContext wfsOpCtx = (WFSOperationContext) context;
        SOERequestContext requestContext = wfsOpCtx.getRequestContext();
        SOEProcessContext soeContext = wfsOpCtx.getSoeContext();
        
        List<String> path = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestPathInfo(), '/', true);
        getAndBindRequestLanguage(soeContext, requestContext, path);
        
        // The request body is copied into a String, which is both parsed as UTF-8 XML for the
        // version and the checks and stored on the context as the request string.
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append(requestContext.getRequest());
        String requestString = requestBuffer.toString();
        // The version is read from the "version" attribute of the first recognized operation
        // element; an absent attribute comes back empty and gets the default below.
        String requestVersion = getVersionFromPostRequest(requestString);
        if(requestVersion == null || requestVersion.trim().length() == 0) {
            requestVersion = "2.0.0";
        }

        wfsOpCtx.setPostRequest(true);
        wfsOpCtx.setRequestString(requestString);
        wfsOpCtx.setRequestVersion(requestVersion);
        // The POST checks run after the context is populated and throw on rejection, just like the
        // GET path.
        checkIfPostRequestIsValidOrAllowed(wfsOpCtx, requestString);
        handleRequest(wfsOpCtx);
    }
    
    /**
     * Domain information must be on the context before the factory is built, because the factory
     * receives the context; makeWFSOperationHandlers is expected to place the handlers there,
     * since they are read back from it right afterwards.
     */
    private void handleRequest(WFSOperationContext wfsOpCtx) {
    	SOEProcessContext soeContext = wfsOpCtx.getSoeContext();
    	InspireDomainInformation domainInfos = (InspireDomainInformation) soeContext.getAttribute(ATTRIBUTE_NAME_DOMAIN_INFO);
        wfsOpCtx.setInspireDomainInformation(domainInfos);
        WFSOperationHandlerFactory wfsOperationHandlerFactory = new WFSOperationHandlerFactory(wfsOpCtx);
        wfsOperationHandlerFactory.makeWFSOperationHandlers();
        IOperationHandler operationHandler = wfsOpCtx.getOperationHandler();
        operationHandler.execute(wfsOpCtx);

        // The operation handler may already have written the response itself; the response handler
        // runs only when it has not, and a null response handler means nothing more is written.
        if (wfsOpCtx.isResponseSent() == false) {
        	IResponseHandler wfsResponseHdlr = wfsOpCtx.getResponseHandler();
            if (wfsResponseHdlr != null) {
                wfsResponseHdlr.handleResponse(wfsOpCtx);
            }
        }
    }
    
    /**
     * Two-stage gate that returns true or throws. First, CreateStoredQuery and DropStoredQuery are
     * rejected unless external stored query management is enabled. Then a GetFeature is allowed
     * only with direct access enabled or with a STOREDQUERY_ID parameter. Both flags are stored on
     * the context for later handlers.
     */
    protected boolean checkIfGetRequestIsValidOrAllowed(WFSOperationContext wfsOpCtx, String request) {
    	SOEProcessContext soeContext = wfsOpCtx.getSoeContext();
    	boolean isStoredQueryManagementRequest = isStoredQueryManagementRequest(request);
    	boolean isStoredQueryManagementExternalRequestsEnabled = isStoredQueryManagementExternalRequestsEnabled(soeContext);
    	// The flag is recorded before any throw, so it is set on the context even when the request
    	// is rejected.
    	wfsOpCtx.setStoredQueryManagementExternalRequestsEnabled(isStoredQueryManagementExternalRequestsEnabled);
    	
    	if(isStoredQueryManagementRequest && !isStoredQueryManagementExternalRequestsEnabled) { //  Ensure only requests to this SOE resource are passed through
            OWSExceptionCode owsCode = null;
            String detailMsg = "";

            if(!isStoredQueryManagementExternalRequestsEnabled) {
            	owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
                detailMsg = MessageResources.Current.getMessage(
                					Locale.ENGLISH, "error.storeQueryManagementNotAllowed");
            } else {
	            owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
	            detailMsg = MessageResources.Current.getMessage(
								Locale.ENGLISH, "error.missing.parameter.storedQuery");
            }
            
            // engMsg is always English, while l10nMsg uses the locale bound by
            // getAndBindRequestLanguage.
            String engMsg = MessageResources.Current.getMessage(
					Locale.ENGLISH, owsCode.getL10nMsgKey());
        	String l10nMsg = MessageResources.Current.getMessage(
        			owsCode.getL10nMsgKey());
        	
        	// The locator names the operation, found by a case-insensitive search; for example
        	// "REQUEST=DropStoredQuery&ID=q" gives "DropStoredQuery", and anything else in this
        	// branch gives "CreateStoredQuery".
        	throw new SOEException(
        			owsCode.getCode(), engMsg, l10nMsg, detailMsg,
        			request.toLowerCase().contains("request=dropstoredquery") ? "DropStoredQuery" : "CreateStoredQuery");
        }
    	
    	 boolean isDirectAccessEnabled = isDirectAccessEnabled(soeContext);
         boolean isStoredQueryGetRequest = isStoredQueryGetFeatureRequest(request);
     	 boolean isNotGetFeatureRequest = isNotGetFeatureRequest(request);
     	 
         wfsOpCtx.setDirectAccessEnabled(isDirectAccessEnabled);
         
         // Examples with direct access off: "request=GetCapabilities" passes as a non-GetFeature
         // request, "request=GetFeature&STOREDQUERY_ID=q1" passes as a stored query, and
         // "request=GetFeature&typeNames=x" falls through to the exception.
         if(isNotGetFeatureRequest || isDirectAccessEnabled || isStoredQueryGetRequest) { //  Ensure only requests to this SOE resource are passed through
             return true;
         }else {
             OWSExceptionCode owsCode = null;
             String detailMsg = "";

             if(!isDirectAccessEnabled) {
             	owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
                 detailMsg = MessageResources.Current.getMessage(
                 					Locale.ENGLISH, "error.directAccessNotEnabled");
             } else {
 	            owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
 	            detailMsg = MessageResources.Current.getMessage(
 								Locale.ENGLISH, "error.missing.parameter.directAccess");
             }
             
             String engMsg = MessageResources.Current.getMessage(
 					Locale.ENGLISH, owsCode.getL10nMsgKey());
         	String l10nMsg = MessageResources.Current.getMessage(
         			owsCode.getL10nMsgKey());
         	
         	// The exception's locator is "GetFeature", because only GetFeature requests reach this
         	// branch.
         	throw new SOEException(
         			owsCode.getCode(), engMsg, l10nMsg, detailMsg, "GetFeature");
         }

    }
    
    /**
     * The XML counterpart of the GET gate: it rejects stored query management elements when
     * external management is off, and GetFeature bodies containing a Query element when direct
     * access is off. Each helper parses the body again, and these exceptions carry no locator.
     */
    protected boolean checkIfPostRequestIsValidOrAllowed(WFSOperationContext wfsOpCtx, String request) {
    	SOEProcessContext soeContext = wfsOpCtx.getSoeContext();
    	boolean isStoredQueryManagementExternalRequestsEnabled = isStoredQueryManagementExternalRequestsEnabled(soeContext);
    	// Detection uses the fixed "wfs" prefix for CreateStoredQuery and DropStoredQuery,
    	// independent of the root namespace.
    	boolean isStoredQueryManagementPostRequest = isStoredQueryManagementPostRequest(request);
    	wfsOpCtx.setStoredQueryManagementExternalRequestsEnabled(isStoredQueryManagementExternalRequestsEnabled);
    	
    	//En: Ensure only requests to this SOE resource are passed through
        if(!isStoredQueryManagementExternalRequestsEnabled && isStoredQueryManagementPostRequest) {
            OWSExceptionCode owsCode = null;
            String detailMsg = "";

            if(!isStoredQueryManagementExternalRequestsEnabled) {
            	owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
                detailMsg = MessageResources.Current.getMessage(
                					Locale.ENGLISH, "error.storeQueryManagementNotAllowed");
            } else {
	            owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
	            detailMsg = MessageResources.Current.getMessage(
								Locale.ENGLISH, "error.missing.parameter.storedQuery");
            }
            
            String engMsg = MessageResources.Current.getMessage(
                					Locale.ENGLISH, owsCode.getL10nMsgKey());
            	String l10nMsg = MessageResources.Current.getMessage(
            			owsCode.getL10nMsgKey());
            	
            	throw new SOEException(
            			owsCode.getCode(), engMsg, l10nMsg, detailMsg);
            }
        
        boolean isDirectAccessEnabled = isDirectAccessEnabled(soeContext);
        // This is false only for a GetFeature element with a Query child, so a GetFeature that
        // holds only a stored query passes even without direct access.
        boolean hasNoGetFeatureQuery = hasNoGetFeatureQuery(request);
        wfsOpCtx.setDirectAccessEnabled(isDirectAccessEnabled);
        	//En: Without direct access, GetFeature requests containing a Query element are rejected
            if(!isDirectAccessEnabled && !hasNoGetFeatureQuery) {
                OWSExceptionCode owsCode = null;
                String detailMsg = "";

                if(!isDirectAccessEnabled) {
                	owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
                    detailMsg = MessageResources.Current.getMessage(
                    					Locale.ENGLISH, "error.directAccessNotEnabled");
                } else {
    	            owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
    	            detailMsg = MessageResources.Current.getMessage(
    								Locale.ENGLISH, "error.missing.parameter.directAccess");
                }
                
                String engMsg = MessageResources.Current.getMessage(
    					Locale.ENGLISH, owsCode.getL10nMsgKey());
            	String l10nMsg = MessageResources.Current.getMessage(
            			owsCode.getL10nMsgKey());
            	
            	throw new SOEException(
            			owsCode.getCode(), engMsg, l10nMsg, detailMsg);
            }
         // Reached only when neither rejection applied.
         return true;
    }

    /**
     * True when the lower-cased query string contains "request=createstoredquery" or
     * "request=dropstoredquery" anywhere, so parameter case and position do not matter.
     */
    private boolean isStoredQueryManagementRequest(String queryString) {
    	boolean isStoredQueryManagement = false;
    	
    	queryString = queryString.toLowerCase();
        if(queryString.contains("request=createstoredquery") || queryString.contains("request=dropstoredquery")){
        	isStoredQueryManagement = true;
        	
        }
        
        return isStoredQueryManagement;
    }
    
    /**
     * True only when "request=getfeature" appears and a parameter is named "storedquery_id", in
     * any case and order.
     */
    private boolean isStoredQueryGetFeatureRequest(String queryString) {
    	boolean isStoredQuery = false;
    	
    	queryString = queryString.toLowerCase();
        if(queryString.contains("request=getfeature")) {
        	// The string is split on '?' and '&' into parameters; startsWith requires the
        	// parameter name itself to be storedquery_id, for example
        	// "service=wfs&request=getfeature&storedquery_id=q1" gives true.
        	for(String param : queryString.split("[?&]")) {
        		if(param.startsWith("storedquery_id=")) {
        			isStoredQuery = true;
        		}
        	}
        }
        return isStoredQuery;
    }
    
    /**
     * A plain substring test, so any query containing "request=getfeature", including longer
     * operation names that start with it, counts as a GetFeature request.
     */
    private boolean isNotGetFeatureRequest(String queryString) {
    	boolean isNotGetFeature = false;
    	
    	queryString = queryString.toLowerCase();
        if(!queryString.contains("request=getfeature")) {
        	isNotGetFeature = true;
        }
        
        return isNotGetFeature;
    }
    
    /***********************************************************************************************
     * Xml POST Requests
     **********************************************************************************************/
    
    private String getVersionFromPostRequest(String requestXml) {
        // The body is parsed as UTF-8. Operations are checked in a fixed order and the first
        // element found supplies the version; if none match, or XPath evaluation fails, the result
        // is "2.0.0".
        Document xmlDom = XMLUtil.parse(
                new ByteArrayInputStream(requestXml.getBytes(Charset.forName("UTF-8"))));
        try {
	        // The prefix depends on the root namespace and is used only for GetCapabilities,
	        // DescribeFeatureType and GetFeature.
	        String wfsPrefix = findWfsNamespace(xmlDom);
	        
	        Node getCap = DOMUtil.getNode(xmlDom, wfsPrefix+":GetCapabilities");
	        if(getCap != null) {
	            return parseVersion(getCap);
	        }
	        Node descFeatureType = DOMUtil.getNode(xmlDom, wfsPrefix+":DescribeFeatureType");
	        if(descFeatureType != null) {
	            return parseVersion(descFeatureType);
	        }
	        Node getFeature = DOMUtil.getNode(xmlDom, wfsPrefix+":GetFeature");
	        if(getFeature != null) {
	            return parseVersion(getFeature);
	        }
	        // The remaining operations are looked up with the fixed "wfs" prefix, whatever the
	        // root namespace is.
	        Node createStQry = DOMUtil.getNode(xmlDom, "wfs:CreateStoredQuery");
	        if(createStQry != null) {
	            return parseVersion(createStQry);
	        }
	        Node dropStQry = DOMUtil.getNode(xmlDom, "wfs:DropStoredQuery");
	        if(dropStQry != null) {
	            return parseVersion(dropStQry);
	        }
	        Node listStQry = DOMUtil.getNode(xmlDom, "wfs:ListStoredQueries");
	        if(listStQry != null) {
	            return parseVersion(listStQry);
	        }
	        Node propValue = DOMUtil.getNode(xmlDom, "wfs:GetPropertyValue");
	        if(propValue != null) {
	            return parseVersion(propValue);
	        }
	        Node descStQueries = DOMUtil.getNode(xmlDom, "wfs:DescribeStoredQueries");
	        if(descStQueries != null) {
	            return parseVersion(descStQueries);
	        }
	        
	        return "2.0.0";
        } catch (XPathExpressionException ex) {
            return "2.0.0";
        }
    }
    
    /**
     * Returns "wfs" when the root element's namespace URI ends with "/2.0", and "wfs110"
     * otherwise, including when the root has no namespace; the prefix is used in the XPath
     * expressions passed to DOMUtil.getNode.
     */
    private String findWfsNamespace(Document xmlDom) {
    	
    	Element domEl = xmlDom.getDocumentElement();
        
    	String wfsPrefix = "wfs";
        String nsUri = domEl.getNamespaceURI();
        if(nsUri != null && nsUri.endsWith("/2.0")) {
        	wfsPrefix = "wfs";
        }else {
        	wfsPrefix = "wfs110";
        }
		
		return wfsPrefix;
	}
    
    
    /**
     * Callers pass nodes found by element name, so the cast holds for them; DOM's getAttribute
     * returns an empty string for a missing attribute, which callers then treat as no version.
     */
    private String parseVersion(Node nd) {
    	String versionNd = ((Element) nd).getAttribute("version");
        if(versionNd != null) {
            return versionNd;
        }
        return "2.0.0";
    }
    
    /**
     * Returns false only for a GetFeature request that contains a Query element.
     */
    private boolean hasNoGetFeatureQuery(String requestXml) {
    	// Query is searched below the GetFeature node; if there is no GetFeature element, or the
    	// XPath evaluation fails (the error is printed), the result is true, so the request is not
    	// rejected for direct access.
    	boolean hasNoQuery = true;
    	Document xmlDom = XMLUtil.parse(
                new ByteArrayInputStream(requestXml.getBytes(Charset.forName("UTF-8"))));
    	try {
    		String wfsPrefix = findWfsNamespace(xmlDom);
	        Node getFeature = DOMUtil.getNode(xmlDom, wfsPrefix+":GetFeature");
	        if(getFeature == null) {
	        	return hasNoQuery;
	        }
	        Node qNode = DOMUtil.getNode(getFeature, wfsPrefix+":Query");
	        if(qNode == null) {
	        	return hasNoQuery;
	        }
	        return false;
	    } catch (XPathExpressionException ex) {
	        ex.printStackTrace();
	        return hasNoQuery;
	    }
    }
    
    /**
     * True only when no GetFeature element is found under the detected prefix; an XPath failure is
     * printed and leaves the result false.
     */
    private boolean isNotGetFeaturePostRequest(String requestXml) {
    	boolean isNotStoredQueryGetFeature = false;
    	Document xmlDom = XMLUtil.parse(
                new ByteArrayInputStream(requestXml.getBytes(Charset.forName("UTF-8"))));
    	try {
    		String wfsPrefix = findWfsNamespace(xmlDom);
	        Node getFeature = DOMUtil.getNode(xmlDom, wfsPrefix+":GetFeature");
	        if(getFeature == null) {
	        	isNotStoredQueryGetFeature = true;
	        }
	    } catch (XPathExpressionException ex) {
	        ex.printStackTrace();
	    }
    	
        return isNotStoredQueryGetFeature;
    }
    
    /**
     * Returns true when either management element exists; a missing element or an XPath failure
     * (printed) gives false.
     */
    private boolean isStoredQueryManagementPostRequest(String requestXml) {
    	boolean isStoredQuery = false;
    	Document xmlDom = XMLUtil.parse(
                new ByteArrayInputStream(requestXml.getBytes(Charset.forName("UTF-8"))));
    	try {
	        Node getCreateStoredQuery = DOMUtil.getNode(xmlDom, "wfs:CreateStoredQuery");
	        Node getDropStoredQuery = DOMUtil.getNode(xmlDom, "wfs:DropStoredQuery");
	        if(getCreateStoredQuery != null || getDropStoredQuery != null) {
	        	return true;
	        }
	    } catch (XPathExpressionException ex) {
	        ex.printStackTrace();
	    }
    	
        return isStoredQuery;
    }
    
    
    /**
     * A null context or a missing attribute means disabled; a present attribute must be a Boolean,
     * otherwise the cast throws ClassCastException.
     */
    private boolean isDirectAccessEnabled(SOEProcessContext soeContext) {
    	
        if(soeContext == null) {
            return false;
        }
        
        Object enableDirectAccessAttribute = soeContext.getAttribute("enableDirectAccess");
        if(enableDirectAccessAttribute == null) {
            return false;
        }
        
        return (Boolean) enableDirectAccessAttribute;
    }
    
    /**
     * Follows the same rules as isDirectAccessEnabled: null context or missing attribute gives
     * false, and a non-Boolean value fails the cast.
     */
    private boolean isStoredQueryManagementExternalRequestsEnabled(SOEProcessContext soeContext) {
    	
        if(soeContext == null) {
            return false;
        }
        
        Object storedQueryManagementExternalRequestsAttribute = soeContext.getAttribute("storedQueryManagementExternalRequests");
        if(storedQueryManagementExternalRequestsAttribute == null) {
            return false;
        }
        
        return (Boolean) storedQueryManagementExternalRequestsAttribute;
    }
    
    /**
     * Get language from request and set it globally if all happens without error.
     */
    protected boolean getAndBindRequestLanguage(SOEProcessContext soeContext, SOERequestContext requestContext, List<String> path) {
        // The lookup can throw for an invalid LANGUAGE value before anything is bound; otherwise
        // the result is bound even when null, and the return value reports whether a locale was
        // found.
        Locale langLocale = checkRequestLanguage(soeContext, requestContext, path);
        MessageResources.Current.bind(soeContext.getMessageResources(), langLocale);
        return langLocale != null;
    }

    /**
     * Get and check if the request has a valid language request and if it is supported by the domains
     */
    private Locale checkRequestLanguage (SOEProcessContext soeContext, SOERequestContext requestContext, List<String> path) {
        // get request language (if defined)
        Locale langLocale = findLanguageInRequest(requestContext, path);
        // Without an explicit language, the locale already bound to MessageResources.Current is
        // checked instead.
        if(langLocale == null) {
            langLocale = MessageResources.Current.getLocale();
        }
        
        // check if the request language is supported
        InspireDomainInformation inspireDomainInformation = (InspireDomainInformation) soeContext.getAttribute(ATTRIBUTE_NAME_DOMAIN_INFO);
        // The upper-cased ISO3 code from LocaleUtil must appear in the domain's supported request
        // languages; otherwise the locale is discarded and the domain's default request language
        // is used.
        if(langLocale != null && !inspireDomainInformation.getSupportedRequestLanguages().contains(LocaleUtil.getISO3Code(langLocale).toUpperCase())) {
            langLocale = null;
        }
        if(langLocale == null) {
            langLocale = LocaleUtil.getLocaleForISOCode(inspireDomainInformation.getDefaultRequestLanguage());
        }

        return langLocale;
    }
    
    /**
     * Try to get language from request (if defined)
     */
    private Locale findLanguageInRequest (SOERequestContext requestContext, List<String> path) {
        // explicit LANGUAGE query parameter
        String lang = requestContext.getRequestQueryParam("LANGUAGE");
        // A non-empty LANGUAGE parameter takes precedence over the path and must resolve to a
        // locale, otherwise INVALID_PARAMETER_VALUE is thrown with locator "LANGUAGE".
        if(lang != null && lang.length() > 0) {
            Locale locale = LocaleUtil.getLocaleForISOCode(lang);
            if(locale == null) {
                OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
    			String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            	String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
                String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.languagecode", lang);
            	throw new SOEException(
            			owsCode.getCode(), engMsg, l10nMsg, detailMsg, "LANGUAGE");
            }
            return locale;
        }
        // otherwise the first path segment may name the language
        if(path.size() > 0) {
            // An unrecognized first path segment is not an error: it returns null, so
            // checkRequestLanguage falls back to the bound or default locale.
            String langPart = path.get(0);
            Locale locale = LocaleUtil.getLocaleForISOCode(langPart);
            if(locale == null) {
                return null;
            }
            return locale;
        }
        
        return null;
    }
    
    /**
     * Always throws NO_APPLICABLE_CODE; the detail message embeds the dataset id and is not
     * localized.
     */
    protected void throwSOEExceptionThatNoDatasetCouldBeFound(String requestedDatasetId) {
        String msg = String.format("cannot find the predefined dataset requested '%s'", requestedDatasetId);
        OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, msg);
    }
    
    /**
     * A new XtraServerClient is created on each call and gets the whole operation context.
     */
    protected void queryXtraServer(OperationContext wfsOpCtx) {
        XtraServerClient xsClient = new XtraServerClient();
        xsClient.queryXtraServer(wfsOpCtx);
    }
    

}
