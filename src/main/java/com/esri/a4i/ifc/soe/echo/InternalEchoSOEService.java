/*
 * Echoes HTTP requests back as XML. A GET request writes each query parameter as its own element
 * inside a query root, and it adds a 302 redirect header when a non-empty redirect parameter is
 * given. A POST request copies the request body unchanged into the response. Both handlers set the
 * same text/xml UTF-8 content type before writing the body.
 */
package com.esri.a4i.ifc.soe.echo;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.AbstractInternalSOEService;
import com.esri.a4i.ifc.soe.common.RequestUtil;
import com.esri.a4i.ifc.soe.common.ResponseUtil;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Simple implementation of an SOEService. On a GET request an xml document is
 * returned describing the requests query parameters. On a POST request the
 * document posted is returned with no changes.
 */
public class InternalEchoSOEService extends AbstractInternalSOEService {

    @Override
    protected void processGetRequest(final Request request, final Response response, final SOEProcessContext soeContext)
            throws SOEException {

        String redirect = request.getRequestQueryParam("redirect");

        // A null or empty redirect parameter gives a plain response. The body is written in both
        // cases.
        boolean isRedirect = (redirect != null) && (!redirect.isEmpty());

        if (isRedirect) {
            response.setResponseHeaders(ResponseUtil.createResponseHeaders("HTTP_STATUS", "302",
                    "Location", redirect,
                    "Content-Type", "text/xml;charset=UTF-8"));
        } else {
            response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml;charset=UTF-8"));
        }

        ResponseUtil.doWithOutputWriter(response.getResponseOutputStream(), null, new Callback<Writer>() {
            @Override
            public void doWith(final Writer out) throws Exception {
                Map<String, String> query = request.getRequestQueryParams();
                out.write("<query>");
                // Each key becomes an escaped element name, and its value is wrapped in CDATA so
                // the value's markup needs no escaping.
                for (String key : query.keySet()) {
                    out.write("<");
                    out.write(escapeXml(key));
                    out.write(">");
                    out.write("<![CDATA[");
                    // A literal "]]>" would end the CDATA section early, so it is split across two
                    // sections. For example, "a]]>b" is written as "a]]]]><![CDATA[>b", which an
                    // XML parser reads back as "a]]>b".
                    out.write(query.get(key).replace("]]>", "]]]]><![CDATA[>"));
                    out.write("]]>");
                    out.write("</");
                    out.write(escapeXml(key));
                    out.write(">");
                }
                out.write("</query>");
            }
        });

    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again. For example, "<" becomes "&lt;" and not "&amp;lt;".
     */
    private static String escapeXml(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    protected void processPostRequest(final Request request, final Response response, final SOEProcessContext soeContext)
            throws SOEException {
        response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml;charset=UTF-8"));

        ResponseUtil.doWithOutputWriter(response.getResponseOutputStream(), null, new Callback<Writer>() {
            @Override
            public void doWith(final Writer out) throws Exception {
                RequestUtil.doWithInputReader(request.getRequestInputStream(), request.getRequestContentCharset(), new Callback<Reader>() {
                    @Override
                    public void doWith(Reader in) throws Exception {
                        // The body is copied in chunks of up to 512 characters until read returns
                        // -1. Only len characters are written each time because the last read may
                        // fill just part of the buffer.
                        char[] buffer = new char[512];
                        int len = -1;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                });
            }
        });

    }

}
