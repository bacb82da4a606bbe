package com.esri.a4i.soe.config.atom;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.common.xml.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Base class that provides common functionality for reading/writing Atom
 * documents from/to different sources.
 *
 */
public abstract class BaseAtomSource implements AtomSource {

	@Override
	public abstract Document read(String atomFilePath);

	/* (non-Javadoc)
	 * @see com.esri.a4i.soe.config.atom.AtomSource#write(org.w3c.dom.Document, java.lang.String)
	 */
	@Override
	public boolean write(Document doc, String atomOutputFilePath) {
		// The result flag is set to true only once the document bytes have been written.
		boolean finalResult = false;
		File atomOutputFile = new File(atomOutputFilePath);
		FileOutputStream fos = null;
		// Set only when this call created the file or deleted the old one; an existing file that
		// cannot be deleted is never written to.
		boolean outputFileNewlyCreatedOrDeleted = false;

		try {
			// Create new file if not already exist.
			if (!atomOutputFile.exists()) {
				try {
					outputFileNewlyCreatedOrDeleted = true;
					atomOutputFile.createNewFile();
				} catch (IOException e) {
					return false;
				}
			} else {
				// If the file exists, delete it and create a brand new file.
				if (atomOutputFile.delete()) {
					outputFileNewlyCreatedOrDeleted = true;
					atomOutputFile.createNewFile();
				}
			}

			//continue writing if the file is new (recent deletion and recreation)
			if (atomOutputFile.canWrite() && outputFileNewlyCreatedOrDeleted) {
				fos = new FileOutputStream(atomOutputFile);
				fos.write(XMLUtil.serializeToBytes(doc, false, null));
				finalResult = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Close errors are swallowed so they cannot replace the outcome of the write.
			if (fos != null) {
				try {
					fos.close();

				} catch (IOException e) {
				}
			}
		}

		return finalResult;
	}

	/* (non-Javadoc)
	 * @see com.esri.a4i.soe.config.atom.AtomSource#write(com.esri.a4i.soe.config.atom.AtomProcessingContext)
	 */
	@Override
	public boolean write(AtomProcessingContext atomProcessingContext) {
		// The output path is stored on the context before any file work, so it is set even when
		// the copy fails.
		String atomOutputFilePath = getOutputFilePath(atomProcessingContext.getAtomOutputDirectory(),
				atomProcessingContext.getAtomInputFileName());
		atomProcessingContext.setAtomOutputFilePath(atomOutputFilePath);
		boolean finalResult = false;
		File atomOutputFile = new File(atomOutputFilePath);
		Logger logger =  atomProcessingContext.getLogger();
		FileOutputStream fos = null;
		FileInputStream fis = null;

		//Alternate process. if file is existed then delete the file and create brand new file.
		if (atomOutputFile.exists()) {
			if(!atomOutputFile.delete()){
				logger.error(atomOutputFilePath+" file could not be deleted.");
				return finalResult;
			}
		}

		try {
			atomOutputFile.createNewFile();
		} catch (IOException e) {
			logger.error("IOException while creating properties file. Error message is {0}", e);
			return finalResult;
		}

		//continue writing if the file is new (recent deletion and recreation)
		if (atomOutputFile.canWrite()) {
			try {

				fos = new FileOutputStream(atomOutputFile);
				File atomInputFile = new File(atomProcessingContext.getAtomInputFilePath());
				// The input must be a readable regular file; otherwise false is returned and the
				// newly created empty output file is left in place.
				if(atomInputFile.exists() && atomInputFile.isFile() && atomInputFile.canRead()){
					fis = new FileInputStream(atomInputFile);
					int c;
					// Byte-for-byte copy: the output is the input file unchanged.
					while ((c = fis.read()) != -1) {
						fos.write(c);
					}
				}else{
					return finalResult;
				}

				// Reached only after the whole input has been copied.
				finalResult = true;
			} catch (FileNotFoundException e) {
				logger.error("FileNotFoundException while storing user's default properties. error message is {0}", e);
			} catch (IOException e) {
				logger.error("IOException while storing user's default properties. error message is {0}" , e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			logger.error(atomOutputFilePath+" could not write file.");
		}

		return finalResult;
	}

	/**
	 * Get the path for the specified file name given the output directory.
	 * Uses {@link File#separator} to obtain platform specific file separator.
	 *
	 * @param outputDirectory directory the file is in.
	 * @param fileName        name of the file.
	 * @return file path.
	 */
	protected String getOutputFilePath(String outputDirectory, String fileName) {
        // Parts are joined as given, e.g. "out/" and "a.xml" give "out//a.xml" on Unix.
        StringBuilder sb = new StringBuilder();
		sb.append(outputDirectory).append(File.separator).append(fileName);
		return sb.toString();
	}

}
