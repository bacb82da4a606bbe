package com.esri.a4i.ifc.soe.view;

import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.view.handler.InMemoryBinaryResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Enables access to a legend file, that can be downloaded to a third party WMS client.
 */
public class CustomLegendGraphic {

	/** On the local file system: the path of the legend graphic file. (null if not available)*/
	private String fileName;
	
	/** On the web server the virtual address, where third party clients can download the legend graphic from. (null if not available)*/
	private String url;
	
	/**
	 * @param layer value of the layer request parameter
	 * @param language request language information 
	 * @param style the style identifier
	 * @param virtualOutputDirectory MapServer directory, that is served by the web server as virtual directory
	 */
	public CustomLegendGraphic(String layer, String language, String style, String virtualOutputDirectory, String configurationName, String serviceType) {
		super();
		constructUrl(layer, language, style, virtualOutputDirectory, configurationName, serviceType);
	}
	
	/**
	 * @param layer value of the layer request parameter
	 * @param language request language information 
	 * @param style the style identifier
     * @param physicalServiceOutputDir physical path to MapServer service directory, that is served by the web server as virtual directory
	 */
	public CustomLegendGraphic(String layer, String language, String style, File physicalServiceOutputDir, String configurationName, String serviceType) {
		super();
		constructFileName(layer, language, style, physicalServiceOutputDir, configurationName, serviceType);
	}

	/** constructor helper method */
	private void constructFileName(String layer, String language, String style, File physicalServiceOutputDir, String configurationName, String serviceType) {
		style = style.replace(":", "_");

		fileName = physicalServiceOutputDir.toString() + "\\" + configurationName + "_" + serviceType + "_legends\\" + (layer + "_" + language + "_" + style).toLowerCase()+".png";
		fileName = MessageUtil.checkSepartor(fileName);
	}
	
	/** constructor helper method */
	private void constructUrl(String layer, String language, String style, String mapServerOutputDirectory, String configurationName, String serviceType) {
		style = style.replace(":", "_");

		url = mapServerOutputDirectory + "/" + configurationName + "_" + serviceType + "_legends/" + (layer + "_" + language + "_" + style).toLowerCase() +".png";
	}

	/**
	 * Checks existence of legendfile in the MapServer output directory.
	 * @return true if legend file is already available
	 */
	public boolean isLegendGraphicExisting() {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Reads the legend graphic file as a PNG response.
	 */
	public InMemoryBinaryResponse getImage() throws Exception {
		File file = new File(fileName);
		return createInMemoryBinaryResponse(file);
	}
	
	/** 
	 * @return the URL of the legend graphic on the web server
	 */
	public String getUrlStylePath(){
		return url;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	private InMemoryBinaryResponse createInMemoryBinaryResponse(File file) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		copyStream(new FileInputStream(file), byteArrayOutputStream);
		final byte[] imageData = byteArrayOutputStream.toByteArray();
		return new InMemoryBinaryResponse(imageData, "image/png");
	}
	
	private static void copyStream(InputStream source, OutputStream destination) throws Exception {
		byte[] buf = new byte[16384];
		int len;
		while ((len = source.read(buf)) > 0) {
			destination.write(buf, 0, len);
		}
		source.close();
		destination.close();
	}
}
