package com.esri.a4i.soe.download.handler.realtime;

import com.esri.a4i.soe.api.IOperationHandler;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.OperationContext;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.util.ResponseUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * GetCapabilities operation handler
 * 
 */
public class CachedGetCapabilitiesOperationHandler implements IOperationHandler {
	
	private SOEProcessContext soeProcessContext = null;

	private Logger logger = null;
	private InspireDomainInformation domainInfos = null;
	
	public static final String ATTRIBUTE_NAME_DOMAIN_INFO  = "inspireDomainInformation";


	/**
	 * This must build the same name as CacheGetCapabilitiesResponseHandler, or the written cache
	 * is never found. Example: "1.1.0" and "eng" give "GetCapabilities110_ENG.xml".
	 */
	private String constructGetCapabilitiesFilename( String version, String language) {
		return "GetCapabilities" + fileNamePart( version.replace(".", "") ) + "_" + fileNamePart( language.toUpperCase() ) + ".xml";
	}

	private String fileNamePart( String value ) {
		return value.replace('/', '_').replace('\\', '_');
	}

	/**
	 * The version is the request's (GET parameter or POST attribute, 2.0.0 when absent), as the
	 * caching handler uses it. A missing or blank LANGUAGE falls back to the domain's current
	 * request language, so domainInfos must be set first.
	 */
	private String constructGetCapabilitiesFilename( SOERequestContext requestContext, String version) {
		String language = requestContext.getRequestQueryParam("LANGUAGE");
		if ( null == language || language.trim().length() == 0 ) {
			language = domainInfos.getCurrentRequestLanguage();		
		}
		return constructGetCapabilitiesFilename(version, language);
	}
	
	/**
	 * This method returns the handle of the capabilities directory. If no such directory exists, it will be created.
	 * 
	 * @param physicalOutputDirectoryName The name of the capabilities directory in the physical repository, {@link String}
	 * @return The {@link File} handle of the directory
	 */
	private File getOrCreatePhysicalViewServiceCapabilitiesDirectory(String physicalOutputDirectoryName) {
		File directory = new File(physicalOutputDirectoryName);
		if (!directory.exists()) {
			if(logger.isInfoEnabled()) logger.info("create dir {0}", physicalOutputDirectoryName);
			directory.mkdir();
		} else {
			if(logger.isInfoEnabled()) logger.info("dir already exists {0}", physicalOutputDirectoryName);
		}
		return directory;
	}	
	
	private String constructCustomGetCapabilitiesFilename( String version, String language) {
		return new StringBuilder().append("GetCapabilities").append( fileNamePart( version.replace(".", "") ) ).append("_").append( fileNamePart( language.toUpperCase() ) ).append("_custom").append(".xml").toString();
	}		
	
	
	private String constructCustomGetCapabilitiesFilename( SOERequestContext requestContext, String version) {
		String language = requestContext.getRequestQueryParam("LANGUAGE");
		if ( null == language || language.trim().length() == 0 ) {
			language = domainInfos.getCurrentRequestLanguage();		
		}
		return constructCustomGetCapabilitiesFilename(version, language);
	}
	
	/**
	 * This method builds the name of the directory storing the cached capabilities documents
	 * 
	 * @return The name of the physical directory, {@link String}
	 * @throws IOException Thrown if a problem occurs querying the server object
	 */
	private String constructPhysicalViewServiceCapabilitiesDirectoryName() throws IOException {
		return this.soeProcessContext.getPhysicalOutputDirectory() + this.soeProcessContext.getServerObjectHelper().getServerObject().getConfigurationName().replace("/", "_") + "_" + this.soeProcessContext.getServerObjectHelper().getServerObject().getTypeName() + "_inspiredownload";
	}	
	
	/**
	 * This method reads the GetCapabilities document from the given stream.
	 * 
	 * @param in A {@link FileInputStream} with position at the start.
	 * @return A {@link byte} array containing the bytes representing the complete response, or null if reading fails
	 */
	private byte[] getBytesFromExistingWMSCapDoc(FileInputStream in) {
		byte[] bytes;
		try{
			// For a FileInputStream at the start, available() is the file length. The loop also
			// stops at end of stream, so a file that shrinks while being read leaves trailing zero
			// bytes.
			bytes = new byte[in.available()];
	        DataInputStream dis = new DataInputStream(in); 
	        int read = 0;
	        int numRead = 0;
	        while (read < bytes.length && (numRead=dis.read(bytes, read, bytes.length-read)) >= 0) {
	            read = read + numRead;
	        }
	        return bytes;
	        
		} catch(Exception e) {
			this.logger.error("cannot read from FileInputStream.", new Object[]{e});
		}
		return null;
	}		
	
	/**
	 * @see IOperationHandler#execute(OperationContext)
	 */
	@Override
	public void execute(OperationContext operationCtx) {
		this.soeProcessContext = operationCtx.getSoeContext();
		this.logger = soeProcessContext.getLogger();

		// This must run before any file name is built, because the language fallback reads
		// domainInfos.
		this.domainInfos = (InspireDomainInformation)  soeProcessContext.getAttribute( ATTRIBUTE_NAME_DOMAIN_INFO );
		
		operationCtx.setInspireDomainInformation( this.domainInfos );	
		
		String physicalOutputDirectoryName = "";
		try {
			physicalOutputDirectoryName = constructPhysicalViewServiceCapabilitiesDirectoryName();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		File directory = getOrCreatePhysicalViewServiceCapabilitiesDirectory(physicalOutputDirectoryName);
				
		SOERequestContext requestContext = operationCtx.getRequestContext();		

		String customFileName = constructCustomGetCapabilitiesFilename(requestContext, operationCtx.getRequestVersion());
		File capDoc = new File(directory, customFileName);
		boolean capabilitiesExist = capDoc.exists();
		if(logger.isInfoEnabled()) logger.info("the custom capabilities document path is {0}, file exists: {1}", capDoc.getAbsolutePath(), capabilitiesExist);			
			
		
		// The generated name is checked only when no custom document exists, so capDoc ends up on
		// whichever file was found.
		if(!capabilitiesExist) {
	
			String fileName = constructGetCapabilitiesFilename(requestContext, operationCtx.getRequestVersion());
	
			capDoc = new File(directory, fileName);
			capabilitiesExist = capDoc.exists();
			if(logger.isInfoEnabled()) logger.info("the calculated capabilities document path is {0}, file exists: {1}", capDoc.getAbsolutePath(), capabilitiesExist);			
		}

		//The WFS getCapabiltiesDocument does not exist yet
		if ( !capabilitiesExist ) {
			//execute actual GetCapabilities answers and write to cache
			CacheGetCapabilitiesResponseHandler cachedResponseHandler = new CacheGetCapabilitiesResponseHandler();
			// The caching handler writes the file that capDoc now points to, instead of writing to
			// the response.
			operationCtx.setResponseHandler(cachedResponseHandler);
			
			String language = requestContext.getRequestQueryParam("LANGUAGE");
			if ( null == language || language.trim().length() == 0 ) {
				language = domainInfos.getCurrentRequestLanguage();		
			}
			// Sets the language that the caching handler uses for its file name, so it writes
			// under the name read back below.
			operationCtx.setRequestLanguage(language);
			
			GetCapabilitiesOperationHandler cachedGetCapHandler = new GetCapabilitiesOperationHandler();		
			cachedGetCapHandler.execute(operationCtx);
		}

		requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml"));
		if(logger.isInfoEnabled()) logger.info("Get bytes from existing document and putting to response.");
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream( capDoc );
		} catch (FileNotFoundException fnfe) {
			// A document that is missing here, e.g. one being replaced, is reported as an OWS
			// exception rather than sent as an empty response.
			throw new SOEException(OWSExceptionCode.NO_APPLICABLE_CODE.getCode(), MessageResources.Current.getMessage("error.unknown", fnfe), fnfe);
		}
		requestContext.setResponse( getBytesFromExistingWMSCapDoc( fileInputStream ) );
		operationCtx.setResponseSent(true);
		try {
			if ( fileInputStream != null )
				fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
				
	}

}
