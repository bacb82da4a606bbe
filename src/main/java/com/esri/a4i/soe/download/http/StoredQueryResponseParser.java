/*
 * Turns a WFS ListStoredQueries XML response into StoredQueryRow objects. For each wfs:StoredQuery
 * element found anywhere in the document, its id attribute becomes the identifier and its
 * wfs:Title becomes the description.
 */
package com.esri.a4i.soe.download.http;

import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.a4i.soe.common.xml.DOMUtil;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.download.dao.StoredQueryRow;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class representing a parser that is able to parse stored query
 * responses from a WFS service
 * 
 */
public class StoredQueryResponseParser {
    
	
	public ArrayList<StoredQueryRow> parseListStoredQueryResponse(
			String responseXml) throws XPathExpressionException {
		// An empty string returns null rather than an empty list, and a null argument throws
		// NullPointerException here.
		if (responseXml.length() == 0)
			return null;
		
		// The case-insensitive search for exception or error only guards the exact match below.
		// Only that one backend message throws SOEException; any other error response is parsed
		// like a normal one.
		if (responseXml.toLowerCase().contains("exception")
				||responseXml.toLowerCase().contains("error"))
		{
			if (responseXml
					.contains("Feature Download Server backend is not available, please contact the system administrator. Most probably there are no feature types configured. Please proceed to service configuration page in ArcCatalog and select the feature types to be served."))
				throw new SOEException(
						"rest.client.error.serviceNotStarted",
						responseXml);
		}

		// The text is encoded as UTF-8 bytes before parsing.
		Document doc = XMLUtil.parse(new ByteArrayInputStream(responseXml.getBytes(Charset.forName("UTF-8"))));
		NodeList storedQueries = DOMUtil.getNodeList(doc, "//wfs:StoredQuery");

		ArrayList<StoredQueryRow> storedQryList = new ArrayList<StoredQueryRow>();
		int i = 0;
		while (i < storedQueries.getLength()) {
			Node storedQuery = storedQueries.item(i);
			StoredQueryRow sqr = new StoredQueryRow();
			sqr.setIdentifier(ValueUtil.chkStr(DOMUtil.getNodeAttributeValue(
					storedQuery, "id")));
			sqr.setDescription(ValueUtil.chkStr(DOMUtil.getNodeValue(
					storedQuery, "wfs:Title")));
			storedQryList.add(sqr);
			i++;
		}

		return storedQryList;

	}
}
