/*
 * Base for operation handlers that build and query capabilities XML with the W3C DOM. The
 * create…ForExtendedCapabilities methods each read settings through idi and append inspire_common
 * elements to one given parent element, so the order in which a subclass calls them fixes the
 * element order in the output. Element creation goes through the createNode overloads, and the
 * XPath helpers compile expressions against the prefix map from getNamespaceContext. idi and
 * currentRequestLanguage are shared state that must be set before the builders that read them run.
 * The remaining helpers build legend-graphic URLs and the virtual output directory URL.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.common.GemetKeywordResolver;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.common.schema.ConformityEnumeration;
import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.XSLTFunctions;
import com.esri.a4i.soe.view.CustomLegendGraphic;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses can override getNamespaceUri so that the two-argument createNode puts new elements
 * into their own namespace; in this class that method returns null.
 */
public abstract class DOMOperationHandler extends AbstractOperationHandler {

    protected static final String NS_INSPIRE_VS = "http://inspire.ec.europa.eu/schemas/inspire_vs/1.0";
    protected static final String NS_WMS = "http://www.opengis.net/wms";
    protected static final String NS_WMTS = "http://www.opengis.net/wmts/1.0";
    protected static final String NS_INSPIRE_COMMON = "http://inspire.ec.europa.eu/schemas/common/1.0";
    protected static final String NS_GMD = "http://www.isotc211.org/2005/gmd";
    protected static final String NS_GCO = "http://www.isotc211.org/2005/gco";
    protected static final String NS_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    protected static final String NS_XLINK = "http://www.w3.org/1999/xlink";
    protected static final String NS_OWS = "http://www.opengis.net/ows/1.1";
    protected static final String NS_OWS_DEFAULT = "http://www.opengis.net/ows";
    protected static final String NS_INSPIRE_DLS = "http://inspire.ec.europa.eu/schemas/inspire_dls/1.0";
    protected static final String NS_WFS = "http://www.opengis.net/wfs/2.0";
    protected static final String NS_WFS110 = "http://www.opengis.net/wfs";
    public static final String STYLE_NAME_DEFAULT = "default";
    public static final String STYLE_NAME_INSPIRE_COMMON_DEFAULT = "inspire_common:DEFAULT";
    public static final String STYLE_TITLE_ESRI_WMS_DEFAULT = "ESRI WMS Default";
    protected static final String NS_INSPIRE_FDS = "http://inspire.europa.eu/networkservice/featuredownload/1.0";

    /**
     * Source of every config message, language list and conformity text read here; it must be
     * non-null before any builder method is called.
     */
    protected InspireDomainInformation idi;
    protected NamespaceContext namespaceContext;
    /**
     * Lower-cased into xsi:type suffixes and the ResponseLanguage value, and turned into a Locale
     * for GEMET lookups; it is dereferenced directly, so a null value makes those builders throw
     * NullPointerException.
     */
    protected String currentRequestLanguage;

    /**
     * Returns a new context on each call, and createXpathFromString calls it on every compile.
     * Expressions must use these prefixes: for example "wms130" for the WMS namespace and "ows0"
     * for the unversioned OWS namespace.
     */
    public NamespaceContext getNamespaceContext() {
        SimpleNamespaceContext ctx = new SimpleNamespaceContext();
        ctx.add("gmd", NS_GMD);
        ctx.add("gco", NS_GCO);
        ctx.add("xlink", DOMOperationHandler.NS_XLINK);
        ctx.add("wms130", NS_WMS);
        ctx.add("wmts", NS_WMTS);
        ctx.add("inspire_vs", NS_INSPIRE_VS);
        ctx.add("inspire_common", NS_INSPIRE_COMMON);
        ctx.add("gml", "http://www.opengis.net/gml");
        ctx.add("ows", NS_OWS);
        ctx.add("ows0", NS_OWS_DEFAULT);
        ctx.add("ogc", "http://www.opengis.net/ogc");
        ctx.add("wfs", NS_WFS);
        ctx.add("wfs110", NS_WFS110);
        ctx.add("inspire_dls", NS_INSPIRE_DLS);
        ctx.add("inspire_fds", NS_INSPIRE_FDS);
        
        return ctx;
    }

    protected void createMetadataUrlForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        // The default is an empty string, so an unset or blank key emits no MetadataUrl at all.
        String metadataUrl = idi.getConfigMessage("service.metadataUrl", "");

        if (metadataUrl != null && metadataUrl.trim().length() > 0) {
            Element mdUrl = createNode(doc, "MetadataUrl", NS_INSPIRE_COMMON);
            Element url = createNode(doc, "URL", NS_INSPIRE_COMMON, metadataUrl);
            Element mediaType = createNode(doc, "MediaType", NS_INSPIRE_COMMON,
                    "application/vnd.iso.19139+xml");
            // appendChild returns mdUrl itself, so URL is added inside it. The next line appends
            // mdUrl again; DOM moves an existing child to the end, and since it is already last
            // the result is one MetadataUrl holding URL and then MediaType.
            extendedCapabilities.appendChild(mdUrl).appendChild(url);
            extendedCapabilities.appendChild(mdUrl).appendChild(mediaType);
        }
    }

    protected void createLanguagesForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        // The Supported Languages
        Element supportedLanguagesElem = createNode(doc, "SupportedLanguages", NS_INSPIRE_COMMON);
        // SupportedLanguages is appended before ResponseLanguage, so they appear in that order
        // under the parent.
        extendedCapabilities.appendChild(supportedLanguagesElem);
        
        // Default Language
        Element defLang = createNode(doc, "DefaultLanguage", NS_INSPIRE_COMMON);
        defLang.appendChild(createNode(doc, "Language", NS_INSPIRE_COMMON,
                 idi.getDefaultRequestLanguage().toLowerCase()));
        supportedLanguagesElem.appendChild(defLang);

        // The default language is not filtered out of this set, so if the set contains it, it is
        // listed both as DefaultLanguage and as a SupportedLanguage. The entries follow the set's
        // iteration order.
        Set<String> supportedLanguages = idi.getSupportedRequestLanguages();
        for (String language : supportedLanguages) {
            Element langElem = (Element) supportedLanguagesElem.appendChild(createNode(
                    doc, "SupportedLanguage", NS_INSPIRE_COMMON));
            langElem.appendChild(createNode(doc, "Language", NS_INSPIRE_COMMON,
                    language.toLowerCase()));
        }
        // The Response Language
        Element responseLanguageElem = (Element) extendedCapabilities.appendChild(createNode (
                doc, "ResponseLanguage", NS_INSPIRE_COMMON));
        String responseLanguage = this.currentRequestLanguage.toLowerCase();
        responseLanguageElem.appendChild(createNode(doc, "Language", NS_INSPIRE_COMMON,
                responseLanguage));
    }

    protected void createTemporalReferenceForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        // TemporalReference is always appended, even when none of the keys below is configured; in
        // that case it stays empty.
        Element temporalReference = (Element) extendedCapabilities.appendChild(createNode(doc, "TemporalReference", NS_INSPIRE_COMMON));
        // These keys default to null, so createAndAttachNodeWithValue skips a date that is not
        // configured.
        String creationDate = idi.getConfigMessage("service.dateOfCreation", null);
        String revisionDate = idi.getConfigMessage("service.dateOfLastRevision", null);
        String publicationDate = idi.getConfigMessage("service.dateOfPublication", null);
        String beginExtent = idi.getConfigMessage("service.temporalExtentBegin", null);
        String endExtent = idi.getConfigMessage("service.temporalExtentEnd", null);
        String individualDate = idi.getConfigMessage("service.temporalExtentIndividual", null);
        createAndAttachNodeWithValue(doc, temporalReference, "DateOfCreation", creationDate);
        createAndAttachNodeWithValue(doc, temporalReference, "DateOfLastRevision", revisionDate);
        createAndAttachNodeWithValue(doc, temporalReference, "DateOfPublication", publicationDate);

        // An individual date and an interval each get their own TemporalExtent, so with both
        // configured two TemporalExtent elements follow, the individual one first. An interval
        // needs both begin and end; with only one of them no interval is written.
        if (individualDate != null || (beginExtent != null && endExtent != null)) {
            if (individualDate != null) {
                Element temporalExtent = createNode(doc, "TemporalExtent", NS_INSPIRE_COMMON);
                temporalReference.appendChild(temporalExtent);
                createAndAttachNodeWithValue(doc, temporalExtent, "IndividualDate", individualDate);
            }

            if (beginExtent != null && endExtent != null) {
                Element temporalExtent = createNode(doc, "TemporalExtent", NS_INSPIRE_COMMON);
                temporalReference.appendChild(temporalExtent);
                Element intervalOfDates = createNode(doc, "IntervalOfDates", NS_INSPIRE_COMMON);
                temporalExtent.appendChild(intervalOfDates);
                createAndAttachNodeWithValue(doc, intervalOfDates, "StartingDate", beginExtent);
                createAndAttachNodeWithValue(doc, intervalOfDates, "EndDate", endExtent);
            }

        }
    }

    protected void createConformityForExtendedCapabilities(Document doc,
            Element extendedCapabilities) {
        String conformityStatement = getNormalizedConformityStatement();

        // Because the statement defaults to "notEvaluated", the Conformity block is written unless
        // the statement is configured as blank.
        if (conformityStatement.trim().length() > 0) {
            // The same lower-cased language picks the localized regulation texts and forms the
            // xsi:type suffix. For example, "EN" selects the texts for "en" and gives
            // "inspire_common:citationInspireInteroperabilityRegulation_en".
            ConformityEnumeration conformity = idi.getConformityTexts(this.currentRequestLanguage.toLowerCase());
            String conformityTitle = conformity.getRegulationTitle();
            String conformityMediaUrl = conformity.getResourceLocator();
            String conformityURI = conformity.getRegulationUri();
            String conformityDateOfPublication = conformity.getDateOfPublication();
            
            Node conformityNode = extendedCapabilities.appendChild(createNode(
                    doc, "Conformity", NS_INSPIRE_COMMON));
            Element specification = (Element) conformityNode.appendChild(createNode(
                    doc, "Specification", NS_INSPIRE_COMMON));
            specification.setAttributeNS(NS_SCHEMA_INSTANCE, "xsi:type",
                        "inspire_common:citationInspireInteroperabilityRegulation_" + this.currentRequestLanguage.toLowerCase());
            specification.appendChild(createNode(doc, "Title",
                    NS_INSPIRE_COMMON, conformityTitle));
            specification.appendChild(createNode(doc, "DateOfPublication", NS_INSPIRE_COMMON,
                        conformityDateOfPublication));

            specification.appendChild(createNode(doc, "URI",
                                NS_INSPIRE_COMMON, conformityURI));
            Element resourceLocator = (Element) specification.appendChild(createNode(
                                doc, "ResourceLocator", NS_INSPIRE_COMMON));
            resourceLocator.appendChild(createNode(doc, "URL",
                                NS_INSPIRE_COMMON, conformityMediaUrl));
            resourceLocator.appendChild(createNode(doc, "MediaType",
                                NS_INSPIRE_COMMON, "application/pdf"));
            // Degree is appended after Specification, so it follows the whole citation inside
            // Conformity.
            conformityNode.appendChild(createNode(doc, "Degree",
                    NS_INSPIRE_COMMON, conformityStatement));
        }
    }

    /**
     * Trim the service.conformityStatement config message and use
     * "notEvaluated" if no statement is configured.
     *
     * @return degree String
     */
    private String getNormalizedConformityStatement() {
        // Surrounding whitespace is trimmed, so a value of only spaces gives an empty string,
        // which the caller treats as "write no Conformity".
        String conformityDegree = idi.getConfigMessage("service.conformityStatement", "notEvaluated").trim();

        return conformityDegree;
    }

    protected void createPointOfContactForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        String metadataContactOrganisation = idi.getConfigMessage("service.metadataContactOrganisation", "");
        String metadataContactMail = idi.getConfigMessage("service.metadataContactEmail", "");

        // MetadataPointOfContact is always written with both children. A blank or whitespace-only
        // setting is replaced by a DOM comment plus fixed text.
        Node mdPointOfContact = extendedCapabilities.appendChild(createNode(doc, "MetadataPointOfContact", NS_INSPIRE_COMMON));
        if (metadataContactOrganisation.trim().length() == 0) {
            mdPointOfContact.appendChild(doc.createComment("For schema compliance reasons this node has been created automatically."));
            mdPointOfContact.appendChild(createNode(doc, "OrganisationName", NS_INSPIRE_COMMON, "put your organization here"));
        } else {
            mdPointOfContact.appendChild(createNode(doc, "OrganisationName", NS_INSPIRE_COMMON, metadataContactOrganisation));
        }

        if (metadataContactMail.trim().length() == 0) {
            mdPointOfContact.appendChild(doc.createComment("For schema compliance reasons this node has been created automatically."));
            mdPointOfContact.appendChild(createNode(doc, "EmailAddress", NS_INSPIRE_COMMON, "you@company.com"));
        } else {
            mdPointOfContact.appendChild(createNode(doc, "EmailAddress", NS_INSPIRE_COMMON, metadataContactMail));
        }
    }


    protected void createMetadataDateForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        String metadataDate = idi.getConfigMessage("service.metadataDate", "");

        // As with the point of contact, a blank setting still produces a MetadataDate element,
        // preceded by a DOM comment and holding the fixed value "2011-01-01".
        if (metadataDate.trim().length() == 0) {
            extendedCapabilities.appendChild(doc.createComment("For schema compliance reasons this node has been created automatically."));
            extendedCapabilities.appendChild(createNode(doc, "MetadataDate", NS_INSPIRE_COMMON, "2011-01-01"));
        } else {
            extendedCapabilities.appendChild(createNode(doc, "MetadataDate", NS_INSPIRE_COMMON, metadataDate));
        }
    }

    protected void createSpatialDataServiceType(Document doc, Element extendedCapabilities) {
        // The service type is fixed to "view" whatever the configuration.
        extendedCapabilities.appendChild(createNode(doc, "SpatialDataServiceType", NS_INSPIRE_COMMON, "view"));
    }

    protected void createMandatoryKeyword(Document doc, Element extendedCapabilities) {
        Element mandatoryKeyword = createNode(doc, "MandatoryKeyword", NS_INSPIRE_COMMON);
        // This keyword is always written here, and createOtherKeywordForExtendedCapabilities skips
        // it in any case, so it never appears twice.
        mandatoryKeyword.appendChild(createNode(doc, "KeywordValue", NS_INSPIRE_COMMON, "infoMapAccessService"));
        extendedCapabilities.appendChild(mandatoryKeyword);
    }
    
    protected void createGemetKeywordsForExtendedCapabilities(Document doc, Element extendedCapabilities) {
   
        // The list is split on bare commas without trimming, so each key goes to the resolver
        // exactly as written between commas. An empty setting yields one empty entry, which the
        // check below skips.
        String[] gemetKeywords = idi.getConfigMessage("gemet.themes", "").split(",");

        for (String gemetKeywordKey : gemetKeywords) {
            // Skips empty entries such as those from an empty setting or from "a,,b".
            if (gemetKeywordKey.equalsIgnoreCase("") || gemetKeywordKey.length() <= 0) {
                continue;
            }
            Element gemetKeywordElem = createNode(doc, "Keyword", NS_INSPIRE_COMMON);
            // Each theme keyword is typed by the lower-cased request language, for example
            // "inspire_common:inspireTheme_de" for "DE".
            gemetKeywordElem.setAttributeNS(NS_SCHEMA_INSTANCE, "xsi:type",
                    "inspire_common:inspireTheme_" + this.currentRequestLanguage.toLowerCase());
            GemetKeywordResolver gemetKeywordResolver = new GemetKeywordResolver();
            Element originatingVocabulary = (Element) gemetKeywordElem.appendChild(createNode(doc, "OriginatingControlledVocabulary", NS_INSPIRE_COMMON));
            originatingVocabulary.appendChild(createNode(doc, "Title", NS_INSPIRE_COMMON, "GEMET - INSPIRE themes"));
            originatingVocabulary.appendChild(createNode(doc, "DateOfPublication", NS_INSPIRE_COMMON, "2008-06-01"));
            // The localized keyword text comes from the resolver, using a Locale derived from the
            // request language as it is stored, not lower-cased.
            gemetKeywordElem.appendChild(createNode(doc, "KeywordValue", NS_INSPIRE_COMMON, 
                    gemetKeywordResolver.getValue(gemetKeywordKey, LocaleUtil.getLocaleForISOCode(this.currentRequestLanguage))));
            extendedCapabilities.appendChild(gemetKeywordElem);
        }
    }

    protected void createOtherKeywordForExtendedCapabilities(Document doc, Element extendedCapabilities) {
        // The setting is trimmed, then split on commas together with any whitespace around them.
        // For example, " a , b ,c " becomes "a", "b" and "c". An empty setting gives a single
        // empty entry, which is skipped.
        String[] keywords = idi.getConfigMessage("service.keywords", "").trim().split("\\s*,\\s*");

        for (String keyword : keywords) {
            // infoMapAccessService is excluded in any letter case because createMandatoryKeyword
            // already writes it.
            if (keyword.length() > 0 && !keyword.equalsIgnoreCase("infoMapAccessService")) {
                Element keywordElem = createNode(doc, "Keyword", NS_INSPIRE_COMMON);
                keywordElem.appendChild(createNode(doc, "KeywordValue", NS_INSPIRE_COMMON, keyword));
                extendedCapabilities.appendChild(keywordElem);
            }
        }
    }

    /**
     * Remove nodes from <code>doc</code> by matching them using
     * <code>xPath</code>
     *
     * @param doc Document on which the nodes should be deleted
     * @param xPath The XPath which should match the nodes
     * @throws XPathExpressionException For invalid XPath
     */
    void removeNodesByMatchingXPath(Document doc, String xPath) throws XPathExpressionException {
        NodeList nodes = getNodeList(doc, xPath);

        // The length is read once, and each matched element is detached from its own parent. Every
        // match is cast to Element, so an expression that matches attributes or text nodes throws
        // ClassCastException.
        int nodesLength = nodes.getLength();
        for (int i = 0; i < nodesLength; i++) {
            Element element = (Element) nodes.item(i);
            element.getParentNode().removeChild(element);
        }
    }

    protected Element createNode(Document document, String nodeName) {
        // Uses the subclass namespace; with the null returned in this class, it creates an element
        // with no namespace.
        return createNode(document, nodeName, getNamespaceUri(), null);
    }

    /**
     * Hook for subclasses. Returning null here means the two-argument createNode uses DOM Level 1
     * createElement.
     */
    protected String getNamespaceUri() {
        return null;
    }

    protected Element createNode(Document document, String nodeName, String nodeUri) {
        return createNode(document, nodeName, nodeUri, null);
    }

    protected Element createNode(Document document, String nodeName, String nodeUri, String textContent) {
        // With a namespace, nodeName is used as a qualified name, so a prefix written in the name,
        // such as "inspire_common:X", becomes the element's prefix.
        Element newElement = (nodeUri == null) ? document.createElement(nodeName) : document.createElementNS(nodeUri, nodeName);
        // A null text leaves the element empty, while an empty string sets empty text content.
        if (null != textContent) {
            newElement.setTextContent(textContent);
        }
        return newElement;
    }

    protected void createAndAttachNodeWithValue(Document doc,
            Element parentNode, String nodeName, String value) {
        // Only null suppresses the element; an empty string still produces an empty child in the
        // inspire_common namespace.
        if (value != null) {
            parentNode.appendChild(createNode(doc, nodeName, NS_INSPIRE_COMMON, value));
        }
    }

    protected String createFullQualifiedNodeName(String nodeName, String nodeUri) {
        // The prefix comes from the fixed map in getNamespaceContext. For example, NS_GMD with
        // "MD_Metadata" gives "gmd:MD_Metadata".
        String prefix = getNamespaceContext().getPrefix(nodeUri);
        return prefix + ":" + nodeName;
    }

    protected void createAndAppendNode(Document wmsCapabilities, Node parentNode, String nodeName) {
        createAndAppendNode(wmsCapabilities, parentNode, nodeName, null);
    }

    protected void createAndAppendNode(Document wmsCapabilities, Node parentNode,
            String nodeName, String textContent) {
        // These append helpers always create elements without a namespace, whatever
        // getNamespaceUri returns.
        Element newElement = createNodeWithValue(wmsCapabilities, nodeName, textContent);
        parentNode.appendChild(newElement);
    }

    protected void createAndAppendNodeWithAttribute(Document wmsCapabilities,
            Node keywordList, String nodeName, String keyword,
            String attributeKey, String attributeValue) {
        Element newElement = createNodeWithValue(wmsCapabilities, nodeName, keyword);
        // A plain, non-namespaced attribute is set on the new element.
        newElement.setAttribute(attributeKey, attributeValue);
        keywordList.appendChild(newElement);
    }

    protected Element createNodeWithValue(Document document, String nodeName, String textContent) {
        return createNode(document, nodeName, null, textContent);
    }

    protected NodeList getNodeList(Node node, String xPath) throws XPathExpressionException {
        // Unlike the helpers below, this one has no null branch; an invalid expression makes
        // compile throw XPathExpressionException.
        return (NodeList) createXpathFromString(xPath).evaluate(node, XPathConstants.NODESET);
    }
    
    protected Node getNode(Node node, String xPath) throws XPathExpressionException {
        XPathExpression xpathExpression = createXpathFromString(xPath);
        if (xpathExpression != null) {
            return (Node) xpathExpression.evaluate(node, XPathConstants.NODE);
        } else {
            return null;
        }
    }
    
    protected Boolean getBoolean(Node node, String xPath) throws XPathExpressionException {
        XPathExpression xpathExpression = createXpathFromString(xPath);
        if (xpathExpression != null) {
            // XPath boolean conversion: a node-set is true when it is non-empty, and a string is
            // true when it is non-empty.
            return (Boolean) xpathExpression.evaluate(node, XPathConstants.BOOLEAN);
        } else {
            return false;
        }
    }

    protected String getNodeValue(Node node, String xPath) throws XPathExpressionException {
        XPathExpression xpathExpression = createXpathFromString(xPath);
        if (xpathExpression != null) {
            // XPath string conversion returns the string value of the first matching node, or an
            // empty string when nothing matches.
            return (String) xpathExpression.evaluate(node, XPathConstants.STRING);
        } else {
            return null;
        }
    }

    protected Number getNodeNumber(Node node, String xPath) throws XPathExpressionException {
        // XPath number conversion yields NaN when there is no match or the text is not numeric.
        return (Number) createXpathFromString(xPath).evaluate(node, XPathConstants.NUMBER);
    }

    protected XPathExpression createXpathFromString(String xPath) throws XPathExpressionException {
        // A new factory and XPath object are created and the expression is compiled on every call,
        // so a result is not cached between calls.
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();
        xpath.setNamespaceContext(getNamespaceContext());
        return xpath.compile(xPath);
    }

    protected String createLegendUrl(String styleName, InspireLayer inspireLayer,
            String virtualOutputDirectory, String layerName, String language,
            String serviceEndpoint) {
        String legendUrl;
        // A custom graphic registered for this exact style and language wins; otherwise a WMS
        // GetLegendGraphic request against the service endpoint is built.
        if (inspireLayer.hasCustomLegendGraphicFor(styleName, language)) {
            legendUrl = createCustomLegendGraphicUrl(layerName, styleName, language, virtualOutputDirectory);
        } else {
            legendUrl = createGetLegendGraphicUrl(layerName, styleName, serviceEndpoint);
        }
        return legendUrl;
    }

    private String createCustomLegendGraphicUrl(String layerName,
            String styleName, String currentRequestLanguage, String virtualOutputDirectory) {
        CustomLegendGraphic customLegendGraphic = new CustomLegendGraphic(layerName,
                currentRequestLanguage, styleName, virtualOutputDirectory);
        return customLegendGraphic.getUrlStylePath();
    }

    private String createGetLegendGraphicUrl(String layerName, String styleNameLink, String langAwareServiceUrl) {
        String legendUrl;
        try {
            // URLEncoder form-encodes the name, so a space becomes "+" (for example "Roads A"
            // becomes "Roads+A"). UTF-8 is always supported by the JVM, so the fallback branch is
            // only reached if that call fails.
            layerName = URLEncoder.encode(layerName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            layerName = XSLTFunctions.urlEncode(layerName);
        }
        // The query is appended with "?", so the endpoint is expected to carry no query string of
        // its own. For an endpoint E, layer "Roads A" and style "default", the result is
        // "E?request=GetLegendGraphic&version=1.3.0&format=image/png&layer=Roads+A&style=default".
        legendUrl = langAwareServiceUrl
                + "?request=GetLegendGraphic"
                + "&version=1.3.0"
                + "&format=image/png"
                + "&layer=" + layerName
                + "&style=" + XSLTFunctions.urlEncode(styleNameLink);

        return legendUrl;
    }

    String getVirtualOutputDirectory() {
        String onlineResourceS = (String) getSOEProcessContext().getAttribute("onlineResource");
        // The URL is cut right after the searched literal, dropping its slash. If the literal
        // starts at index 20, the end index is 20 + 7 − 1 = 26. If it is absent, indexOf returns
        // −1, which keeps only the first five characters. The virtual output directory is then
        // appended.
        return onlineResourceS.substring(0, onlineResourceS.indexOf("arcgis/") + "arcgis/".length() - 1)
                + getSOEProcessContext().getVirtualOutputDirectory();
    }

}
