/*
 * Reads Atom documents from the local file system by parsing the file at the given path into a DOM
 * document; writing is inherited from the base source.
 */
package com.esri.a4i.soe.config.atom;

import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.xml.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * File system source for reading/writing Atom documents.
 *
 */
public class FileAtomSource extends BaseAtomSource   {

	@Override
	public Document read(String atomFilePath) {
		Document doc = null;
		File atomFile = new File(atomFilePath);
		// A missing, non-regular or unreadable file yields null rather than an exception.
		if(atomFile.exists() && atomFile.isFile() && atomFile.canRead()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(atomFile);
				doc = XMLUtil.parse(in);
			} catch (IllegalStateException ise) {
				// Parse and I/O failures are wrapped in SOEException with the cause kept.
				throw new SOEException("error while loading a4i atom files. Error message is {0}", ise.getMessage(), ise);
			} catch (IOException e) {
				throw new SOEException("error while loading a4i atom files. Error message is {0}", e.getMessage(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {}
				}
			}
		}
		return doc;
	}
}
