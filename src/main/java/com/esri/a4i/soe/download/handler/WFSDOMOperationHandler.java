/*
 * Rewrites a WFS GetCapabilities document returned by an upstream server into the response sent to
 * clients, filling service, contact, keyword, feature type and INSPIRE download-service metadata
 * from configuration. buildGetCapabilitiesResponse parses the response text, records whether the
 * root is in a 2.0 namespace, and then runs a fixed chain of private steps over the same DOM. Each
 * step picks between a 2.0 and a 1.1 XPath using that flag. The flag, the service URLs and
 * outputUrl are instance fields set at the start of each call, so the helpers depend on that call
 * having set them first. Configuration comes from the idi object held by the parent handler, and a
 * static map of XPath pairs drives the plain text replacements.
 */
package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.OperationContext;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.api.WfsSoeException;
import com.esri.a4i.soe.common.GemetKeywordResolver;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.schema.ConformityEnumeration;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.view.ViewServiceOperation;
import com.esri.a4i.soe.view.handler.DOMOperationHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Overrides only the capabilities-specific hooks of DOMOperationHandler; the rewriting is done in
 * buildGetCapabilitiesResponse, not in execute.
 */
public class WFSDOMOperationHandler extends DOMOperationHandler {
	
	/**
	 * Maps configuration keys to the pair of XPaths of the element whose text the key replaces; it
	 * is built once when the class loads, shared by all instances and read only by
	 * replaceValuesInTags.
	 */
	private static HashMap<String,WFSXpath> paths = fillMap();

	private static HashMap<String,WFSXpath> fillMap() {
		// fillMap assigns the field itself and then returns the same map, so the initializer
		// stores that map again. The capacity of 50 exceeds the 14 entries added here.
		paths = new HashMap<String,WFSXpath>(50);
		paths.put("service.title", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceIdentification/ows:Title","wfs110:WFS_Capabilities/ows0:ServiceIdentification/ows0:Title"));
		paths.put("service.abstract", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceIdentification/ows:Abstract","wfs110:WFS_Capabilities/ows0:ServiceIdentification/ows0:Abstract"));
		// The third argument is stored as a default value; only this entry sets one.
		paths.put("service.accessConstraints", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceIdentification/ows:AccessConstraints","wfs110:WFS_Capabilities/ows0:ServiceIdentification/ows0:AccessConstraints","None"));
		
		paths.put("contact.primaryContactPersonName", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:IndividualName","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:IndividualName"));
		paths.put("contact.primaryContactPersonOrganization", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ProviderName","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ProviderName"));
		// ProviderSite is the one entry whose configured value goes into an xlink:href attribute
		// rather than into text (see changeWFSNodeValue).
		paths.put("contact.primaryContactPersonOrganizationUrl", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ProviderSite","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ProviderSite"));
		paths.put("contact.primaryContactPersonPosition", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:PositionName","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:PositionName"));
		paths.put("contact.primaryContactAddressCity", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:Address/ows:City","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:ContactInfo/ows0:Address/ows0:City"));
		paths.put("contact.primaryContactAddressStateOrProvince", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:Address/ows:AdministrativeArea","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:ContactInfo/ows0:Address/ows0:AdministrativeArea"));
		paths.put("contact.primaryContactAddressPostCode", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:Address/ows:PostalCode","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:ContactInfo/ows0:Address/ows0:PostalCode"));
		paths.put("contact.primaryContactAddressCountry", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:Address/ows:Country","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:ContactInfo/ows0:Address/ows0:Country"));
		paths.put("contact.primaryContactVoiceTelephone", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:Phone/ows:Voice","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:ContactInfo/ows0:Phone/ows0:Voice"));
		paths.put("contact.primaryContactFacsimileTelephone", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:Phone/ows:Facsimile","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:ContactInfo/ows0:Phone/ows0:Facsimile"));
		paths.put("contact.primaryContactElectronicMailAddress", new WFSXpath("wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:Address/ows:ElectronicMailAddress","wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:ContactInfo/ows0:Address/ows0:ElectronicMailAddress"));
		return paths;
	}

	/**
	 * Pair of XPaths for one element. The first uses the wfs and ows prefixes that the handler
	 * pairs with 2.0 documents everywhere else; the second uses the wfs110 and ows0 prefixes it
	 * uses for 1.1 documents.
	 */
	private static class WFSXpath {
		private String path110;
		private String path200;
		private String defaultValue = null;

        /**
         * Two-path form with a null default value.
         */
        private WFSXpath(String path110, String path200) {
            this(path110, path200, null);
        }

        private WFSXpath(String path110, String path200, String defaultValue) {
            this.path110 = path110;
            this.path200 = path200;
			this.defaultValue = defaultValue;
        }

		/**
		 * Returns the first constructor argument, the wfs/ows path that changeWFSNodeValue selects
		 * when the document is 2.0.
		 */
		public String getPath110() { return path110; }
		/**
		 * Returns the second constructor argument, the wfs110/ows0 path selected for 1.1
		 * documents.
		 */
		public String getPath200() { return path200; }
		public String getDefaultValue() { return defaultValue; }
	}

	/**
	 * Output directory base. handleSchemaLocation appends the local OWS schema path to it with no
	 * separator, so it must end with a slash for the result to be a valid path.
	 */
	private String outputUrl;
	/**
	 * True when the capabilities root namespace ends in /2.0. It is set by isWfs200CapDocument at
	 * the start of every build and read by almost every helper to choose prefixes and namespaces.
	 */
	private boolean isWfs200;
	/**
	 * Values of config "onlineResource" and "onlineResourcePost", written as the two resource
	 * locator URLs.
	 */
	private String serviceGetUrl;
	private String servicePostUrl;

    /**
     * Returns the rewritten capabilities as bytes. The operation context must be a
     * WFSOperationContext, otherwise the cast on the next line throws ClassCastException.
     */
    public byte[] buildGetCapabilitiesResponse(
            OperationContext operationCtx, String xtraServerResponse)
            throws XPathExpressionException, IOException {
       	WFSOperationContext wfsOpCtx = (WFSOperationContext)operationCtx;
        setSOEProcessContext(wfsOpCtx.getSoeContext());
        setLogger(getSOEProcessContext().getLogger());
		outputUrl = getSOEProcessContext().getA4IVirtualOutputDirectory();
        //parse the response from XtraServer
        ByteArrayInputStream baInputStream = new ByteArrayInputStream(
                xtraServerResponse.getBytes("utf-8"));
        // The response text is turned into UTF-8 bytes and parsed into one DOM, which every later
        // step edits in place.
        Document doc = XMLUtil.parse(baInputStream);
        Element capabilities = doc.getDocumentElement();
		// Must run before any XPath helper, because it sets isWfs200, which selects every path
		// below; its return value is not used.
		isWfs200CapDocument(capabilities);
        namespaceContext = getNamespaceContext();
        // When the parent handler holds no idi yet, the one from the operation context is stored
        // in the parent and the request language is taken from it. currentRequestLanguage is only
        // set on that branch, so a preset idi keeps whatever language the parent already holds.
        idi = getInspireDomainInformation();
		if (idi==null) {
			idi = wfsOpCtx.getInspireDomainInformation();
			super.setInspireDomainInformation(idi);
			currentRequestLanguage = idi.getCurrentRequestLanguage();
		}
		// An empty string is passed as the default for both URLs.
		serviceGetUrl = idi.getConfigMessage("onlineResource", "");
        servicePostUrl = idi.getConfigMessage("onlineResourcePost", "");

		// The request's version (GET parameter, POST attribute or the cache job's version);
		// 2.0.0 when none is set.
		String version = "2.0.0";
		if (wfsOpCtx.getRequestVersion()!=null) {
			version = wfsOpCtx.getRequestVersion();
		}
        // Without direct access, a 1.1.0 request is rejected with an exception and every 1.1.0
        // ServiceTypeVersion is removed, so clients see only the other versions.
        if (!wfsOpCtx.isDirectAccessEnabled()) {
    		checkVersion(version);
            removeVersion110(doc);
        }
        // Unless external stored query management is allowed, the create and drop stored query
        // operations are removed and the management constraint is set to FALSE.
        if (!wfsOpCtx.isStoredQueryManagementExternalRequestsEnabled()) {
            removeStoredQueryMetadata(doc);
        }
        // handleSchemaLocation must precede handleExtendedCapabilities, because it declares the
        // inspire_common prefix that the xsi:type value written for Conformity refers to.
        // replaceValuesInTags edits only the text and attributes of existing elements, while the
        // later steps add elements.
        handleSchemaLocation(capabilities);
        replaceValuesInTags(doc);
        handleServiceElements(doc);
		addDeliveryPoint(doc);
        handleServiceKeywords(doc);
        handleExtendedCapabilities(doc);
		handleFeatureTypes(doc);
	

        //read the byte array from Doc
        return XMLUtil.serializeToBytes(doc, true, isWfs200?null:null);
	}

	/**
	 * Adds the configured street as a DeliveryPoint, placed as the first child of the contact
	 * Address (ahead of any whitespace text nodes), or as its only child when Address is empty.
	 * Nothing is added when there is no Address element or the street config is blank.
	 */
	private void addDeliveryPoint(Document doc) throws XPathExpressionException {
        Node addressNd = getNode(doc, (isWfs200?"wfs:WFS_Capabilities/ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:Address":"wfs110:WFS_Capabilities/ows0:ServiceProvider/ows0:ServiceContact/ows0:ContactInfo/ows0:Address"));
		if (addressNd==null) return; // better a clean fail
		// The prefix of the existing Address element is reused so the new element's qualified name
		// matches the document; "ows:" is used when Address has no prefix.
		String owsPrefix = "ows:";
        String nsPrefix = addressNd.getPrefix();
		if (nsPrefix!=null && nsPrefix.trim().length() > 0) {
			owsPrefix = nsPrefix+":";
		}
		String deliveryPoint = idi.getConfigMessage(
				"contact.primaryContactAddressStreet", "");
		if (deliveryPoint != null && deliveryPoint.trim().length() > 0) {
			// createChildNode puts the element in the OWS 1.1 namespace for 2.0 documents and in
			// the older OWS namespace for 1.1 documents.
			Node	dpNd = createChildNode(doc, owsPrefix+"DeliveryPoint", deliveryPoint);
			if(addressNd.hasChildNodes()) {
				Node child = addressNd.getChildNodes().item(0);
				if (child!=null) {
					addressNd.insertBefore(dpNd, child);
				}
			} else {
				addressNd.appendChild(dpNd);
			}			
		}
	}

	/**
	 * Adds a MetadataURL to each FeatureType in the feature type list; a null list leaves the
	 * document unchanged.
	 */
	private void handleFeatureTypes(Document doc) throws XPathExpressionException {
        NodeList featureTypes = getNodeList(doc, (isWfs200?"wfs:WFS_Capabilities/wfs:FeatureTypeList/wfs:FeatureType":"wfs110:WFS_Capabilities/wfs110:FeatureTypeList/wfs110:FeatureType"));
		if (featureTypes==null) return;
		int ftSize = featureTypes.getLength();

		for (int i=0;i<ftSize;i++) {
			Element featureType = (Element)featureTypes.item(i);
			writeMetadataURL(doc, featureType);
		}
	}

	/**
	 * Looks up featuretype.<name>.metadataUrl with each ':' in the type name turned into '.', so
	 * "app:Roads" gives the key featuretype.app.Roads.metadataUrl. An absent Name or a blank URL
	 * adds nothing.
	 */
	private void writeMetadataURL(Document doc, Element featureType) throws XPathExpressionException {
        Node nameNd = getNode(featureType, (isWfs200?"wfs:Name":"wfs110:Name"));
		if (nameNd == null) return; // better than a complete failure
		String ftName = nameNd.getTextContent().trim();
		ftName = ftName.replace(":", ".");
		String msgKey = createFeatureTypeMsgKey(ftName,"metadataUrl");
		String metadataUrl = idi.getConfigMessage(msgKey, "");
		if (metadataUrl != null && metadataUrl.trim().length() > 0) {
			// For 2.0 the URL goes into an xlink:href attribute. For 1.1 it becomes the element
			// text, with format text/xml and type 19139 attributes. Either way the element is
			// appended as the last child of the FeatureType.
			Element mdURL = createNode(doc,"MetadataURL");
			if (isWfs200) {
				mdURL.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", metadataUrl);
			} else {
				mdURL.setAttribute("format", "text/xml");
				mdURL.setAttribute("type", "19139");
				mdURL.setTextContent(metadataUrl);
			}
			featureType.appendChild(mdURL);
		}
	}

	/**
	 * Example: ("app.Roads", "metadataUrl") returns "featuretype.app.Roads.metadataUrl".
	 */
	private String createFeatureTypeMsgKey(String featureTypeName,
			String postFix) {
		return "featuretype." + featureTypeName + "." + postFix;
	}

	/**
	 * Adds a Fees element holding config "service.fees", with "no conditions apply" passed as the
	 * default, inside ServiceIdentification. It is placed just before AccessConstraints when that
	 * element exists and appended otherwise.
	 */
	private void handleServiceElements(Document doc) throws XPathExpressionException {
        String fees = idi.getConfigMessage(
                "service.fees", "no conditions apply");
        Node serviceIdentification = getNode(doc, isWfs200?"wfs:WFS_Capabilities/ows:ServiceIdentification":"wfs110:WFS_Capabilities/ows0:ServiceIdentification");
        // AccessConstraints is looked up before the null check, but it is used only when
        // ServiceIdentification exists.
        Node accessContraints = getNode(doc, isWfs200?"wfs:WFS_Capabilities/ows:ServiceIdentification/ows:AccessConstraints":"wfs110:WFS_Capabilities/ows0:ServiceIdentification/ows0:AccessConstraints");
		if (serviceIdentification==null) return; // better a clean fail		
    	String owsPrefix = "ows:";
        String nsPrefix = serviceIdentification.getPrefix();
		if (nsPrefix!=null && nsPrefix.trim().length() > 0) {
			owsPrefix = nsPrefix+":";
		}
		// A blank fees value adds no element.
		if (fees != null && fees.trim().length() > 0) {
			Node	feesNd = createChildNode(doc,owsPrefix+"Fees", fees);
			if (feesNd!=null) {
				if (accessContraints!=null) {
					serviceIdentification.insertBefore(feesNd, accessContraints);
				} else {
					serviceIdentification.appendChild(feesNd);
				}
			}
		}
	}

	/**
	 * Throws when the requested version is 1.1.0, compared after trimming and ignoring case, so "
	 * 1.1.0" is rejected too. A null or any other version returns normally.
	 */
	protected void checkVersion(String version) {
		if (version!=null && version.trim().equalsIgnoreCase("1.1.0")) {
			// throw exception if requested V1.1.0
			OWSExceptionCode owsCode = OWSExceptionCode.VERSION_NEGOTIATION_FAILED;
			// The exception carries the OWS code, an English message, a localized message, an
			// English detail naming the version, and "version" as the locator with the value
			// 1.1.0.
			String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
			String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
			String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.version", version);
			throw new WfsSoeException(owsCode.getCode(), engMsg, l10nMsg, detailMsg,
					"version","1.1.0");
		}
	}

	/**
	 * Removes every ServiceTypeVersion element whose trimmed text is 1.1.0 and leaves the other
	 * versions in place.
	 */
	private void removeVersion110(Document doc) throws XPathExpressionException {
		// may have multiple entries for underlying service instance, remove 1.1.0 in any case
		NodeList version110NdLst = getNodeList(doc, isWfs200?"wfs:WFS_Capabilities/ows:ServiceIdentification/ows:ServiceTypeVersion":"wfs110:WFS_Capabilities/ows0:ServiceIdentification/ows0:ServiceTypeVersion");
		if (version110NdLst!=null && version110NdLst.getLength()>0) {
			for (int i=0; i<version110NdLst.getLength();i++) {
				Node version110Nd = version110NdLst.item(i);
				if (version110Nd != null && version110Nd.getTextContent().trim().equalsIgnoreCase("1.1.0")) {
					version110Nd.getParentNode().removeChild(version110Nd);
				}
			}
		}
	}

	/**
	 * Drops the CreateStoredQuery and DropStoredQuery operations and sets the DefaultValue of the
	 * ManageStoredQueries constraint to FALSE. Each of the three steps is skipped when its element
	 * is absent.
	 */
	private void removeStoredQueryMetadata(Document doc) throws XPathExpressionException {
		Node createStoredQueryNd = getNode(doc, isWfs200?"wfs:WFS_Capabilities/ows:OperationsMetadata/ows:Operation[@name='CreateStoredQuery']":"wfs110:WFS_Capabilities/ows0:OperationsMetadata/ows0:Operation[@name='CreateStoredQuery']");
		if (createStoredQueryNd!=null) {
			createStoredQueryNd.getParentNode().removeChild(createStoredQueryNd);
		}
		Node dropStoredQueryNd = getNode(doc, isWfs200?"wfs:WFS_Capabilities/ows:OperationsMetadata/ows:Operation[@name='DropStoredQuery']":"wfs110:WFS_Capabilities/ows0:OperationsMetadata/ows0:Operation[@name='DropStoredQuery']");
		if (dropStoredQueryNd!=null) {
			dropStoredQueryNd.getParentNode().removeChild(dropStoredQueryNd);
		}
		// Set value of ManageStoredQueries constraint to FALSE
		Node manageStoredQueryConstraintNd = getNode(doc, isWfs200?"wfs:WFS_Capabilities/ows:OperationsMetadata/ows:Constraint[@name='ManageStoredQueries']":"wfs110:WFS_Capabilities/ows0:OperationsMetadata/ows0:Constraint[@name='ManageStoredQueries']");
		if (manageStoredQueryConstraintNd!=null) {
			// The DefaultValue path is relative to the constraint and uses the ows prefix for both
			// versions.
			Node defaultValueNd = getNode(manageStoredQueryConstraintNd, "ows:DefaultValue");
			if (defaultValueNd!=null) defaultValueNd.setTextContent("FALSE");
		}
	}

	/**
	 * Answers with the WFS 2.0 or the WFS 1.1 namespace according to isWfs200, so the answer
	 * matches the document only after isWfs200CapDocument has run.
	 */
	@Override
	protected String getNamespaceUri() {
		return isWfs200?"http://www.opengis.net/wfs/2.0":"http://www.opengis.net/wfs";
	}

	/**
	 * A root namespace ending in "/2.0", such as the WFS 2.0 namespace, sets true. The plain WFS
	 * namespace, a null namespace or any other value sets false.
	 */
	private boolean isWfs200CapDocument(Element capabilities) {
		String nsUri = capabilities.getNamespaceURI();
		if (nsUri!=null && nsUri.endsWith("/2.0")) {
			isWfs200 = true;
		} else {
			// then it should be 1.1.0
			isWfs200 = false;
		}
		return isWfs200;
	}

    /**
     * Declares the inspire_common prefix on the root and points the OWS 1.1.0 owsAll.xsd entry of
     * xsi:schemaLocation at a local copy. For 1.1 documents it also resets a GML 3.2 namespace
     * declaration to the plain GML one.
     */
    private void handleSchemaLocation(Element capabilities) {
        if (isWfs200) {
			 // Both branches add the same declaration.
			 capabilities.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:inspire_common", "http://inspire.ec.europa.eu/schemas/common/1.0");
        } else {
   	         capabilities.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:inspire_common", "http://inspire.ec.europa.eu/schemas/common/1.0");
        }
        Attr schemaLocation = capabilities.getAttributeNodeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
        if (schemaLocation != null) {
            String schemaLocationValue = schemaLocation.getNodeValue();
            if (schemaLocationValue != null && schemaLocationValue.trim().length() > 0){
                // schemaLocation is split on single spaces. The first token ending in
                // /ows/1.1.0/owsAll.xsd is replaced throughout the value, since String.replace
                // changes every occurrence, by outputUrl followed by
                // schema/ogc/ows/1.1.0/owsAll.xsd, and the loop then stops. Empty tokens from
                // repeated spaces never match.
                String[] parts = schemaLocationValue.split(" ");
                for (String part : parts) {
                    if (part.endsWith("/ows/1.1.0/owsAll.xsd")) {
                        String localOWSAllXsd = outputUrl+"schema/ogc/ows/1.1.0/owsAll.xsd"; 
                        schemaLocationValue = schemaLocationValue.replace(part, localOWSAllXsd);
                        schemaLocation.setNodeValue(schemaLocationValue);
                        break;
                    }                }
            }
        }
		// check if v1.1.0 request and XtraServer incorrectly returns 3.2 for gml namespace
		if (!isWfs200) {
			// Reads the xmlns:gml attribute by its qualified name. A value ending in the GML 3.2
			// namespace is rewritten to the GML namespace used by 1.1.
			Attr gmlNs = capabilities.getAttributeNode("xmlns:gml");
			if (gmlNs!=null) {
				String sGmlNs = gmlNs.getNodeValue();
				if (sGmlNs!=null && sGmlNs.trim().length() > 0) {
					if (sGmlNs.endsWith("http://www.opengis.net/gml/3.2")) {
						gmlNs.setNodeValue("http://www.opengis.net/gml");
					}
				}
			}
		}
    }

	/**
	 * Ensures an ows ExtendedCapabilities element exists under OperationsMetadata, creating one in
	 * the version's OWS namespace when needed. It then appends a freshly built INSPIRE
	 * download-service ExtendedCapabilities inside it.
	 */
	private void handleExtendedCapabilities(Document doc) throws XPathExpressionException {
        Node extendedCapabilitiesNd = getNode(doc, (isWfs200?"wfs:WFS_Capabilities/ows:OperationsMetadata/ows:ExtendedCapabilities":"wfs110:WFS_Capabilities/ows0:OperationsMetadata/ows0:ExtendedCapabilities"));
		Element owsExtendedCapabilities = null;
		if (extendedCapabilitiesNd == null) {
			Node operationsMetadata = getNode(doc, (isWfs200?"wfs:WFS_Capabilities/ows:OperationsMetadata":"wfs110:WFS_Capabilities/ows0:OperationsMetadata"));
			if (operationsMetadata!=null) {
				owsExtendedCapabilities = createNode(doc, "ExtendedCapabilities", (isWfs200?"http://www.opengis.net/ows/1.1":"http://www.opengis.net/ows"));
				operationsMetadata.appendChild(owsExtendedCapabilities);				
			}
		} else {
			// An existing element is reused. Its INSPIRE DownloadCapabilities child, or failing
			// that its inspire_dls ExtendedCapabilities child, is removed so the new block
			// replaces it.
			owsExtendedCapabilities = (Element)extendedCapabilitiesNd;
			// drop DownloadCapabilities tag from ows:ExtendedCapabilities and insert new
			Node dldCapabilities = getNode(doc, (isWfs200?"wfs:WFS_Capabilities/ows:OperationsMetadata/ows:ExtendedCapabilities/inspire_dls:DownloadCapabilities":"wfs110:WFS_Capabilities/ows0:OperationsMetadata/ows0:ExtendedCapabilities/inspire_dls:DownloadCapabilities"));
			if (dldCapabilities==null) {
				// XtraServer may add incorrect tag ExtendedCapabilities with incorrect NS
				dldCapabilities = getNode(doc, (isWfs200?"wfs:WFS_Capabilities/ows:OperationsMetadata/ows:ExtendedCapabilities/inspire_dls:ExtendedCapabilities":"wfs110:WFS_Capabilities/ows0:OperationsMetadata/ows0:ExtendedCapabilities/inspire_dls:ExtendedCapabilities"));
			}
			if (dldCapabilities!=null) {
				owsExtendedCapabilities.removeChild(dldCapabilities);
			}
		}
		// Without OperationsMetadata there is no place to attach the block, so nothing is added.
		if (owsExtendedCapabilities==null) return;
		Element dlsExtendedCapabilities = createNode(doc, "ExtendedCapabilities", "http://inspire.ec.europa.eu/schemas/inspire_dls/1.0");
		owsExtendedCapabilities.appendChild(dlsExtendedCapabilities);
		String capScenario = idi.getConfigMessage("scenario", "");
		
		// A "scenario" value equal to scenario1 in any case writes only the metadata URL,
		// languages and data set identifier. Any other value, including the empty default, writes
		// the full list below. The elements appear in the output in the order of these calls.
		if(capScenario.equalsIgnoreCase("scenario1")){
			createMetadataUrlForExtendedCapabilities(doc,dlsExtendedCapabilities);
			createLanguagesForExtendedCapabilities(doc,dlsExtendedCapabilities);
			createSpatialDataSetIdentifierForExtendedCapabilities(doc,dlsExtendedCapabilities);
		}
		else{
			createResourceLocatorForExtendedCapabilities(doc,dlsExtendedCapabilities);
			//-- resourceType is not needed in scenario 1			 
			dlsExtendedCapabilities.appendChild(createNode(doc, "ResourceType", "http://inspire.ec.europa.eu/schemas/common/1.0", "service"));
			createTemporalReferenceForExtendedCapabilities(doc,dlsExtendedCapabilities);
			createConformityForExtendedCapabilities(doc,dlsExtendedCapabilities);
			createPointOfContactForExtendedCapabilities(doc,dlsExtendedCapabilities);		 
			createMetadataDateForExtendedCapabilities(doc,dlsExtendedCapabilities);		 
			createSpatialDataServiceType(doc,dlsExtendedCapabilities);		 
			createMandatoryKeyword(doc,dlsExtendedCapabilities);		 
			createGemetKeywordsForExtendedCapabilities(doc,dlsExtendedCapabilities);
			createOtherKeywordForExtendedCapabilities(doc,dlsExtendedCapabilities);
			createLanguagesForExtendedCapabilities(doc,dlsExtendedCapabilities);		 			 
			createMetadataUrlForExtendedCapabilities(doc,dlsExtendedCapabilities);		 
			createSpatialDataSetIdentifierForExtendedCapabilities(doc,dlsExtendedCapabilities);		 			 
		}		 
	}

	/**
	 * Returns config "service.conformityStatement" trimmed, with notEvaluated as the default;
	 * trimming is the only change made to the value.
	 */
	private String getNormalizedConformityStatement() {
		String conformityDegree = idi.getConfigMessage("service.conformityStatement",
					"notEvaluated").trim();
        	return conformityDegree;
	}

	/**
	 * Builds a Conformity element holding a Specification that cites the regulation texts for the
	 * request language, plus the configured Degree. A blank statement writes nothing.
	 */
	@Override
	protected void createConformityForExtendedCapabilities(Document doc, Element extendedCapabilities) {

		String conformityStatement = getNormalizedConformityStatement();
		if (conformityStatement.trim().length()>0) { 
			// currentRequestLanguage must be set, since it is lower-cased here without a null
			// check.
			ConformityEnumeration conformity = idi.getConformityTexts(currentRequestLanguage.toLowerCase());
			String conformityTitle = conformity.getRegulationTitle();
			String conformityMediaUrl = conformity.getResourceLocator();
			String conformityURI = conformity.getRegulationUri();
			String conformityDateOfPublication = conformity.getDateOfPublication();

			Node conformityNode = extendedCapabilities.appendChild(createNode(doc, "Conformity", "http://inspire.ec.europa.eu/schemas/common/1.0"));                
			Element specification = (Element) conformityNode.appendChild(createNode(doc, "Specification", "http://inspire.ec.europa.eu/schemas/common/1.0")); 
			// The suffix is the lower-cased language, so "ENG" gives
			// citationInspireInteroperabilityRegulation_eng. The value relies on the
			// inspire_common prefix declared in handleSchemaLocation.
			specification.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "inspire_common:citationInspireInteroperabilityRegulation_" + currentRequestLanguage.toLowerCase());
			specification.appendChild(createNode(doc, "Title", "http://inspire.ec.europa.eu/schemas/common/1.0",conformityTitle));
			specification.appendChild(createNode(doc, "DateOfPublication", "http://inspire.ec.europa.eu/schemas/common/1.0",conformityDateOfPublication));
			specification.appendChild(createNode(doc, "URI", "http://inspire.ec.europa.eu/schemas/common/1.0",conformityURI));
			Element resourceLocator=(Element)specification.appendChild(createNode(doc, "ResourceLocator", "http://inspire.ec.europa.eu/schemas/common/1.0"));                                
			resourceLocator.appendChild(createNode(doc, "URL", "http://inspire.ec.europa.eu/schemas/common/1.0",conformityMediaUrl));
			// The regulation resource always gets the media type application/pdf.
			resourceLocator.appendChild(createNode(doc, "MediaType", "http://inspire.ec.europa.eu/schemas/common/1.0","application/pdf"));
			conformityNode.appendChild(createNode(doc, "Degree", "http://inspire.ec.europa.eu/schemas/common/1.0",conformityStatement));
		}
	}

	@Override
	protected void createMandatoryKeyword(Document doc, Element extendedCapabilities) {
        Element mandatoryKeyword = createNode(doc, "MandatoryKeyword", "http://inspire.ec.europa.eu/schemas/common/1.0");  
        // The mandatory keyword is the fixed value infoFeatureAccessService, the same keyword
        // written into the ISO keyword block.
        mandatoryKeyword.appendChild(createNode(doc, "KeywordValue", "http://inspire.ec.europa.eu/schemas/common/1.0", "infoFeatureAccessService"));  
        extendedCapabilities.appendChild(mandatoryKeyword);  
	}

	@Override
	protected void createSpatialDataServiceType(Document doc, Element extendedCapabilities) {
        extendedCapabilities.appendChild(createNode(doc, "SpatialDataServiceType", "http://inspire.ec.europa.eu/schemas/common/1.0", "download"));  
	}

	/**
	 * Creates an element in the OWS namespace that matches the document version (OWS 1.1 for 2.0
	 * documents, the older one for 1.1) and appends it to the given parent.
	 */
	protected void createChildNode(Document doc, Element parentNode, String childNodeName, String defaultNodeValue) {
        Node childNode = createNode(doc, childNodeName, (isWfs200?"http://www.opengis.net/ows/1.1":"http://www.opengis.net/ows"), defaultNodeValue);
		parentNode.appendChild(childNode);
	}

	/**
	 * Uses the same namespace choice, but returns the element unattached so the caller can place
	 * it.
	 */
	protected Node createChildNode(Document doc, String childNodeName, String defaultNodeValue) {
		return createNode(doc, childNodeName, (isWfs200?"http://www.opengis.net/ows/1.1":"http://www.opengis.net/ows"), defaultNodeValue);
	}

	/**
	 * Writes two ResourceLocators, the first with the GET online resource URL and the second with
	 * the POST one.
	 */
	private void createResourceLocatorForExtendedCapabilities(Document doc, Element extendedCapabilities) throws XPathExpressionException {
		 Element resourceLocator = createNode(doc, "ResourceLocator", "http://inspire.ec.europa.eu/schemas/common/1.0");
		 Element url = createNode(doc, "URL", "http://inspire.ec.europa.eu/schemas/common/1.0", serviceGetUrl);
		 String value = "";
 		 // value is always empty at this point, so both locators get the media type
 		 // application/vnd.ogc.wfs_xml.
 		 if(value==null || value.length()<=0) value = "application/vnd.ogc.wfs_xml";
		 Element mediaType = createNode(doc, "MediaType", "http://inspire.ec.europa.eu/schemas/common/1.0", value);
		 resourceLocator.appendChild(url);
		 resourceLocator.appendChild(mediaType);
		 extendedCapabilities.appendChild(resourceLocator);

		 Element postResourceLocator = createNode(doc, "ResourceLocator", "http://inspire.ec.europa.eu/schemas/common/1.0");
		 Element postUrl = createNode(doc, "URL", "http://inspire.ec.europa.eu/schemas/common/1.0", servicePostUrl);
		 Element postMediaType = createNode(doc, "MediaType", "http://inspire.ec.europa.eu/schemas/common/1.0", value);
		 postResourceLocator.appendChild(postUrl);
		 postResourceLocator.appendChild(postMediaType);
		 extendedCapabilities.appendChild(postResourceLocator);
	}	

	/**
	 * The wrapper is in the inspire_dls namespace, while Code and Namespace are in the INSPIRE
	 * common namespace. A blank config value leaves the matching child with empty text.
	 */
	private void createSpatialDataSetIdentifierForExtendedCapabilities(Document doc, Element extendedCapabilities) throws XPathExpressionException {
		Element spatialDataSetIdentifier = createNode(doc, "SpatialDataSetIdentifier", "http://inspire.ec.europa.eu/schemas/inspire_dls/1.0");
		Element code = createNode(doc, "Code", "http://inspire.ec.europa.eu/schemas/common/1.0", "");
		Element ns = createNode(doc, "Namespace", "http://inspire.ec.europa.eu/schemas/common/1.0", "");
		String codeValue = idi.getConfigMessage("service.inspireSpatialDatasetIdentifierCode", "");
		String nsValue = idi.getConfigMessage("service.inspireSpatialDatasetIdentifierNamespace", "");
		code.setTextContent(codeValue);
		ns.setTextContent(nsValue);
		spatialDataSetIdentifier.appendChild(code);
		spatialDataSetIdentifier.appendChild(ns);
		extendedCapabilities.appendChild(spatialDataSetIdentifier);
	}

	@Override
	public void execute(ViewServiceOperation operation,
			SOERequestContext requestContext,
			SOEProcessContext soeProcessContext) throws Exception {
	}

    /**
     * Rebuilds the keyword lists of ServiceIdentification. The existing Keywords element is
     * emptied and refilled from config. Shallow clones of it, with the same name and attributes
     * but no children, become an ISO block and, when any GEMET theme is configured, a GEMET block.
     * Without a Keywords element nothing is changed.
     */
    private void handleServiceKeywords(Document wfsCapabilities) throws XPathExpressionException {
		//fill service keywords
        Node serviceIdentification = getNode(wfsCapabilities, (isWfs200?"wfs:WFS_Capabilities/ows:ServiceIdentification":"wfs110:WFS_Capabilities/ows0:ServiceIdentification"));
		if (serviceIdentification==null) return; // at least we tried
        // The list is split on commas without trimming: "a, b" gives "a" and " b". Empty entries
        // are skipped.
        String[] downloadServiceKeywords = idi.getConfigMessage("service.keywords", "").split(",");
        Node stringTypeKeywords = getNode(wfsCapabilities, (isWfs200?"wfs:WFS_Capabilities/ows:ServiceIdentification/ows:Keywords":"wfs110:WFS_Capabilities/ows0:ServiceIdentification/ows0:Keywords"));
		if (stringTypeKeywords==null) return; // no Keywords element to fill
		// remove all existing keywords
		NodeList children = stringTypeKeywords.getChildNodes();
		if (children!=null) {
			// The old keywords are cleared even when no new ones are configured, which leaves an
			// empty Keywords element.
			removeAllChildNodes(stringTypeKeywords);
		}
		Node parentNode = stringTypeKeywords.getParentNode();
		// The next sibling is captured before any insert. Inserting each new block before it
		// leaves the order Keywords, ISO, GEMET. When Keywords has no next sibling, insertAfter
		// places the blocks before Keywords instead.
		Node nextNode = stringTypeKeywords.getNextSibling();
		Node isoKeywords = stringTypeKeywords.cloneNode(false);
        Node gemetKeywordsNode =  stringTypeKeywords.cloneNode(false);
		String owsPrefix = "ows:";
        String keywordsPrefix = stringTypeKeywords.getPrefix();
		if (keywordsPrefix!=null && keywordsPrefix.trim().length() > 0) {
			owsPrefix = keywordsPrefix+":";
		}
        // An empty config splits into [""], which the length check skips, so Keywords stays empty.
        for (String downloadServiceKeyword : downloadServiceKeywords) {
            String keyword = owsPrefix+"Keyword";
            if (downloadServiceKeyword.length() > 0) {
                createAndAppendNode(wfsCapabilities, stringTypeKeywords, keyword, downloadServiceKeyword);
            }
	    }
		// insert isoKeywords after stringTypeKeywords
		insertAfter(parentNode,nextNode,isoKeywords,stringTypeKeywords);
        // The ISO block is always added and holds infoFeatureAccessService with the type ISO.
        createAndAppendNode(wfsCapabilities, isoKeywords, owsPrefix+"Keyword", "infoFeatureAccessService");
        createAndAppendNode(wfsCapabilities, isoKeywords, owsPrefix+"Type", "ISO");
        String[] gemetKeywords = idi.getConfigMessage("gemet.themes", "").split(",");
        boolean gemetKeywordHasBeenSet = false;
        // The GEMET block is inserted only on the first non-empty theme, so an empty gemet.themes
        // adds no block. Keys are not trimmed, so "hy, tn" looks up "hy" and " tn".
        for (String gemetKeywordKey:gemetKeywords) {
			if (gemetKeywordKey.equalsIgnoreCase("") || gemetKeywordKey.length()<=0) continue;
        	if (!gemetKeywordHasBeenSet) {
        		gemetKeywordHasBeenSet = true;
    			insertAfter(parentNode,nextNode,gemetKeywordsNode,stringTypeKeywords);
        	}
            String keyword = owsPrefix+"Keyword";
            GemetKeywordResolver gemetKeywordResolver = new GemetKeywordResolver();
            // Each theme key is resolved to a label in the locale of the request language.
            String gemetKeyword = gemetKeywordResolver.getValue(gemetKeywordKey, LocaleUtil.getLocaleForISOCode(currentRequestLanguage));
            createAndAppendNode(wfsCapabilities, gemetKeywordsNode, keyword, gemetKeyword);
        }
		if (gemetKeywordHasBeenSet) {
        	// The Type element, with the GEMET codeSpace attribute, comes after all the theme
        	// keywords.
        	createAndAppendNodeWithAttribute(wfsCapabilities, gemetKeywordsNode,owsPrefix+"Type", "GEMET - INSPIRE themes", "codeSpace", "http://www.eionet.europa.eu/gemet/inspire_themes");
		}
	}

	/**
	 * Removes the first child repeatedly until none is left, recursing once per child, so the
	 * recursion depth equals the number of children.
	 */
	private void removeAllChildNodes(Node node) {
		NodeList children = node.getChildNodes(); 
		int childCount = children.getLength();
		if (childCount>0) {
			Node child = children.item(0);
			node.removeChild(child);
			if (!node.hasChildNodes()) return;
			removeAllChildNodes(node);
		}
	}

	/**
	 * Inserts newNode before refNode when there is one; otherwise before fallbackNode; with
	 * neither, it is appended to parentNode. A null parent or a null new node is ignored.
	 */
	private void insertAfter(Node parentNode, Node refNode, Node newNode, Node fallbackNode) {
		if (parentNode==null || newNode==null) return; // better than fail.
		if (refNode!=null) {
			parentNode.insertBefore(newNode, refNode);
		}
		else if (fallbackNode!=null) {
			parentNode.insertBefore(newNode, fallbackNode);
		} else {
			parentNode.appendChild(newNode);
		}
	}
	
    /**
     * Applies each entry of the static map. The 14 paths each name a different element, so the
     * HashMap's iteration order does not change the result.
     */
    private void replaceValuesInTags(Document doc) throws XPathExpressionException {  
		Set<String> keys = paths.keySet();
		for (String property:keys) {
			WFSXpath path = paths.get(property);
			if (path!=null) {
				changeWFSNodeValue(doc, property,path);
			}
		}
    }

    /**
     * Picks the first path for 2.0 documents and the second for 1.1, then replaces the element's
     * text with the configured value, passing the current text as the default. ProviderSite with a
     * non-empty value gets that value as xlink:href and keeps its text. An empty value falls
     * through to setTextContent.
     */
    private void changeWFSNodeValue(Document document, String configProperty, WFSXpath path) throws XPathExpressionException {
        String xPath = isWfs200?path.getPath110():path.getPath200();
        Node node = getNode(document, xPath);
        if(null != node){
            String textToSet = idi.getConfigMessage(configProperty, node.getTextContent());
            if (configProperty.equalsIgnoreCase("contact.primaryContactPersonOrganizationUrl") && textToSet!=null && textToSet.length()>0) {
                Element providerSite = (Element)node;
                providerSite.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", textToSet);
        	} else {
                node.setTextContent(textToSet);
        	}
        } else {
        	// An absent element is only logged at debug level and does not stop the remaining
        	// replacements.
        	getLogger().debug("could not find node for property: "+configProperty);
        }
    }
	
}
