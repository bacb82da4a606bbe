/*
 * Holds the state of one REST request to a server object extension and produces its reply. A
 * constructor turns the HTTP method name and the query parameters (alternating name/value strings
 * or a JSON object) into fields, with parameters kept in a case-insensitive map; callers then set
 * path info, operation, response bytes and headers. Once setResponseError records a throwable, it
 * takes over: headers switch to XML, getResponse returns an OWS 1.1 ExceptionReport built from it,
 * and writeResponseOnError streams that report. The streamResponse methods write straight to a
 * ResponseStreamer, either one byte array or chunks pulled from an IExecuteWFS, and wrap any
 * failure in an SOEException.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.HttpMethod;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.WfsSoeException;
import com.esri.a4i.soe.xtraserver.IExecuteWFS;
import com.esri.arcgis.server.ResponseStreamer;
import com.esri.arcgis.server.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mutable per-request holder with no synchronization; the error field decides whether getResponse
 * yields the stored bytes or a generated exception report.
 */
public class SOERequestContext {

    /**
     * The HTTP Method of the request this context was initialized with.
     */
    private HttpMethod method;
    
    /**
     * The ArcGIS Server REST resource object that is being requested.
     */
    private String requestPathInfo = "";
    
    /**
     * The message body of the response to be sent when completing the request.
     */
    private byte[] response = null;
    /**
     * Request text as given to setRequest; nothing in this class reads it.
     */
    private String request = null;
    /**
     * The parameters of the request this context was initialized with.
     * <p>
     * The parameters are stored in a case insensitive TreeMap.
     */
    private Map<String, String> m_requestQueryParams;
    /**
     * The headers for the response of a REST request.
     */
    private Map<String, String> m_responseHeaders;
    /**
     * If an error occurs while processing the request, this Throwable holds the
     * error information.
     */
    private Throwable error;
    /**
     * If an error already has been written to the external service.
     */
    private boolean errorWritten;
    
    /**
     * Operation name, shared by setRestOperation and setRESTOperation, which write this same
     * field.
     */
    private String restOperation = "";
    /**
     * Flag kept only for callers; no method here changes behaviour based on it.
     */
    private boolean streamingResponse = false;

    /**
     * Initialize the SOERequestcontext with the request type and REST
     * params.
     *
     * @param httpMethod
     * @param queryParams
     */
    public SOERequestContext(String httpMethod, String[] queryParams) {
        // Any failure while parsing is recorded through setResponseError instead of thrown, so
        // construction always succeeds and callers must check isResponseError.
        try {
            setPathInfoAndHttpMethod(httpMethod);
            // Keys are matched ignoring case, so a later "typeName" overwrites an earlier
            // "TYPENAME" and lookups with either spelling find it.
            m_requestQueryParams = addStringArrayToMap(queryParams,
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        } catch (Exception e) {
            setResponseError(e);
        }
    }
    
    /**
     * Returns a new case-insensitive TreeMap so callers can modify the result without changing the
     * context, while lookups still ignore case.
     */
    private Map<String, String> copyTreeMap(Map<String, String> inmap) {
        TreeMap<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(inmap);
        return copy;
    }

    public HttpMethod getRequestHttpMethod() {
        return method;
    }

    public void setRequestHttpMethod(HttpMethod method) {
        this.method = method;
    }

    public String getRequestPathInfo() {
        return requestPathInfo;
    }

    public void setRequestPathInfo(String requestPathInfo) {
        this.requestPathInfo = requestPathInfo;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public boolean isErrorWritten() {
        return errorWritten;
    }

    public void setErrorWritten(boolean errorWritten) {
        this.errorWritten = errorWritten;
    }

    public String getRestOperation() {
        return restOperation;
    }

    public void setRestOperation(String restOperation) {
        this.restOperation = restOperation;
    }

    /**
     * Get the parameters specified in this request.
     *
     * @return
     */
    public Map<String, String> getRequestQueryParams() {
        // A copy, unlike getM_requestQueryParams, which hands out the live map.
        return copyTreeMap(m_requestQueryParams);
    }
    
    /**
     * Get the requested query parameter by name 
     * 
     * @param name
     * @return 
     */
    public String getRequestQueryParam(String name) {
        return getFromMapIgnoreCase(name, m_requestQueryParams);
    }

    /**
     * Get the requested Parameter ignoring case
     *
     * @param name
     * @param map
     *
     * @return
     */
    private String getFromMapIgnoreCase(String name, Map<String, String> map) {
        // Case is ignored only because the map is built with String.CASE_INSENSITIVE_ORDER; a map
        // passed to setM_requestQueryParams with plain ordering makes this lookup case-sensitive.
        return map.get(name);
    }

    public Map<String, String> getM_requestQueryParams() {
        return m_requestQueryParams;
    }

    /**
     * Replaces the parameter map as given, without copying or enforcing case-insensitive keys.
     */
    public void setM_requestQueryParams(Map<String, String> m_requestQueryParams) {
        this.m_requestQueryParams = m_requestQueryParams;
    }

    /**
     * Response: Get the headers set on the response as alternating name and
     * value entries.
     * <p>
     * If no headers are set an empty array gets returned.
     *
     * @return
     */
    public String[] getResponseHeaders() {
        return encodeToStringArray(m_responseHeaders);
    }
    
    private String[] encodeToStringArray(Map<String, String> values) {
        if (values == null) {
            return new String[0];
        }

        // Two slots per entry, name then value: two headers give an array of four, like
        // {"Content-Type", "text/xml", "X-A", ""} once a null value becomes "".
        String[] encodedValues = new String[values.size() << 1];
        int i = 0;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            if (val == null) {
                val = "";
            }
            encodedValues[i++] = key;
            encodedValues[i++] = val;
        }
        return encodedValues;
    }

    public Map<String, String> getM_responseHeaders() {
        return m_responseHeaders;
    }

    /**
     * Sets the map directly, skipping the once-only and error checks that setResponseHeaders
     * applies.
     */
    public void setM_responseHeaders(Map<String, String> m_responseHeaders) {
        this.m_responseHeaders = m_responseHeaders;
    }
    
    /**
     * Initialize the SOERequestcontext with the request type and REST
     * params.
     *
     * @param httpMethod
     * @param queryParams
     */
    public SOERequestContext(String httpMethod, JSONObject queryParams) {
        // Same flow as the array constructor: a failure on either step leaves the error recorded
        // and later fields at their defaults.
        try {
            setPathInfoAndHttpMethod(httpMethod);
            m_requestQueryParams = addJSONToMap(queryParams,
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        } catch (Exception e) {
            setResponseError(e);
        }
    }
    
    public boolean isStreamingResponse() {
        return streamingResponse;
    }
    
    public void setStreamingResponse(boolean streamingResponse) {
        this.streamingResponse = streamingResponse;
    }
        
    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * The first recorded error wins; later calls return without changing it, and each accepted
     * error replaces any headers with the XML content type.
     */
    public void setResponseError(Throwable e) {
        if (e == null) {
            throw new IllegalArgumentException("<e> (Throwable) must not be null!");
        }
        if (this.error != null) {
            // already a previous error set: do not overwrite it!!!
            return;
        }

        this.error = e;
        setResponseHeaders(getErrorHeaders(), true);
    }

    public byte[] getResponse() {
        // An error overrides stored bytes, so a response set before or after the failure is never
        // returned while the error stays.
        if (isResponseError()) {
            return getErrorMessageChunk(error);
        } else {
            return response;
        }
    }
    
    public String getResponseString() {
        // Decodes as UTF-8, the encoding of every response; a recorded error gives its report, as
        // in getResponse.
        return new String(getResponse(), StandardCharsets.UTF_8);
    }
    
    public boolean isResponseError() {
        return (error != null);
    }
    
    /**
     * Ordinary header sets are dropped once an error exists and allowed only once; the error path
     * skips both checks so it can replace any headers, and the map is copied so later changes by
     * the caller have no effect.
     */
    private void setResponseHeaders(Map<String, String> headers, boolean isError) {
        if (error != null && !isError) {
            return;
        }
        if (this.m_responseHeaders != null && !isError) {
            throw new IllegalStateException("response headers already set on this response instance!");
        }
        this.m_responseHeaders = headers != null ? new HashMap<>(headers) :
            Collections.emptyMap();
    }
    
    private Map<String, String> getErrorHeaders() {
        // Matches the XML ExceptionReport that getErrorMessageChunk produces.
        return Collections.singletonMap("Content-Type", "text/xml;charset=UTF-8");
    }
    
    private byte[] getErrorMessageChunk(Throwable ex) {
        // ask the exception for this kind of information
        // set init values to some default
        String locator = "";
        String codeMsg = null;
        // Default code, so a plain throwable still gets a code attribute and takes the
        // code-message branch below.
        String code = "server.unknown";
        String detailMsg = (ex != null) ? ex.toString() : "Exception is null, unknown error!";
        String l10nCodeMsg = (ex != null) ? ex.toString() : "Exception is null, unknown error!";

        if (ex instanceof SOEException) {
            SOEException e = (SOEException) ex;
            code = e.getCode();
            detailMsg = e.getMessage();
            locator = (e.getLocator() != null) ? e.getLocator() : "";
            // Without a localized message the English code message stays null, so the report later
            // shows the resource text and then the detail alone.
            if (e.getCodeMessageLocalized() == null) {
                l10nCodeMsg = MessageResources.Current.getMessage("info.exception.nolocalizedmessageavailable");
            } else {
                codeMsg = e.getCodeMessageEnglish();
                l10nCodeMsg = e.getCodeMessageLocalized();
            }
        }

        StringBuffer exMessage = new StringBuffer(256);
        exMessage.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        exMessage.append("<ExceptionReport xmlns=\"http://www.opengis.net/ows/1.1\"");
        if (ex instanceof WfsSoeException) {
            String version = ((WfsSoeException) ex).getServiceVersion();
            if (version != null && version.trim().length() > 0) {
                version = version.trim();
                if (version.contains("version=")) {
                    // Keeps only what follows "version=": a value like version="1.1.0" becomes
                    // "1.1.0" once quotes are removed.
                    version = version.substring(version.indexOf("version=") + 8);
                    version = version.replaceAll("\"", "").trim();
                }
                // Only 2.0.0 and 1.1.0 survive; "1.0.0" or any other value becomes "2.0.0".
                if (!version.equalsIgnoreCase("2.0.0") && !version.equalsIgnoreCase("1.1.0")) {
                    version = "2.0.0";
                }
            } else {
                version = "2.0.0";
            }
            exMessage.append(" version=\"" + version + "\"");
        }
        exMessage.append(" >");
        exMessage.append("<Exception");
        // An SOEException with a null or empty code gets neither attribute nor localized text,
        // only the detail message.
        boolean providesExceptionCode = (code != null) && (code.length() > 0);
        if (providesExceptionCode) {
            if (ex instanceof WfsSoeException) {
                // WFS errors name the attribute exceptionCode, all others code.
                exMessage.append(" exceptionCode=\"");
            } else {
                exMessage.append(" code=\"");
            }
            exMessage.append(code);
            exMessage.append("\" ");
        }
        if (locator != null && locator.length() > 0) {
            exMessage.append(" locator=\"");
            exMessage.append(locator);
            exMessage.append("\" ");
        }
        exMessage.append(">");
        if (providesExceptionCode) {
            exMessage.append("<ExceptionText>");
            // Message text goes inside CDATA, so markup characters in it need no escaping, while
            // code and locator are written into attributes as they are.
            exMessage.append("<![CDATA[");
            exMessage.append(l10nCodeMsg);
            exMessage.append("]]>");
            exMessage.append("</ExceptionText>");
            if (codeMsg != null) {
                exMessage.append("<ExceptionText>");
                exMessage.append("<![CDATA[");
                exMessage.append(codeMsg);
                exMessage.append(" ");
                exMessage.append(detailMsg);
                exMessage.append("]]>");
                exMessage.append("</ExceptionText>");
            } else {
                exMessage.append("<ExceptionText>");
                exMessage.append("<![CDATA[");
                exMessage.append(detailMsg);
                exMessage.append("]]>");
                exMessage.append("</ExceptionText>");
            }
        } else {
            exMessage.append("<ExceptionText>");
            exMessage.append("<![CDATA[");
            exMessage.append(detailMsg);
            exMessage.append("]]>");
            exMessage.append("</ExceptionText>");
        }
        exMessage.append("</Exception>");
        exMessage.append("</ExceptionReport>");
        
        try {
            // UTF-8 is always available, so the empty-array fallback is not reached in practice.
            return exMessage.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }
    
    private void setPathInfoAndHttpMethod(String httpMethod) {
        this.method = HttpMethod.getMethod(httpMethod);
    }
    
    /**
     * Expects a String[] with pairs of strings: name of property and
     * value(string)
     *
     * @param entries
     * @param outputMap
     *
     * @return
     */
    private Map<String, String> addStringArrayToMap(String entries[], Map<String, String> outputMap) {
        // A null array leaves the map empty; an odd count makes the last value read run past the
        // end and throw, which the constructor records as the response error.
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                // The loop counter moves twice per pass: once here for the name and once in the
                // for header after the value.
                String key = entries[i++];
                String value = entries[i];
                outputMap.put(key, value);
            }
        }
        return outputMap;
    }
    
    /**
     * Copy the JSONObject with parameters to a Map
     *
     * @param entries
     * @param outputMap
     *
     * @return
     */
    private Map<String, String> addJSONToMap(JSONObject entries, Map<String, String> outputMap) {
        if (entries != null) {
            Iterator keys = entries.keys();
            while (keys.hasNext()) {
                String next = (String) keys.next();
                // Each value is read with getString, so every parameter is stored as text whatever
                // its JSON type.
                outputMap.put(next, entries.getString(next));
            }
        }
        
        return outputMap;
    }
    
    public void writeResponseOnError() {
        ResponseStreamer out = null;

        // Writes nothing unless an error was recorded.
        if (this.error != null) {
            try {
                out = new ResponseStreamer();
                
                out.init("application/xml", "utf-8");
                byte[] byteArray = getErrorMessageChunk(error);
                out.write(byteArray);

                // pause before returning after the data has been written
                Thread.sleep(1000);
            } catch (Exception e1) {
                // A failure while writing is logged as its own XML report and not rethrown, so the
                // caller never sees it.
                Logger.Current.get().error(new String(getErrorMessageChunk(e1)));
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }
    
    public void streamResponse(IExecuteWFS executeWFS) {
        ResponseStreamer out = null;
        try {
            out = new ResponseStreamer();
            out.init("application/xml", "utf-8");
            // One-element arrays act as out-parameters: getNextChunkFromResponse fills nChar with
            // the count and chunk with the text.
            int[] nChar = new int[1];
            String[] chunk = new String[1];
            
            // the first chunk is read with a small size, the following
            // ones with a bigger size
            boolean firstRead = true;
            int size = 10;

            Logger log = Logger.Current.get();
            executeWFS.getNextChunkFromResponse(size, nChar, chunk);
            // Reading stops at the first call that reports zero or fewer characters, so an empty
            // response writes nothing.
            while (nChar[0] > 0) {
                // debug content
                log.debug(" chunk received from XtraSrvr: " + chunk[0]);
                out.write(chunk[0].getBytes("utf-8"));
                
                if (firstRead) {
                    // First request asks for 10 characters, every following one for 512.
                    size = 512;
                    firstRead = false;
                    // pause once after the first chunk has been written
                    Thread.sleep(1000);
                }
                executeWFS.getNextChunkFromResponse(size, nChar, chunk);
            }
        } catch (Exception e1) {
            // The path info fills both SOEException arguments and the original failure becomes its
            // cause; the finally block still closes the stream.
            throw (SOEException) new SOEException(this.requestPathInfo, this.requestPathInfo).initCause(e1);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public void streamResponse(byte[] response, String contentType) {
        ResponseStreamer out = null;
        try {
            out = new ResponseStreamer();
            // The content type is the caller's, but the charset is always UTF-8 whatever encoding
            // the bytes actually use.
            out.init(contentType, "utf-8");
            out.write(response);

            // pause before returning after the data has been written
            Thread.sleep(1000);
        } catch (Exception e1) {
            throw (SOEException) new SOEException(this.requestPathInfo, this.requestPathInfo).initCause(e1);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    
    /**
     * Same field as setRequestPathInfo.
     */
    public void setResource(String resource) {
        requestPathInfo = resource;
    }

    public void setRESTOperation(String restOperation) {
        this.restOperation = restOperation;
    }
    
    public boolean isDomainInfoRequestResponseWrapper() {
        // The "domainInfo" prefix is matched case-sensitively, the endings not: "layers/WMTS" and
        // "tiles/1.0.0" both return true.
        return requestPathInfo != null && (requestPathInfo.startsWith("domainInfo") ||
                                                          requestPathInfo.toLowerCase().endsWith("wmts") ||
                                                          requestPathInfo.toLowerCase().endsWith("1.0.0"));
    }
    
    public String getResource() {
        if (requestPathInfo == null) {
            return "";
        }
        // Gives the last path segment: "a/b/c" yields "c", a path with no slash yields itself
        // since the index is -1, and a trailing slash yields "".
        int lastIndexOfPrefix = requestPathInfo.lastIndexOf("/");
        return requestPathInfo.substring(lastIndexOfPrefix + 1);
    }
    
    public void setResponseHeaders(Map<String, String> headers) {
        // Public entry with the once-only check: a second call throws IllegalStateException unless
        // an error was recorded, in which case it is ignored.
        setResponseHeaders(headers, false);
    }
}
