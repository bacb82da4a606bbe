package com.esri.a4i.soe.download.handler.realtime;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.OperationContext;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.download.handler.WFSDOMOperationHandler;
import com.esri.a4i.soe.download.handler.WFSResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

/**
 * GetCapabilities
 * 
 */
public class CacheGetCapabilitiesResponseHandler extends WFSResponseHandler {

	private WFSDOMOperationHandler wfsDOMOperationHdlr = null;
	private SOEProcessContext soeContext = null;
	private Logger logger = null;

	/**
	 * Builds the capabilities document and writes it to the cache directory instead of the
	 * response. Exceptions of the build (such as a refused version) reach the caller as on the
	 * uncached path, and so does a document that cannot be written.
	 */
	@Override
	public void handleResponse(OperationContext operationCtx) {
		String xtraServerResponse = operationCtx.getResponseString();
		wfsDOMOperationHdlr = new WFSDOMOperationHandler();
		soeContext= operationCtx.getSoeContext();
		this.logger = soeContext.getLogger();
		FileOutputStream out = null ;
		File directory ;
		try { 
			String physicalOutputDirectoryName = constructPhysicalViewServiceCapabilitiesDirectoryName();
			directory = getOrCreatePhysicalViewServiceCapabilitiesDirectory(physicalOutputDirectoryName);
			
			String customFileName = constructCustomGetCapabilitiesFilename(operationCtx.getRequestVersion(), operationCtx.getRequestLanguage());
			File capDocCustom = new File(directory, customFileName);
			boolean customCapabilitiesExist = capDocCustom.exists();
			if(logger.isInfoEnabled()) logger.info("the custom capabilities document path is {0}, file exists: {1}", capDocCustom.getAbsolutePath(), customCapabilitiesExist);
			// A custom document for the same version and language takes precedence, so nothing is
			// generated or written.
			if ( customCapabilitiesExist ) {
				return;
			}
			
			byte[] wfsResponse = null;
			try {
				wfsResponse = wfsDOMOperationHdlr.buildGetCapabilitiesResponse(operationCtx, xtraServerResponse); 
			} catch (XPathExpressionException xe) {
				logger.error("Error occurred while handling GetCapability response in soe.", xe.getMessage());
				throwGenericOWSException(xe);
			} catch (IOException e) {
				logger.error("Error occurred while handling GetCapability response in soe.", e.getMessage());
				throwGenericOWSException(e);
			}
			
			String fileName = constructGetCapabilitiesFilename( operationCtx.getRequestVersion(), operationCtx.getRequestLanguage());
			File capDoc = new File( directory, fileName );
			boolean capabilitiesExist = capDoc.exists();
			if(logger.isInfoEnabled()) logger.info("the calculated capabilities document path is {0}, file exists: {1}", capDoc.getAbsolutePath(), capabilitiesExist);			
			
			// replace an already cached document
			if ( capabilitiesExist )
				capDoc.delete();
			
			out = new FileOutputStream(capDoc);
			out.write(wfsResponse);
			
		} catch (IOException e) {
			// failures while writing the cache are logged and reported as an OWS exception
			logger.error("Error occurred while caching GetCapability response in soe: {0}", e.getMessage());
			throwGenericOWSException(e);
		} finally {
			if ( out != null )
				try {
					out.close();
				} catch (IOException e) {
					logger.error("Error occurred while caching GetCapability response in soe.", e.getMessage());		
				}
		}
	}
	
	/**
	 * Example: version "2.0.0" and language "ger" give "GetCapabilities200_GER_custom.xml". This
	 * must match the name CachedGetCapabilitiesOperationHandler looks up.
	 */
	private String constructCustomGetCapabilitiesFilename( String version, String language) {
		return new StringBuilder().append("GetCapabilities").append( fileNamePart( version.replace(".", "") ) ).append("_").append( fileNamePart( language.toUpperCase() ) ).append("_custom").append(".xml").toString();
	}		

	private String constructGetCapabilitiesFilename( String version, String language) {
		return "GetCapabilities" + fileNamePart( version.replace(".", "") ) + "_" + fileNamePart( language.toUpperCase() ) + ".xml";
	}	

	/**
	 * Slashes in request values become '_' so the name cannot point into another directory.
	 */
	private String fileNamePart( String value ) {
		return value.replace('/', '_').replace('\\', '_');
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
			// mkdir creates only the last level, so the parent must already exist. Its result is
			// not checked.
			directory.mkdir();
		} else {
			if(logger.isInfoEnabled()) logger.info("dir already exists {0}", physicalOutputDirectoryName);
		}
		return directory;
	}
	
	/**
	 * This method builds the name of the directory storing the cached capabilities documents
	 * 
	 * @return The name of the physical directory, {@link String}
	 * @throws IOException Thrown if a problem occurs querying the server object
	 */
	private String constructPhysicalViewServiceCapabilitiesDirectoryName() throws IOException {
		// The parts are joined with no separator, so the physical output directory must end with
		// one. Example: configuration "folder/svc" gives "folder_svc_<type>_inspiredownload".
		return this.soeContext.getPhysicalOutputDirectory() + this.soeContext.getServerObjectHelper().getServerObject().getConfigurationName().replace("/", "_") + "_" + this.soeContext.getServerObjectHelper().getServerObject().getTypeName() + "_inspiredownload";
	}	
		
}
