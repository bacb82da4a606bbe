/*
 * Rewrites a download-service ATOM feed set. The constructor reads the main feed. process() then
 * validates it against XPath rules, rewrites the linked OpenSearch description, and rewrites the
 * main feed and each alternate-language feed it links to. Links and ids are rewritten to URLs
 * built from the context's base URLs, mostly from the last path segment of the old value, and each
 * document is written under the output directory. A per-language JSON summary is filled through a
 * JSONWriter that is also stored in the context, and entries are handed to DatasetAtomProcessor.
 * The OpenSearch step must come first, since each feed's JSON records the URL it sets.
 */
package com.esri.a4i.soe.config.atom;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.a4i.soe.config.common.ValidationException;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.namespace.NamespaceContext;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read input ATOM file, update elements, and write to output ATOM file.
 */
public class AtomProcessor implements IAtomProcessor {
    /**
     * Shared by all instances, and each query builds its own XPath from it. The factory is
     * instantiated directly from the JDK's internal implementation class rather than looked up
     * through XPathFactory.newInstance.
     */
    protected static XPathFactory XPATH_FAC = createXPathFactory();
    private static Validator validator = null;
    /**
     * Only key membership is checked in this class: a template whose type is a key gets a type=
     * parameter appended. The values pair each media type with a delivery MIME type, and several
     * archive formats map to application/zip.
     */
    protected static HashMap<String, String> mediaTypeToMimeTypeMap = new HashMap<String, String>();

    protected AtomProcessingContext atomProcessingContext = null;
    protected AtomSource atomSource = null;
    /**
     * Created in processFeed and stored in the context, so it exists only after processFeed
     * starts; processFeedForLanguage and processEntry both write through it.
     */
    protected JSONWriter atomJsonWriter = null;
    protected NamespaceContext namespaceContext = null;

    /**
     * The 'atomJson' array inside the context JSON; processFeedForLanguage appends one object per
     * language feed once all of that feed's entries succeed.
     */
    private JSONArray feedJsonArray = null;
    /**
     * Set by processOpenSearch from the rel='self' Url template and copied into every feed's JSON,
     * so it stays null if no such template was found.
     */
    private String openSearchDescriptorUrl = null;

    private Document mainDocument = null;
    /**
     * Static, so every constructor call overwrites it and all instances read the most recently
     * assigned rules document.
     */
    private static Document validationRulesDoc = null;

    /**
     * Per-feed accumulator of entry validation text, reset before each feed's entries;
     * processEntry throws as soon as it is non-empty.
     */
    private StringBuilder validationError = null;

    static {
        /* Setup input and out content types for creation of mime type */
        mediaTypeToMimeTypeMap.put("application/gml+xml", "application/gml+xml");
        mediaTypeToMimeTypeMap.put("application/vnd.google-earth.kml+xml", "application/vnd.google-earth.kml+xml");
        mediaTypeToMimeTypeMap.put("application/vnd.google-earth.kmz", "application/vnd.google-earth.kmz");
        mediaTypeToMimeTypeMap.put("application/x-ascii-grid", "application/x-ascii-grid");
        mediaTypeToMimeTypeMap.put("application/x-ecw", "application/x-ecw");
        mediaTypeToMimeTypeMap.put("application/x-filegdb", "application/zip");
        mediaTypeToMimeTypeMap.put("application/x-gmz", "application/zip");
        mediaTypeToMimeTypeMap.put("application/x-las", "application/x-las");
        mediaTypeToMimeTypeMap.put("application/x-laz", "application/x-laz");
        mediaTypeToMimeTypeMap.put("application/x-oracledump", "application/x-oracledump");
        mediaTypeToMimeTypeMap.put("application/x-shapefile", "application/zip");
        mediaTypeToMimeTypeMap.put("application/x-tab", "application/zip");
        mediaTypeToMimeTypeMap.put("application/x-tab-raster", "application/x-tab-raster");
        mediaTypeToMimeTypeMap.put("application/x-worldfile", "application/x-worldfile");
        mediaTypeToMimeTypeMap.put("image/jp2", "image/jpeg");
        mediaTypeToMimeTypeMap.put("image/tiff", "image/tiff");
        mediaTypeToMimeTypeMap.put("text/csv", "text/csv");
    }

    /**
     * ctor
     *
     * @param atomProcessingContext context
     */
    AtomProcessor(AtomProcessingContext atomProcessingContext) {
        // The input is read eagerly; an SOEException from the read becomes a ValidationException
        // with the invalid-file message, because throwValidationException always throws.
        this.atomProcessingContext = atomProcessingContext;
        this.atomSource = this.atomProcessingContext.getAtomSource();
        try {
            this.mainDocument = this.atomSource.read(this.atomProcessingContext.getAtomInputFilePath());
        } catch (SOEException e) {
            throwValidationException("validation.failed.invalidFile");
        }
        this.namespaceContext = this.atomProcessingContext.getNamespaceContext();
        // Assigns the static rules document shared by all instances.
        validationRulesDoc = this.atomProcessingContext.getAtomValidation();
    }

    private static XPathFactory createXPathFactory() {
        return new XPathFactoryImpl();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void process() throws ValidationException {
        // Covers an AtomSource that returned null instead of throwing.
        if (this.mainDocument == null) {
            throwValidationException("validation.failed.invalidFile");
        }
        // Root-level 'service' rules run before anything is read or written; a failure throws with
        // the input path in the header message.
        validate(this.mainDocument, "service",
                "validation.failed.downloadServiceAtom", "feed",
                this.atomProcessingContext.getAtomInputFilePath());

        Node openSearchDescriptor = null;
        try {
            // First OpenSearch description link of the feed; an XPath error is only printed and
            // leaves the node null.
            openSearchDescriptor =
                    getNode(this.mainDocument, "atom:feed/atom:link[@type='application/opensearchdescription+xml']");
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        // Must precede processFeed, which copies the openSearchDescriptorUrl set here into each
        // feed's JSON.
        processOpenSearch(openSearchDescriptor);

        processFeed();
    }

    /**
     * Process/update link/feed open search attributes and elements
     *
     * @param doc         current XML ATOM feed doc
     * @param feedLink    link/feed node
     * @return output file path
     * @throws XPathExpressionException on xpath error
     */
    private String processFeedForLanguage(Document doc, Node feedLink) throws XPathExpressionException {
        // feedLink is the feed's rel='self' link; a missing hreflang yields an empty language
        // string via readNodeValue.
        NamedNodeMap nmp = feedLink.getAttributes();
        JSONObject feedJson = new JSONObject();
        // get hreflang attr (No need to process)
        Node hrefLangNd = nmp.getNamedItem("hreflang");
        String hrefLang = readNodeValue(hrefLangNd);
        this.atomJsonWriter.writeJsonObject(feedJson, "language", hrefLang);
        this.atomJsonWriter.writeJsonObject(feedJson, "openSearchDescription", this.openSearchDescriptorUrl);

        // get feed/atom:id element
        Node feedId = getNode(doc, "atom:feed/atom:id");
        // The output name is the last path segment of atom:id, e.g. 'x/y/feed_en.xml' gives
        // 'feed_en.xml'; that one name builds both the public URL and the output path, and
        // getOutputFilePath confines the path to the output directory.
        String fileName = getFileName(readNodeValue(feedId));
        String outputUrl = makeAtomUrl(fileName);
        String outputFilePath = getOutputFilePath(fileName);
        // Store/save value from atom:id
        this.atomJsonWriter.writeJsonObject(feedJson, "url", outputUrl);
        // atom:id and the self link's href both receive the same public URL, so the written feed
        // points at itself consistently.
        feedId.setTextContent(outputUrl);

        // get/update feed/link[@rel='self']/@href attr
        Node hrefNd = nmp.getNamedItem("href");
        hrefNd.setNodeValue(outputUrl);

        // get feed/atom:title element
        Node feedTitle = getNode(doc, "atom:feed/atom:title");
        this.atomJsonWriter.writeJsonObject(feedJson,
                "title",
                readNodeValue(feedTitle));

        JSONArray datasetsJsonArray = new JSONArray();
        // Attached to the feed JSON before it is filled; entries are added to it in place.
        this.atomJsonWriter.writeJsonArrayObject(feedJson, "datasets", datasetsJsonArray);
        // process each feed/entry
        // /atom:feed/atom:entry
        NodeList entries = getNodeList(doc, "atom:feed/atom:entry");
        // Reset per feed so messages from one language feed never leak into the next.
        this.validationError = new StringBuilder();
        for (int i = 0; i < entries.getLength(); i++) {
            JSONObject datasetJson = new JSONObject();
            Node entry = entries.item(i);
            // Either fills datasetJson or throws on the first validation failure, which aborts the
            // whole run.
            processEntry(entry, datasetJson, fileName, outputUrl);
            datasetsJsonArray.put(datasetJson);
        }
        // Reached only after every entry of this feed succeeded.
        this.feedJsonArray.put(feedJson);

        return outputFilePath;
    }

    /**
     * Process main XML ATOM feed
     */
    private void processFeed() {
        try {
            // The writer wraps the context's JSON object and is stored back in the context, which
            // DatasetAtomProcessor also receives.
            JSONObject atomJson = this.atomProcessingContext.getAtomJson();
            this.atomJsonWriter = new JSONWriter(atomJson);
            this.atomProcessingContext.setAtomJsonWriter(this.atomJsonWriter);

            this.feedJsonArray = new JSONArray();
            this.atomJsonWriter.writeJsonArrayObject(atomJson, "atomJson", this.feedJsonArray);
            // get all feed/link[@type='application/atom+xml']
            String mainAtomOutputFilePath = null;
            // ATOM-type links of the main feed: rel='self' is the main feed itself, and every
            // other rel is treated as an alternate-language feed to load, validate and rewrite.
            NodeList feedLinks = getNodeList(this.mainDocument, "atom:feed/atom:link[@type='application/atom+xml']");
            for (int j = 0; j < feedLinks.getLength(); j++) {
                Node feedLink = feedLinks.item(j);

                NamedNodeMap nmp = feedLink.getAttributes();
                Node relNd = nmp.getNamedItem("rel");
                // A missing rel reads as '', so equalsIgnoreCase below cannot hit null and such a
                // link takes the alternate branch.
                String rel = readNodeValue(relNd);

                Node hrefNd = nmp.getNamedItem("href");
                String hrefUrl = readNodeValue(hrefNd);

                if (rel.equalsIgnoreCase("self")) {
                    // The path is kept so that the main document is written once, after all
                    // alternates have been handled.
                    mainAtomOutputFilePath = processFeedForLanguage(this.mainDocument, feedLink);
                } else {
                    // The main feed's link to the alternate is rewritten to the public URL before
                    // the alternate file is read.
                    hrefNd.setNodeValue(makeAtomUrl(getFileName(hrefUrl)));

                    Document langDoc = null;
                    try {
                        // The href is resolved under the context's current directory; a path
                        // outside it or an unreadable file becomes a ValidationException naming
                        // the href.
                        langDoc = this.atomSource.read(makeInputFilePath(hrefUrl));
                    } catch (SOEException e) {
                        throwValidationException("validation.failed.downloadServiceAtom.linkAlternate.required", hrefUrl);
                    }
                    if (langDoc == null) {
                        throwValidationException("validation.failed.downloadServiceAtom.linkAlternate.required", hrefUrl);
                    }
                    String outputFilePath = null;
                    // Inside the alternate feed the same split applies: its self link drives
                    // validation and processing, and its other ATOM links only get their hrefs
                    // rewritten.
                    NodeList langfeedLinks = getNodeList(langDoc, "atom:feed/atom:link[@type='application/atom+xml']");
                    for (int k = 0; k < langfeedLinks.getLength(); k++) {
                        Node langFeedLink = langfeedLinks.item(k);

                        NamedNodeMap lnmp = langFeedLink.getAttributes();
                        Node srelNd = lnmp.getNamedItem("rel");
                        String srel = readNodeValue(srelNd);

                        Node shrefNd = lnmp.getNamedItem("href");
                        String shrefUrl = readNodeValue(shrefNd);

                        if (srel.equalsIgnoreCase("self")) {
                            if (langDoc == null) {
                                throwValidationException("validation.failed.downloadServiceAtom.linkAlternate.required", shrefUrl);
                            }
                            // The alternate feed gets the same root-level 'service' validation as
                            // the main feed, reported against its own self href.
                            validate(langDoc, "service", "validation.failed.downloadServiceAtom", "feed", shrefUrl);
                            outputFilePath = processFeedForLanguage(langDoc, langFeedLink);
                        } else {
                            shrefNd.setNodeValue(makeAtomUrl(getFileName(shrefUrl)));
                        }
                    }
                    // Written under the name derived from the alternate feed's own atom:id.
                    this.atomSource.write(langDoc, outputFilePath);
                }
            }
            // write updated doc to file
            this.atomSource.write(this.mainDocument, mainAtomOutputFilePath);
        } catch (XPathExpressionException e) {
            // XPath errors are printed rather than rethrown, so process() returns normally after
            // one.
            e.printStackTrace();
        }
    }

    /**
     * Get attribute/element value
     *
     * @param nd hrefNd
     * @return node value
     */
    protected String readNodeValue(Node nd) {
        // Attribute nodes carry their value in getNodeValue, while element nodes return null
        // there, so their text content is used instead. A missing node yields '' rather than null,
        // which lets callers call equalsIgnoreCase or length directly.
        String value = "";
        if (nd != null) {
            value = nd.getNodeValue();
            if (value == null)
                value = nd.getTextContent();
        }
        return value;
    }

    /**
     * Create path to local download ATOM service input file.
     *
     * @param fileName file name
     * @return path of input file
     */
    protected String makeInputFilePath(String fileName) {
        // Joins currentDirectory, the platform separator and fileName; e.g. 'in' and 'os.xml' give
        // 'in/os.xml' where the separator is '/'. A result outside the directory throws
        // SOEException, and the callers here convert that into a validation error.
        String currentDirectory = this.atomProcessingContext.getCurrentDirectory();
        StringBuilder sb = new StringBuilder()
                .append(currentDirectory)
                .append(File.separator)
                .append(fileName);

        String path = sb.toString();
        if (!isWithinDirectory(currentDirectory, path)) {
            throw new SOEException("file location outside of directory", fileName);
        }
        return path;
    }

    /**
     * Check that a file path resolves to a location below the given directory
     *
     * @param directory directory the path was built from
     * @param path      full file path
     * @return true if the path stays within the directory
     */
    private static boolean isWithinDirectory(String directory, String path) {
        try {
            // Both sides are canonicalised, which resolves '..' and symbolic links, before the
            // prefix test.
            String base = new File(directory + File.separator).getCanonicalPath();
            // The trailing separator stops sibling prefixes from matching: with base '/data/in/',
            // the path '/data/inbox/x' fails startsWith.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            // For example, '/data/in/../x.xml' canonicalises to '/data/x.xml', which lies outside
            // '/data/in/' and is rejected.
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            // A path that cannot be canonicalised is treated as outside the directory.
            return false;
        }
    }

    /**
     * Process/update link/opensearchdescription description attributes and elements
     *
     * @param openSearchDescriptor open search description node
     */
    private void processOpenSearch(Node openSearchDescriptor) {
        try {
            // get openSearchDescriptor attr  (@)
            NamedNodeMap openSearchDescriptorNmp = openSearchDescriptor.getAttributes();
            // The description file is named by the link's href and resolved under the current
            // directory; any read or path failure is reported as an invalid OpenSearch
            // description.
            Node hrefNd = openSearchDescriptorNmp.getNamedItem("href");
            String href = readNodeValue(hrefNd);

            // get Openserach Descriptor Document
            Document openSearchDescriptorDoc = null;
            try {
                openSearchDescriptorDoc = this.atomSource.read(makeInputFilePath(href));
            } catch (SOEException e) {
                // throw Exception for invalid href or openSearchDescriptorDoc
                throwValidationException("validation.failed.invalidOpenSearchDescriptionFile");
            }
            if (openSearchDescriptorDoc == null)
                throwValidationException("validation.failed.invalidOpenSearchDescriptionFile");

            // openseach:OpenSearchDescription validation    
            validate(openSearchDescriptorDoc, "opensearch", "validation.failed.openSearch", "root", href);

            // get all openseach:OpenSearchDescription/opensearch:Url nodes
            String openSearchFileName = "";
            String openSearchUrl = makeOpenSearchUrl();
            // Each Url template is handled in one of two ways: rel='self' is pointed at the
            // published copy of this description, and every other template is rebuilt against the
            // service's openSearch endpoint.
            NodeList urlTemplates = getNodeList(openSearchDescriptorDoc, "opensearch:OpenSearchDescription/opensearch:Url");
            for (int j = 0; j < urlTemplates.getLength(); j++) {
                Node urlTemplate = urlTemplates.item(j);

                NamedNodeMap nmp = urlTemplate.getAttributes();
                Node relNd = nmp.getNamedItem("rel");
                String rel = readNodeValue(relNd);

                Node templateNd = nmp.getNamedItem("template");
                String templateUrl = readNodeValue(templateNd);

                if (rel.equalsIgnoreCase("self")) {
                    // This name is also the output file name used when the description is written
                    // at the end of the method.
                    openSearchFileName = getFileName(templateUrl);
                    this.openSearchDescriptorUrl = makeOpenDescriptionUrl(openSearchFileName);
                    templateNd.setNodeValue(this.openSearchDescriptorUrl);
                } else {
                    Node typeNd = nmp.getNamedItem("type");
                    String type = readNodeValue(typeNd);

                    // Only the query part survives, because the original host and path are
                    // replaced by openSearchUrl. With no '?', indexOf yields -1 and the whole
                    // template is taken as the query.
                    int indexOfQuestionMark = templateUrl.indexOf("?");
                    String parameters = templateUrl.substring(indexOfQuestionMark + 1);
                    if (parameters != null && parameters.length() > 0) {
                        String[] params = parameters.split("&");
                        StringBuilder refinedParameters = new StringBuilder();
                        for (String param : params) {
                            // The q= search-terms parameter is dropped, except when the template
                            // is text/html and q= is its only parameter.
                            if (param.startsWith("q=") && !(type.equalsIgnoreCase("text/html") && params.length == 1)) continue;
                            if (refinedParameters.length() > 0) {
                                refinedParameters.append("&");
                            }
                            // A placeholder whose '?' sits just before its last character is an
                            // optional one, e.g. 'crs={inspire_dls:crs?}' is rewritten to
                            // 'crs={inspire_dls:crs}'.
                            int qIdx = param.indexOf('?');
                            if (qIdx == (param.length() - 2)) {
                                param = param.substring(0/* begin*/,
                                        qIdx/*end*/);
                                param += "}";     // drop the optional marker and close the brace again
                            }
                            refinedParameters.append(param);
                        }
                        // Example: a template of type application/x-shapefile with query
                        // 'q={searchTerms}&crs={crs?}' becomes openSearchUrl +
                        // '?crs={crs}&type=application/x-shapefile'.
                        if (mediaTypeToMimeTypeMap.containsKey(type)) {
                            if (refinedParameters.length() > 0) {
                                refinedParameters.append("&");
                            }
                            refinedParameters.append("type=").append(type);
                        }
                        templateUrl = openSearchUrl + '?' + refinedParameters.toString();
                        templateNd.setNodeValue(templateUrl);
                    }
                }
            }
            // write validated/updated content to output file
            this.atomSource.write(openSearchDescriptorDoc/*content*/,
                    getOutputFilePath(openSearchFileName));
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Process/update a feed/entry node
     *
     * @param entry     node for a given entry
     * @param datasetJson dataset element
     * @param fileName    main XML ATOM feed file name
     * @param upLink      main XML ATOM feed link
     * @throws XPathExpressionException on xpath error
     */
    private void processEntry(Node entry, JSONObject datasetJson, String fileName, String upLink)
            throws XPathExpressionException {
        // entry/atom:id
        Node entryIdNd = getNode(entry, "atom:id");
        // An entry without atom:id aborts the run, naming the feed file.
        if (entryIdNd == null) {
            throwValidationException("validation.failed.downloadServiceAtomIdMissing", fileName);
        }

        // validate entry against the entry level rules
        String entryId = readNodeValue(entryIdNd);
        // Entry-level 'service' rules. validateEntry adds a header naming the entry id and feed to
        // the shared builder, and the rule messages are appended here, so the exception text reads
        // header then messages.
        String validationResult = ValueUtil.chkStr(
                validateEntry(this.validationError,
                        entry,
                        "service",
                        "entry",
                        "validation.failed.downloadServiceAtomEntry",
                        entryId, fileName));
        if (validationResult.length() > 0) {
            this.validationError.append(validationResult).append("\n");
        }
        // validationError is reset only per feed, so the first failing entry throws and later
        // entries are never reached.
        if (this.validationError.length() > 0) {
            throwEntryValidationException(this.validationError);
        }
        JSONArray downloadInfos = new JSONArray();
        this.atomJsonWriter.writeJsonArrayObject(datasetJson, "downloadInfos", downloadInfos);
        // DatasetAtomProcessor fills downloadInfos and returns the URL that replaces this entry's
        // id and link, given this feed's public URL as upLink.
        DatasetAtomProcessor dsp = new DatasetAtomProcessor(this.atomProcessingContext);
        String atomDatasetUrl = dsp.processDataset(downloadInfos, entryId, upLink);

        // entry/atom:link[@type='application/atom+xml']
        Node entryLinkNd = getNode(entry, "atom:link[@type='application/atom+xml']");

        // replace atom:id and link href with the dataset URL
        entryIdNd.setTextContent(atomDatasetUrl);
        // The entry's ATOM-type link and its atom:id now both hold the returned dataset URL, which
        // is also written as the JSON id and url.
        NamedNodeMap nmp = entryLinkNd.getAttributes();
        Node hrefAttrNd = nmp.getNamedItem("href");
        hrefAttrNd.setNodeValue(atomDatasetUrl);

        this.atomJsonWriter.writeJsonObject(datasetJson, "id", atomDatasetUrl);
        this.atomJsonWriter.writeJsonObject(datasetJson, "url", atomDatasetUrl);

        // The optional INSPIRE identifier code, namespace and title are copied to the JSON only
        // when present in the entry.
        Node uriCodeNd = getNode(entry, "inspire_dls:spatial_dataset_identifier_code");
        if (uriCodeNd != null) {
            this.atomJsonWriter.writeJsonObject(datasetJson, "uriCode", readNodeValue(uriCodeNd));
        }

        Node uriNamespaceNd = getNode(entry, "inspire_dls:spatial_dataset_identifier_namespace");
        if (uriNamespaceNd != null) {
            this.atomJsonWriter.writeJsonObject(datasetJson, "uriNamespace", readNodeValue(uriNamespaceNd));
        }

        Node titleNd = getNode(entry, "atom:title");
        if (titleNd != null) {
            this.atomJsonWriter.writeJsonObject(datasetJson, "title", readNodeValue(titleNd));
        }
    }

    /**
     * Parse url path for filename
     *
     * @param inputId input url
     * @return file name
     */
    protected String getFileName(String inputId) {
        // Splitting on '/' drops trailing empty strings, so 'a/b/c.xml' gives 'c.xml' and 'a/b/'
        // gives 'b'; a value with no '/' is returned unchanged.
        String[] urlParts = inputId.split("/");
        return urlParts[urlParts.length - 1];
    }

    /**
     * Create create URL for ATOM open description service
     *
     * @param fileName file name
     * @return full file path
     */
    private String makeOpenDescriptionUrl(String fileName) {
        // Uses the same base as makeAtomUrl, so the description's published URL sits beside the
        // rewritten feeds.
        String serviceUrl = this.atomProcessingContext.getServiceAtomBaseUrl();
        StringBuilder sb = new StringBuilder()
                .append(serviceUrl)
                .append("/")
                .append(fileName);
        return sb.toString();
    }

    /**
     * Create URL for ATOM Open Search service
     *
     * @return full URL
     */
    private String makeOpenSearchUrl() {
        // Built from the service URL, not the ATOM base URL: every rewritten non-self template
        // queries serviceUrl + '/openSearch'.
        String serviceUrl = this.atomProcessingContext.getServiceUrl();
        StringBuilder sb = new StringBuilder()
                .append(serviceUrl)
                .append("/")
                .append("openSearch");

        return sb.toString();
    }

    /**
     * Create update URL
     *
     * @param fileName file name
     * @return full URl
     */
    protected String makeAtomUrl(String fileName) {
        String serviceUrl = this.atomProcessingContext.getServiceAtomBaseUrl();
        StringBuilder sb = new StringBuilder()
                .append(serviceUrl)
                .append("/")
                .append(fileName);

        return sb.toString();
    }

    /**
     * Create compiled XpathExpression from xPath String expression
     *
     * @param xPath String
     * @return XPathExpression
     * @throws XPathExpressionException on xpath error
     */
    protected XPathExpression createXpathFromString(String xPath) throws XPathExpressionException {
        // A fresh XPath per call keeps expressions independent. The namespace context must bind
        // the prefixes used in the queries here (atom:, opensearch:, inspire_dls:) for them to
        // match.
        XPath xpath = XPATH_FAC.newXPath();

        xpath.setNamespaceContext(this.namespaceContext);

        return xpath.compile(xPath);
    }

    /**
     * Get NodeList using namespace aware xPath query
     *
     * @param node node to search below
     * @param xPath String
     * @return NodeList of nodes matching xPath query
     * @throws XPathExpressionException on xpath error
     */
    protected NodeList getNodeList(Node node, String xPath) throws XPathExpressionException {
        return (NodeList) createXpathFromString(xPath).evaluate(node, XPathConstants.NODESET);
    }

    /**
     * Get nodeMap using namespace aware xPath query
     *
     * @param node node to search bellow
     * @param xPath String
     * @return Node that matches xPath query
     * @throws XPathExpressionException on xpath error
     */
    protected Node getNode(Node node, String xPath) throws XPathExpressionException {
        // NODE evaluation returns the first match in document order, or null when nothing matches.
        XPathExpression xpathExpression = createXpathFromString(xPath);
        if (xpathExpression != null)
            return (Node) xpathExpression.evaluate(node, XPathConstants.NODE);
        return null;
    }

    /**
     * Get node value using namespace aware xPath query
     *
     * @param node node to search bellow
     * @param xPath String
     * @return value of node that matches xPath query
     * @throws XPathExpressionException on xpath error
     */
    protected String getNodeValue(Node node, String xPath) throws XPathExpressionException {
        XPathExpression xpathExpression = createXpathFromString(xPath);
        if (xpathExpression != null)
            return (String) xpathExpression.evaluate(node, XPathConstants.STRING);
        return null;
    }

    /**
     * Executes xpath String expression on current XML ATOM doc and compares value to pass boolean return ruluting
     *
     * @param node node to evaluate against
     * @param xpath xPath
     * @return true if passes comparison, or false
     * @throws XPathExpressionException on xpath error
     */
    public Boolean getBoolean(Node node, String xpath)
            throws XPathExpressionException {
        // Standard XPath boolean conversion applies: a node-set is true when non-empty, a number
        // when non-zero and a string when non-empty, and the validation rules depend on this.
        return (Boolean) createXpathFromString(xpath).evaluate(node, XPathConstants.BOOLEAN);
    }

    /**
     * Create full path of output file
     *
     * @param fileName file name
     * @return full file path
     */
    protected String getOutputFilePath(String fileName) {
        String outputDirectory = this.atomProcessingContext.getAtomOutputDirectory();
        StringBuilder sb = new StringBuilder()
                .append(outputDirectory)
                .append(File.separator)
                .append(fileName);

        String path = sb.toString();
        // Unlike makeInputFilePath, a path that leaves the output directory raises a
        // ValidationException directly.
        if (!isWithinDirectory(outputDirectory, path)) {
            throwValidationException("validation.failed.invalidFile");
        }
        return path;
    }

    /**
     * Validate ATOM currently being parsed against XSD
     *
     * @param output String path of output file
     */
    private void validate(String output) throws SOEException {
        try {
            if (validator == null) {
                throw new SOEException("xsd validator not initialized", output);
            }
            if (!XSDValidator.validate(validator, output)) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validate node xml against validation spec
     *
     * @param nd Node to be validated against validationRulesFor
     * @param validationFor service or dataset
     * @param errorKey      context for error message validation.failed.id
     * @param validationRuleLevel root, entry
     * @param errorKeyParams additional arguments passed as parms to MessageFormat identified by errorKey
     */
    protected void validate(Node nd, String validationFor, String errorKey, String validationRuleLevel,
                            Object... errorKeyParams) {
        // Returns silently when the rule check yields no text. Otherwise it throws with the
        // errorKey message, formatted with errorKeyParams and a null locale, followed by the rule
        // messages.
        StringBuilder validationError = new StringBuilder();

        String validationErrorMsg = ValueUtil.chkStr(validate(nd, validationFor, validationRuleLevel));
        if (validationErrorMsg.length() > 0) {
            MessageResources msgResources = this.atomProcessingContext.getMessageResources();
            String errorFile = msgResources.getMessage((Locale) null, errorKey, errorKeyParams);
            validationError.append(errorFile).append("\n").append(validationErrorMsg);
            throw new ValidationException(validationError.toString(), "error.title");
        }
    }

    /**
     * Unlike validate, never throws. On failure it adds only the errorKey header to the caller's
     * builder, newline-separated from earlier text, and returns the rule messages for the caller
     * to append; '' means the node passed.
     */
    protected String validateEntry(StringBuilder validationError,
                                   Node nd,
                                   String validationFor,
                                   String validationRuleLevel,
                                   String errorKey,
                                   Object... errorKeyParams) {
        MessageResources msgResources = this.atomProcessingContext.getMessageResources();
        String validationResult = ValueUtil.chkStr(validate(nd, validationFor, validationRuleLevel));
        if (validationResult.length() > 0) {
            if (validationError.length() > 0)
                validationError.append("\n");
            String errorFile = msgResources.getMessage((Locale) null, errorKey, errorKeyParams);
            validationError.append(errorFile).append("\n");
        }
        return validationResult;
    }

    /**
     * Throws with the header and rule messages that processEntry accumulated.
     */
    protected void throwEntryValidationException(StringBuilder validationError) {
        throw new ValidationException(validationError.toString(), "error.title");
    }

    /**
     * Always throws, so no code after a call runs; the message is looked up with a null locale.
     */
    protected void throwValidationException(String validationErrorKey, Object... errorKeyParams) {
        MessageResources msgResources = this.atomProcessingContext.getMessageResources();
        String errorMsg = msgResources.getMessage((Locale) null, validationErrorKey, errorKeyParams);
        throw new ValidationException(errorMsg, "error.title");
    }

    protected void throwEntryValidationException(StringBuilder validationError,
                                                 Node nd,
                                                 String validationFor,
                                                 String errorKey,
                                                 String validationRuleLevel,
                                                 Object... errorKeyParams) {
        MessageResources msgResources = this.atomProcessingContext.getMessageResources();
        String errorFile = msgResources.getMessage((Locale) null, errorKey, errorKeyParams);
        validationError.append(errorFile).append("\n").append(validationError);
        throw new ValidationException(validationError.toString(), "error.title");
    }

    /**
     * iterates through the validation nodes and evaluates them against  nd
     * to determine if they are true or false
     *
     * @param nd                  Node
     * @param validationRulesFor  service or dataset
     * @param validationRuleLevel on root of entry level
     */
    protected String validate(Node nd, String validationRulesFor, String validationRuleLevel)
            throws SOEException {
        Node rulesNd = null;
        StringBuilder validationExceptionMessages = new StringBuilder();
        MessageResources msgResources = this.atomProcessingContext.getMessageResources();
        Locale locale = null;

        String xpath = "";

        try {
            // Rules are grouped under root/rules[@for=...]. Each rule element carries xpath and
            // level attributes plus an optional exceptionMessage or exceptionCode.
            rulesNd = getNode(validationRulesDoc,
                    "root/rules[@for='" + validationRulesFor + "']");
            NodeList rules = getNodeList(rulesNd, "rule");
            for (int i = 0; i < rules.getLength(); i++) {
                Node rule = rules.item(i);

                NamedNodeMap ruleAttributes = rule.getAttributes();

                xpath = readNodeValue(ruleAttributes.getNamedItem("xpath"));
                String level = readNodeValue(ruleAttributes.getNamedItem("level"));

                // A rule applies only when its level matches, ignoring case, and fails when its
                // xpath is false for nd. The message is taken from exceptionMessage first, then
                // the exceptionCode text, then a generic message quoting the xpath.
                if ((validationRuleLevel.equalsIgnoreCase(level)) &&
                        (!getBoolean(nd, xpath))) {
                    String exceptionMessage = readNodeValue(
                            ruleAttributes.getNamedItem("exceptionMessage"));
                    if (exceptionMessage.length() == 0) {
                        String exceptionCode =
                                readNodeValue(ruleAttributes.getNamedItem("exceptionCode"));
                        if (exceptionCode.length() != 0) {
                            exceptionMessage = msgResources.getMessage(locale, exceptionCode, new Object[0]);
                        } else {
                            exceptionMessage = msgResources.getMessage(locale, "validation.failed.xpath",
                                    new Object[]{xpath});
                        }
                    }
                    validationExceptionMessages.append(exceptionMessage).append("\n");
                }
            }
            // '' when every applicable rule passed; callers treat any non-empty text as failure.
            return validationExceptionMessages.toString();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            // A malformed rule xpath is reported as failure text instead of being thrown, so it
            // also blocks the document.
            validationExceptionMessages.append(e.getMessage()).append("\n");
            return validationExceptionMessages.toString();
        }
    }

}
