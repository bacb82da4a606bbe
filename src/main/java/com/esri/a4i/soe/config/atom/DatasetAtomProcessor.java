/*
 * Reads a dataset Atom feed through the context's source, validates it, rewrites its feed id and
 * up link, writes it to the output location, and turns each entry into one download-info JSON
 * object appended to the caller's array. processDataset drives the work and calls
 * processDatasetEntry for each entry. Feed-level problems throw at once, while entry failures
 * collect in a shared buffer so every entry is checked before one exception is raised.
 */
package com.esri.a4i.soe.config.atom;

import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Validate and process Dataset Atom document.
 *
 */
public class DatasetAtomProcessor extends AtomProcessor {

  /**
   * Reset to an empty builder just before the entry loop in processDataset; processDatasetEntry
   * appends one line per failing entry.
   */
  private StringBuilder validationError = null;
  DatasetAtomProcessor(AtomProcessingContext atomProcessingContext) {
    super(atomProcessingContext);
    atomSource = atomProcessingContext.getAtomSource();
    atomJsonWriter = atomProcessingContext.getAtomJsonWriter();
    this.atomProcessingContext = atomProcessingContext;
    namespaceContext = atomProcessingContext.getNamespaceContext();
  }

  /**
   * Validate and process Dataset Atom document.
   *
   *
   * @param downloadInfos receives one download info object per dataset entry
   * @param datasetInputFileName name of the dataset Atom input file
   * @param upLink value for the href of the feed's "up" link
   * @return the URL of the dataset feed
   * @throws XPathExpressionException
   */
  public String processDataset(JSONArray downloadInfos, String datasetInputFileName, String upLink) throws XPathExpressionException {

    /*
     *  Validate the dataset xml
     */
    Document datasetDoc = null;
    // A read failure and a null document (file absent, not a regular file or unreadable) both end
    // in the same invalid-file validation error.
    try {
    	datasetDoc = atomSource.read(makeInputFilePath(datasetInputFileName));
    } catch(SOEException soex) {
    	throwValidationException("validation.failed.invalidDatasetFile");
    }

    if(datasetDoc == null) {
    	throwValidationException("validation.failed.invalidDatasetFile");
    }

    validate(datasetDoc, "dataset", "validation.failed.datasetAtom", "feed", datasetInputFileName);

    /*
     * Replace <id> of feed.
	 * Replace <link href> of service.
     */
    Node feedId = getNode(datasetDoc, "atom:feed/atom:id");
    // The new feed id keeps only the file name of the old id and is rebuilt as an Atom URL; that
    // file name also names the output file and is passed to each entry's checks.
    String datasetFeedId = getFileName(readNodeValue(feedId));
    String datasetFeedUrl = makeAtomUrl(datasetFeedId);
    feedId.setTextContent(datasetFeedUrl);

    Node upLinkNd = getNode(datasetDoc, "atom:feed/atom:link[@rel='up']");
		if(upLinkNd != null) {
      NamedNodeMap attributes = upLinkNd.getAttributes();
			Node href = attributes.getNamedItem("href");
			if(href != null) {
				href.setNodeValue(upLink);
			}
		}

    String datasetOutputFilePath = getOutputFilePath(datasetFeedId);
    atomSource.write(datasetDoc, datasetOutputFilePath);

    /*
     * Process dataset "entry"
     */
    validationError = new StringBuilder();
    // Entries are processed in document order, and downloadInfos grows by one object per entry
    // that passes validation.
    NodeList datasetEntryNl = getNodeList(datasetDoc, "atom:feed/atom:entry");
    for(int i=0; i<datasetEntryNl.getLength(); i++) {
    	Node datasetEntryNd = datasetEntryNl.item(i);
    	processDatasetEntry(datasetEntryNd, downloadInfos, datasetFeedId);
    } // for - dataset "entry" iteration

    // Throwing only after the loop lets a single exception report every failing entry.
    if(validationError.length()>0) {
      throwEntryValidationException(validationError);
    }

    return datasetFeedUrl;
  }

  private void processDatasetEntry(Node datasetEntryNd, JSONArray downloadInfos, String datasetFeedId)
  throws XPathExpressionException {

  	if(datasetEntryNd == null) {
  		throwValidationException("validation.failed.datasetAtom", datasetFeedId);
  	}
  	

    Node entryIdNd = getNode(datasetEntryNd, "atom:id");
    if(entryIdNd == null) {
    	throwValidationException("validation.failed.datasetAtomIdMissing", datasetFeedId);
    }

    String datasetEntryId = readNodeValue(entryIdNd);

    /*
     * Validate the entry
     */
    String entryValidationError = ValueUtil.chkStr(validateEntry(validationError, datasetEntryNd, "dataset", "entry",
      "validation.failed.datasetAtomEntry", datasetEntryId, datasetFeedId));
    // A failing entry is recorded and skipped, so it adds no download info.
    if(entryValidationError.length()>0) {
      validationError.append(entryValidationError).append("\n");
      return;
    }

    // iterate <link></link> contents
    NodeList linkNl = null;

    Node crsNd = null;
    String crs = null;

    Node typeNd = null;
    String type = null;

    String mimeType = null;

    Node hrefNd = null;
    String href = null;

    Node relNd = null;
    String rel = null;

    Node categoryNd = getNode(datasetEntryNd, "atom:category");
    NamedNodeMap attributes =	categoryNd.getAttributes();
    crsNd = attributes.getNamedItem("term");
    crs = readNodeValue(crsNd);

    linkNl = getNodeList(datasetEntryNd, "atom:link");
    // One object serves all links of the entry: crs, type and mimeType are overwritten by each
    // link, so the appended object holds the values of the last link reached, even a skipped
    // alternate link.
    JSONObject downloadInfoJson = new JSONObject();
    for(int j=0; j<linkNl.getLength(); j++) {
    	Node linkNd = linkNl.item(j);
    	attributes = linkNd.getAttributes();

    	// process dataset's entry's link attributes
    	typeNd = attributes.getNamedItem("type");
    	hrefNd = attributes.getNamedItem("href");

    	type = readNodeValue(typeNd);

    	mimeType = mediaTypeToMimeTypeMap.get(type);
		atomJsonWriter.writeJsonObject(downloadInfoJson, "crs", crs);
		atomJsonWriter.writeJsonObject(downloadInfoJson, "type", type);
		atomJsonWriter.writeJsonObject(downloadInfoJson, "mimeType", mimeType);
		
		relNd = attributes.getNamedItem("rel");
		rel = readNodeValue(relNd);
		if(rel.equalsIgnoreCase("alternate") && linkNl.getLength() > 1) {
			// alternate links are skipped when the entry has more than one link
		} else if(rel.equalsIgnoreCase("section")) {
	  	// A section link marks a multipart download with an empty url and stops scanning the
	  	// remaining links.
	  	atomJsonWriter.writeJsonObject(downloadInfoJson, "url", "");
	  	atomJsonWriter.writeJsonObject(downloadInfoJson, "fileName", "multipart");
      break;
    } else {
      href = readNodeValue(hrefNd);
      String fileName = getFileName(href);
      // An href not starting with http, case-insensitively, falls back to the entry id for both
      // url and file name.
      if(href != null && href.toLowerCase().startsWith("http")) {
        fileName = getFileName(href);
        atomJsonWriter.writeJsonObject(downloadInfoJson, "url", href);
      } else {
        fileName = getFileName(datasetEntryId);
        atomJsonWriter.writeJsonObject(downloadInfoJson, "url", datasetEntryId);
      } 
      atomJsonWriter.writeJsonObject(downloadInfoJson, "fileName",  fileName);
    }
    }
    downloadInfos.put(downloadInfoJson);
  }

}
