/*
 * Locates a prebuilt PNG legend for a layer, language and style in the map server output directory
 * and loads it into memory. The path is fixed once in the constructor. isLegendGraphicExisting
 * checks it on disk, getImage reads the whole file into an InMemoryBinaryResponse typed image/png,
 * and getUrlStylePath gives the same path with forward slashes.
 */
package com.esri.a4i.soe.view;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.view.handler.InMemoryBinaryResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomLegendGraphic {

	private String fileName;


	public CustomLegendGraphic(final String layer, final String language, final String style,
			final String mapServerOutputDirectory) {
	   constructFileName(layer, language, style, mapServerOutputDirectory);
	}



   /**
    * Legend outputname is constructed according the following naming convention: layer_language_style.png
    * 
    * @param layer
    * @param language
    * @param style
    * @param mapServerOutputDirectory
    */
   private void constructFileName(final String layer, final String language, String style,
         final String mapServerOutputDirectory) {
      // Colons in the style become underscores before the name part is lowercased. For example,
      // layer "LU", language "DE" and style "ns:default" under directory d give d +
      // "lu_de_ns_default.png". The directory is concatenated as given and is not lowercased.
      style = style.replace(":", "_");
      this.fileName = MessageUtil.checkSeparator(mapServerOutputDirectory
            + (layer + "_" + language + "_" + style).toLowerCase() + ".png");
   }


	public boolean isLegendGraphicExisting() {
		File file = new File(fileName);
		return file.exists();
	}

	public InMemoryBinaryResponse getImage() throws Exception {
		final File file = new File(fileName);
		return createInMemoryBinaryResponse(file);
	}

	private InMemoryBinaryResponse createInMemoryBinaryResponse(final File file) throws Exception {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		copyStream(new FileInputStream(file), byteArrayOutputStream);
		final byte[] imageData = byteArrayOutputStream.toByteArray();
		return new InMemoryBinaryResponse(imageData, "image/png");
	}

	private static void copyStream(final InputStream source, final OutputStream destination) throws Exception {
		final byte[] buffer = new byte[16384];

		int len;
		while ((len = source.read(buffer)) > 0) {
			destination.write(buffer, 0, len);
		}

		source.close();
		// Both streams are closed here once the copy ends, so the caller reads the bytes only
		// after this returns.
		destination.close();
	}

	/**
	 * This technique works under windows as well as under linux-system in url usage.
	 */
	public String getUrlStylePath() {
		return fileName.replaceAll("\\\\", "/");
	}

	public String getFileName() {
		return fileName;
	}

}
