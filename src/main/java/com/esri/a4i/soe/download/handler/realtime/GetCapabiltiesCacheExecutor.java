/*
 * Runnable that fills the GetCapabilities cache once, after a pause of up to 30 seconds. For each
 * version and each language in the comma-separated supportedLanguages attribute, it builds a GET
 * request context and runs GetCapabilitiesOperationHandler with a
 * CacheGetCapabilitiesResponseHandler. That handler writes the document into the cache directory
 * unless a custom document for the same version and language exists. The constructor reads the
 * flags and languages from the process context once, and run binds the logger and each job's
 * message resources around the work.
 */
package com.esri.a4i.soe.download.handler.realtime;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.util.LanguageCode;
import com.esri.a4i.soe.download.handler.WFSOperationContext;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class calls GetCapabiltiesOperationHandler to generate the GetCapabilties answer into cache.
 * 
 * For each language and each version the GetCapabilties is produced (if not already exists).
 * 
 *
 */
public class GetCapabiltiesCacheExecutor implements Runnable {

	private SOEProcessContext soeProcessContext = null;

	private Logger logger = null;
	/**
	 * Shared by all instances and filled once by the static block, so run goes through 1.1.0
	 * first, then 2.0.0.
	 */
	private static ArrayList<String> versions = new ArrayList<String>();
	/**
	 * Stays empty when the attribute is missing or blank, and then run logs start and end but
	 * produces no documents.
	 */
	private ArrayList<LanguageCode> supportedLanguages = new ArrayList<LanguageCode>();
	
	static {
		versions.add("1.1.0");
		versions.add("2.0.0");
	}

	public static final String ATTRIBUTE_NAME_DOMAIN_INFO  = "inspireDomainInformation";
	
	private MessageResources messageResources = null;
	boolean isDirectAccessEnabled = false;
	boolean enableStoredQueryManagementExternalRequests = false;
	
	public GetCapabiltiesCacheExecutor( SOEProcessContext soeProcessContext) {
		this.soeProcessContext = soeProcessContext;
		this.logger = soeProcessContext.getLogger();
		this.messageResources = soeProcessContext.getMessageResources();
		this.isDirectAccessEnabled = isDirectAccessEnabled(soeProcessContext);
		this.enableStoredQueryManagementExternalRequests = isStoredQueryManagementExternalRequestsEnabled(soeProcessContext);
		String languages = (String) soeProcessContext.getAttribute( "supportedLanguages" );
		
		if ( null != languages && languages.trim().length() > 0 ) {
			// "en,de" gives two entries, each holding its ISO2 code and the upper-cased ISO3 code
			// that LocaleUtil maps it to.
			String[] langs = languages.split(",");
			for ( String lang : langs ) {
				LanguageCode lc = new LanguageCode();
				lc.setIso2(lang);
				lc.setIso3( LocaleUtil.getISO3Code(lang).toUpperCase() );
				supportedLanguages.add(lc);
			}
		}
	}	
	
	/**
	 * Calculates if server object supports direct access method
	 * 
	 * @return boolean indication that server object supports direct access method
	 */
	private boolean isDirectAccessEnabled(SOEProcessContext soeContext) {
		if (soeContext == null)
			return false;
		Object enableDirectAccessAttribute = soeContext.getAttribute("enableDirectAccess");
		if (enableDirectAccessAttribute == null)
			return false;
		
		// A null attribute gives false; any other value must be a Boolean, or the cast fails in
		// the constructor.
		return (Boolean)enableDirectAccessAttribute;
	}


	/**
	 * Calculates if server object supports external stored query management method
	 * 
	 * @return boolean indication that server object supports external stored query management method
	 */
	private boolean isStoredQueryManagementExternalRequestsEnabled(SOEProcessContext soeContext) {
		if (soeContext == null)
			return false;
		Object storedQueryManagementExternalRequestsAttribute = soeContext.getAttribute("storedQueryManagementExternalRequests");
		if (storedQueryManagementExternalRequestsAttribute == null)
			return false;
		
		return (Boolean)storedQueryManagementExternalRequestsAttribute;
	}

	/**
	 * calls xtraserver getCapabilties to generate cache
	 */
	@Override
	public void run() {
		synchronized( this ) {
			try {
				// Returns after 30000 ms or earlier on a notify on this instance; an interrupt
				// ends run before any cache is produced.
				this.wait(30 * 1000);
			} catch (InterruptedException e) {
				// nothing to do
				return;
			}
		}

		// Bound for this thread so that code using Logger.Current logs through this logger; the
		// outer finally unbinds it.
		Logger.Current.bind(logger);
		
		try {
			String fixedParams = "SERVICE=wfs&REQUEST=getcapabilities";

			logger.info("start fetching cache jobs");
			for( String version : versions ) {
				for (LanguageCode lc : supportedLanguages) {
					//for version check if cache exists
					String iso3Lang = lc.getIso3();
					StringBuilder requestString = new StringBuilder();
					requestString.append( fixedParams );
					requestString.append( "&" ).append( "VERSION=" ).append( version );
					// For version 2.0.0 the string becomes
					// "SERVICE=wfs&REQUEST=getcapabilities&VERSION=2.0.0&LANGUAGE=" followed by
					// the entry's ISO3 code.
					requestString.append( "&" ).append( "LANGUAGE=" ).append( iso3Lang );
	
					logger.info("CHECKING CACHE JOB '{0}'",version + "-" + iso3Lang);
					try {
						SOERequestContext soeRequestCtx = new SOERequestContext( "GET", new String[]{} );
						soeRequestCtx.setStreamingResponse( false );
					
						WFSOperationContext operationCtx = new WFSOperationContext( soeRequestCtx, soeProcessContext);
						operationCtx.setPostRequest(false);
						// The cache response handler takes its file names from the request version
						// and language, so both are set directly rather than parsed from the empty
						// parameter array.
						operationCtx.setRequestVersion( version );
						operationCtx.setRequestLanguage(iso3Lang);
						operationCtx.setDirectAccessEnabled( isDirectAccessEnabled );
						operationCtx.setStoredQueryManagementExternalRequestsEnabled( this.enableStoredQueryManagementExternalRequests );

						InspireDomainInformation domainInfos = (InspireDomainInformation)  soeProcessContext.getAttribute( ATTRIBUTE_NAME_DOMAIN_INFO );
						//bind language
						MessageResources.Current.bind(this.messageResources, new Locale(lc.getIso2()));
						operationCtx.setInspireDomainInformation( domainInfos );					
					
						operationCtx.setRequestString(requestString.toString());
						CacheGetCapabilitiesResponseHandler cachedResponseHandler = new CacheGetCapabilitiesResponseHandler();
						operationCtx.setResponseHandler(cachedResponseHandler);				
	
						GetCapabilitiesOperationHandler cachedGetCapHandler = new GetCapabilitiesOperationHandler();		
						cachedGetCapHandler.execute(operationCtx);
					} catch(Throwable e) {			
						logger.error("ERROR CACHE JOB: {0}, Msg: {1}", version + "-" + iso3Lang, e);
					} finally {
						MessageResources.Current.unbind();
					}
				} // for languages
			} //for version		
		} catch(Throwable e) {			
			logger.error("unexpected exception in getcapabilties cache production, Msg: {0}", new Object[]{e});
		} finally {
		    Logger.Current.unbind();		
		}
		// Reached even after an outer failure has been logged, and after the thread's logger
		// binding has been removed.
		logger.info("all getcapabilties cache jobs produced");
	}

}
