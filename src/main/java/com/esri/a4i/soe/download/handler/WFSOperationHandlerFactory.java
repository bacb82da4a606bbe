/*
 * Chooses the operation and response handlers for the WFS request held in one WFSOperationContext.
 * makeWFSOperationHandlers first calls determineOperation, which names the operation
 * getcapabilities when a GET string contains request=getcapabilities or a POST XML body has a
 * GetCapabilities element. That POST check also writes the two flag fields that the caching test
 * then reads. The flags live on the instance and are written only by the POST check.
 */
package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.common.xml.DOMUtil;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.download.handler.realtime.CachedGetCapabilitiesOperationHandler;
import com.esri.a4i.soe.download.handler.realtime.GetCapabilitiesOperationHandler;
import com.esri.a4i.soe.download.handler.realtime.GetCapabilitiesResponseHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WFSOperationHandlerFactory {
	protected static final String GETCAPABILITIES = "getcapabilities";
	protected static final String GETFEATURE = "getfeature";

	/**
	 * True only when the last matched GetCapabilities element had a Sections or sections child.
	 */
	private boolean bHasSections = false;
	private boolean isPostRequestType = false;
	private WFSOperationContext wfsOpCtx;

	public WFSOperationHandlerFactory(WFSOperationContext wfsOpCtx) {
		this.wfsOpCtx = wfsOpCtx;
	}

	/**
	 * Chooses the operation and response handlers. GetCapabilities is served from the cache when
	 * caching is on, the string has no "sections=" and no POST GetCapabilities element has
	 * a sections child. All other operations stream only when the SOE enables streaming.
	 */
	public void makeWFSOperationHandlers() {
		// Must run first: it sets the operation name tested next and, for POST, the flags read in
		// the cache condition.
		determineOperation();
		if (GETCAPABILITIES.equals(wfsOpCtx.getOperationName())) {
			// Example: a GET string ending in &sections=Contents fails the second test, so the
			// non-cached pair of handlers is used.
			if (wfsOpCtx.getSoeContext().isCacheGetCapabilities()
					&& !wfsOpCtx.getRequestString().toLowerCase().contains("sections=")
					&& !(isPostRequestType && bHasSections)) {
				// Only the operation handler is replaced here; the response handler keeps whatever
				// the context already held.
				wfsOpCtx.setOperationHandler(new CachedGetCapabilitiesOperationHandler());
			} else {
				wfsOpCtx.setOperationHandler(new GetCapabilitiesOperationHandler());
				wfsOpCtx.setResponseHandler(new GetCapabilitiesResponseHandler());
			}
		} else {
			// Every operation other than GetCapabilities takes streaming from the SOE setting,
			// overwriting any earlier value on the request context.
			boolean isStreamingResponse = wfsOpCtx.getSoeContext().isStreamingEnabled();
			wfsOpCtx.getRequestContext().setStreamingResponse(isStreamingResponse);
			wfsOpCtx.setOperationHandler(new WFSOperationHandler());
			wfsOpCtx.setResponseHandler(new WFSResponseHandler());
		}
	}

	private void determineOperation() {
		String requestString = wfsOpCtx.getRequestString();

		// The GET test lowercases the string against an already lowercase name. If it matches, the
		// POST test is skipped, so the XML is not parsed and the flags stay unchanged.
		if (isGetRequestType(requestString, GETCAPABILITIES)
				|| (wfsOpCtx.isPostRequest() && isPostRequestType(requestString, "GetCapabilities"))) {
			wfsOpCtx.setOperationName(GETCAPABILITIES);
		}
	}

	private String findWfsNamespace(Document xmlDom) {
		Element domEl = xmlDom.getDocumentElement();
		String wfsPrefix = "wfs";
		String nsUri = domEl.getNamespaceURI();
		// A root namespace ending in /2.0 gives prefix wfs; any other namespace, or none, gives
		// wfs110.
		if (nsUri != null && nsUri.endsWith("/2.0"))
			wfsPrefix = "wfs";
		else {
			wfsPrefix = "wfs110";
		}
		return wfsPrefix;
	}

	private boolean isGetRequestType(String queryString, String requestType) {
		boolean isGetRequestType = false;

		queryString = queryString.toLowerCase();
		// Plain substring test, so the parameter's position and any other parameters are not
		// checked.
		if (queryString.contains("request=" + requestType))
			isGetRequestType = true;

		return isGetRequestType;
	}

	/**
	 * Also records in fields whether the element exists and whether it has a sections child. The
	 * element name is case-sensitive, and the text is parsed from its UTF-8 bytes.
	 */
	private boolean isPostRequestType(String requestXml, String nodeNameWithOutNamespace) {
		Document xmlDom = XMLUtil.parse(new ByteArrayInputStream(requestXml.getBytes(Charset.forName("UTF-8"))));
		try {
			String wfsPrefix = findWfsNamespace(xmlDom);
			Node getCapabilities = DOMUtil.getNode(xmlDom, wfsPrefix + ":" + nodeNameWithOutNamespace);
			if (getCapabilities != null) {
				Node sections = DOMUtil.getNode(getCapabilities, "*[local-name()='Sections' or local-name()='sections']");
				if (sections != null)
					bHasSections = true;
				else
					bHasSections = false;

				isPostRequestType = true;
			} else
				isPostRequestType = false;

		} catch (XPathExpressionException e) {
			// On an XPath failure the flags keep their previous values, and the earlier
			// isPostRequestType is returned.
			e.printStackTrace();
		}

		return isPostRequestType;
	}
}
