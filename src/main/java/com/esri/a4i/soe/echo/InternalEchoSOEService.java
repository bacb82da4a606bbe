/*
 * Answers a GET request with an XML document that has one element per query parameter, using the
 * key as the element name and putting the value inside CDATA, encoded as UTF-8. A non-empty
 * redirect parameter adds a 302 status and a Location header to the headers. The body is still
 * written in that case, and the redirect parameter is echoed along with the others. POST requests
 * are accepted but do nothing.
 */
package com.esri.a4i.soe.echo;

import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.AbstractInternalSOERequest;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.util.ResponseUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Echoes the request query parameters back as an XML document.
 */
public class InternalEchoSOEService extends AbstractInternalSOERequest {

    @Override
    protected void processGetRequest(SOERequestContext requestContext, SOEProcessContext soeContext)
            throws SOEException {

	// 1.) check if we must redirect
	String redirect = requestContext.getRequestQueryParam("redirect");
	// An empty redirect value counts as absent, so the plain header set is used.
	boolean isRedirect = redirect != null && !redirect.isEmpty();
	if (isRedirect) {
	    requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Status", "302", "Location", redirect, "Content-Type",
	            "text/xml;charset=UTF-8"));
	} else {
	    requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml;charset=UTF-8"));
	}

	Map<String, String> query = requestContext.getRequestQueryParams();

	StringBuilder sb = new StringBuilder();

	sb.append("<query>");
	for (String key : query.keySet()) {
	    String elementName = escapeXml(key);
	    sb.append("<");
	    sb.append(elementName);
	    sb.append(">");
	    sb.append("<![CDATA[");
	    // Splits any ]]> so the CDATA section is not closed early: a]]>b becomes
	    // a]]]]><![CDATA[>b, which a parser reads back as a]]>b. A null value is written as the
	    // text null.
	    sb.append(String.valueOf(query.get(key)).replace("]]>", "]]]]><![CDATA[>"));
	    sb.append("]]>");
	    sb.append("</");
	    sb.append(elementName);
	    sb.append(">");
	}
	sb.append("</query>");

	requestContext.setResponse(sb.toString().getBytes(StandardCharsets.UTF_8)); // encode as UTF-8 to match the Content-Type header

    }

    @Override
    protected void processPostRequest(SOERequestContext requestContext, SOEProcessContext soeContext)
            throws SOEException {

    }

    private static String escapeXml(String text) {
	// A null key becomes the element name null.
	if (text == null) {
	    return "null";
	}
	StringBuilder out = new StringBuilder(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '<':
		out.append("&lt;");
		break;
	    case '>':
		out.append("&gt;");
		break;
	    case '&':
		out.append("&amp;");
		break;
	    case '"':
		out.append("&quot;");
		break;
	    case '\'':
		out.append("&apos;");
		break;
	    default:
		out.append(c);
	    }
	}
	return out.toString();
    }

}
