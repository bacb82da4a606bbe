package com.esri.a4i.ifc.soe.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps a HTTP request and its response. The request content is pushed in
 * chunks and exposed as an InputStream, the response content is written to an
 * OutputStream and pulled in chunks.
 * 
 */
public class RequestResponseWrapper implements Request, Response {

    private final static Pattern CONTENT_TYPE_PATTERN;

    static {
        // Pattern for HTTP Content-Type
        String token = "[a-zA-Z0-9\\-_=.+]*";
        // Tokens allow only letters, digits, '-', '_', '=', '.' and '+'. Only a value of the form
        // type/subtype;param;param, with optional spaces around ';', matches, and any other value
        // gives no charset.
        String regexp = "^(" + token + ")/(" + token + ")((?:\\s*;\\s*" + token + ")*)\\s*$";
        CONTENT_TYPE_PATTERN = Pattern.compile(regexp);
    }

    /**
     * The request base url (protocol,domain,port,resource,soe) before the pathInfo
     */
    private String m_baseURL;

    /**
     * The path info after the ns/host/soe resource description
     */
    private String m_pathInfo;

    /**
     * HTTP method of the request
     */
    private HttpMethod m_method;

    /**
     * The request headers.
     */
    private Map<String, String> m_requestHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The request query parameters, which will be attached to the request url to
     * pass parameters to the service.
     */
    private Map<String, String> m_requestQueryParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The HTTP response headers the response will raise.
     */
    private Map<String, String> m_responseHeaders;

    /**
     * volatile, so a thread pulling chunks sees an error that another thread has set.
     */
    private volatile Throwable m_error;

    /**
     * Set once the error report has been handed out.
     */
    private boolean m_errorWritten;

    /**
     * The InputStream exposed by the wrapper.
     */
    private BlockingByteArrayPushInputStream m_inputContent;

    /**
     * The OutputStream exposed by the wrapper.
     */
    private BlockingByteArrayPullOutputStream m_outputContent;

    /**
     * Guards waiting for the response headers and signalling that they are set.
     */
    private Object m_responseAvailableLock = new Object();

    /**
     * Contruct a new Request (HTTP) for the SOE with a request url of a service
     * with a matching endpoint (e.g filter or renderer).
     * 
     * @param requestBaseUrl
     *            The request url from the protocol in use to the path info,
     *            <u>without query parameters</u>
     * @param pathInfo
     *            The request path info
     * @param httpMethod
     *            The HTTP method name
     * @param httpHeaders
     *            The HTTP headers (even count and alternating name/value)
     * @param queryParams
     *            The HTML query parameters after the URL (even count and,
     *            alternating name/value)
     * @param maxChunkQueueSize
     *            the maximum number of queued chunks of the content streams
     * @param chunkSize
     *            the chunk size of the content streams
     */
    public RequestResponseWrapper(String requestBaseUrl, String pathInfo, String httpMethod, String[] httpHeaders, String[] queryParams,
            int maxChunkQueueSize, int chunkSize) {

        // Call wrapper constructors
        m_inputContent = new BlockingByteArrayPushInputStream(maxChunkQueueSize, chunkSize);
        // Both streams are created before the checks below so that they exist when
        // setResponseError closes them after a failed construction.
        m_outputContent = new BlockingByteArrayPullOutputStream(maxChunkQueueSize, chunkSize);

        // Call payload constructor
        try {
            // A failure in this block is not thrown to the caller but stored as the response
            // error, and fields not yet assigned stay null.
            if ((requestBaseUrl == null) || (requestBaseUrl.length() == 0)) {
                throw new IllegalArgumentException("<requestBaseUrl> must not be null or empty!");
            }
            m_baseURL = requestBaseUrl;
            // Set pathInfo
            m_pathInfo = pathInfo == null ? "" : pathInfo;
            // Set HTTP method
            m_method = HttpMethod.getMethod(httpMethod);
            // Prepare mutable headers
            m_requestHeaders = addToMap(httpHeaders, new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
            // Prepare mutable query parameters
            m_requestQueryParams = addToMap(queryParams, new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
        } catch (Exception e) {
            // Errors on construction are sent back to the client as error
            // response.
            setResponseError(e);
        }
    }

    /**
     * Set the response headers besides the error headers i.e. Content-Type
     * 
     * @param headers
     *            the response headers to set, null results in no headers
     * @throws IllegalStateException
     *             if the response headers were already set
     */
    @Override
    public void setResponseHeaders(Map<String, String> headers) {
        setResponseHeaders(headers, false);
    }

    public boolean isResponseAvailable() {
        return (m_responseHeaders != null);
    }

    /**
     * @return the responseHeaders
     */
    public String[] getResponseHeaders() {
        // Wait for asynchronous set of response headers
        synchronized (m_responseAvailableLock) {
            // Blocks until headers are set, either normally or by an error. The loop checks again
            // after every wakeup.
            while (!isResponseAvailable()) {
                try {
                    m_responseAvailableLock.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("unexpected interruption on waiting for response headers. Msg:" + e,
                            e);
                }
            }
        }
        return encodeToStringArray(m_responseHeaders);
    }

    @Override
    public String getRequestBaseURL() {
        return m_baseURL;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // Returns a copy, so callers cannot change the stored headers.
        return copyTreeMap(m_requestHeaders);
    }

    /**
     * @param headerName
     *            the header name to get
     * @return the header value given be the request for name (ignoring case)
     */
    @Override
    public String getRequestHeader(String headerName) {
        return getFromMapIgnoreCase(headerName, m_requestHeaders);
    }

    @Override
    public String getRequestContentCharset() {
        String contentType = getRequestHeader("Content-Type");
        if (contentType != null) {
            Matcher m = CONTENT_TYPE_PATTERN.matcher(contentType);
            if (m.matches()) {
                // For parameter search
                String parameters = m.group(3);
                if (parameters != null) {
                    String[] params = parameters.split(";");
                    for (String param : params) {
                        String[] kvp = param.split("=");
                        if (kvp.length > 1) {
                            if ("charset".equalsIgnoreCase(kvp[0].trim())) {
                                return kvp[1].trim();
                            }
                        }
                    }
                }
            }
        }
        // default
        return null;
    }

    @Override
    public Locale getRequestLocale() {
        String acceptLangHeader = getRequestHeader("Accept-Language");
        if (acceptLangHeader != null) {
            String[] languages = acceptLangHeader.split(",");
            // Only the first language range is used, and quality values are ignored. Example:
            // "de-CH;q=0.9, en" gives Locale("de", "CH").
            for (String enclanguage : languages) {
                // Parse the encoded language
                String[] langparts = enclanguage.split(";")[0].split("-");
                String language = langparts[0].trim();
                String country = langparts.length > 1 ? langparts[1].trim() : "";
                if (country.length() > 0) {
                    return new Locale(language, country);
                }
                return new Locale(language);
            }
        }
        return null;
    }

    @Override
    public HttpMethod getRequestHttpMethod() {
        return m_method;
    }

    /**
     * Write the request content chunk.
     *
     * @param contentBodyPart
     *            the part of the request body
     */
    public void addRequestContentChunk(byte[] contentBodyPart) {
        // A null or empty value stops the reading process with an EOF
        if ((contentBodyPart == null) || (contentBodyPart.length == 0)) {
            // A null or empty chunk marks the end of the request body.
            m_inputContent.finishInputData();
        } else {
            m_inputContent.appendInputData(contentBodyPart, 0, contentBodyPart.length);
        }
    }

    /**
     * Read the response content chunk.
     *
     * @return the part of the response body
     */
    public byte[] getResponseContentChunk() {
        // After an error, the body is replaced by the error report. The first call returns the
        // whole report, and later calls return an empty array as the end marker.
        if (m_error != null) {
            if (m_errorWritten) {
                return new byte[0];
            }
            m_errorWritten = true;
            return getErrorMessageChunk(m_error);
        }
        return m_outputContent.next();
    }

    /**
     * @return the pathInfo
     */
    @Override
    public String getRequestPathInfo() {
        return m_pathInfo;
    }

    /**
     * @return the requestQueryParams
     */
    @Override
    public Map<String, String> getRequestQueryParams() {
        return copyTreeMap(m_requestQueryParams);
    }

    /**
     * @param name
     * @return the request query paramater with the key 'name'
     */
    @Override
    public String getRequestQueryParam(String name) {
        return getFromMapIgnoreCase(name, m_requestQueryParams);
    }

    /**
     * @return the input stream
     */
    @Override
    public InputStream getRequestInputStream() {
        return m_inputContent;
    }

    @Override
    public OutputStream getResponseOutputStream() {
        return m_outputContent;
    }

    /**
     * Reads an encoded map from a String array to the given map. Attention:
     * This writes into the map given.
     * 
     * @param entries
     *            the array of key/value combinations
     * @param outputMap
     *            the map to put the key/value pairs in
     * @return the given map
     */
    private Map<String, String> addToMap(String[] entries, Map<String, String> outputMap) {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                // The index also advances inside the loop, so each pass reads one name/value pair
                // and the entries must have an even length.
                String key = entries[i++];
                String value = entries[i];
                outputMap.put(key, value);
            }
        }
        return outputMap;
    }

    private String getFromMapIgnoreCase(String name, Map<String, String> map) {
        // Ignoring case relies on the CASE_INSENSITIVE_ORDER of the maps built in the constructor.
        return map.get(name);
    }

    /**
     * Encodes a map of Strings to a String Array containing keys and values
     * alternating.
     * 
     * @param values
     *            the values to encode
     * @return the encoded strings, never null
     */
    private String[] encodeToStringArray(Map<String, String> values) {
        if (values == null) {
            return new String[0];
        }
        // Two slots per entry, and null values are written as empty strings. Example:
        // {Content-Type=text/xml} gives ["Content-Type", "text/xml"].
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

    public Throwable getResponseError() {
        return m_error;
    }

    /**
     * Sets an exception of any type to send as error response to the client.
     * Only the first call is effective. Following calls will be ignored, and
     * the initial error is kept.
     * 
     * @param error
     *            the exception to write to the client as error message to the
     *            browser or other internet client.
     */
    @Override
    public void setResponseError(Throwable error) {
        if (error == null) {
            throw new IllegalArgumentException("<e> (Throwable) must not be null!");
        }
        // Only one response error can be set. Others will be ignored. This is
        // not thread safe!
        if (m_error != null) {
            // The first error wins, and later errors are dropped.
            return;
        }
        m_error = error;
        // Also cancel all streams
        try {
            // Both streams are closed once an error is set. The error headers then replace any
            // headers set before, because isError=true bypasses the checks in setResponseHeaders.
            m_inputContent.close();
        } catch (IOException e1) {
            // ignore
        }
        try {
            m_outputContent.close();
        } catch (IOException e1) {
            // ignore
        }
        setResponseHeaders(getErrorHeaders(), true);
    }

    /**
     * @return true, if an error was set
     */
    @Override
    public boolean isResponseError() {
        return m_error != null;
    }

    /**
     * Stores a copy of the given response headers and notifies all threads
     * waiting for them.
     *
     * @param headers
     *            the headers to set, null results in an empty map
     * @param isError
     *            true, if these are the error headers
     */
    private void setResponseHeaders(Map<String, String> headers, boolean isError) {
        // If we have already set an exception which was sent back, we ignore
        // the request to set response headers.
        if ((m_error != null) && (!isError)) {
            // Normal headers are dropped once an error is set, so the error headers stay in place.
            return;
        }
        // We should set a response header only once at time
        if ((m_responseHeaders != null) && (!isError)) {
            // Normal headers may be set only once.
            throw new IllegalStateException("response headers were allready set on this response instance!");
        }
        // The map is copied, so later changes by the caller have no effect, and null becomes an
        // empty map.
        m_responseHeaders = (headers != null) ? new HashMap<String, String>(headers) : Collections
                .<String, String> emptyMap();

        // Wake up callers waiting in getResponseHeaders()
        synchronized (m_responseAvailableLock) {
            // notifyAll wakes every thread blocked in getResponseHeaders().
            m_responseAvailableLock.notifyAll();
        }
    }

    /**
     * Makes an map containing headers to send back to the client in the case of
     * an error occured
     *
     * @return the error headers
     */
    private Map<String, String> getErrorHeaders() {
        return Collections.singletonMap("Content-Type", "text/xml;charset=UTF-8");
    }

    /**
     * Gets a message chunk with all details for an error message sent to the
     * client/browser.
     *
     * @param ex
     *            the error to report
     * @return an OGC OWS exception report
     */
    private byte[] getErrorMessageChunk(Throwable ex) {

        String locator = "";
        String codeMsg = null;
        // Errors that are not an SOEException keep the code "server.unknown", so the code
        // attribute is omitted only for an SOEException with a null or empty code.
        String code = "server.unknown";
        String detailMsg = (ex != null) ? ex.toString() : "Exception is null, unknown error!";
        String l10nCodeMsg = (ex != null) ? ex.toString() : "Exception is null, unknown error!";

        if (ex instanceof SOEException) {
            SOEException e = (SOEException) ex;
            code = e.getCode();
            detailMsg = e.getMessage();
            locator = e.getLocator() != null ? e.getLocator() : "";

            // Without a localized message, the first text is a generic localized notice and the
            // second carries only the detail message.
            if (e.getCodeMessageLocalized() == null) {
                l10nCodeMsg = MessageResources.Current.getMessage("info.exception.nolocalizedmessageavailable");
            } else {
                codeMsg = e.getCodeMessageEnglish();
                l10nCodeMsg = e.getCodeMessageLocalized();
            }
        }

        StringBuffer exMessage = new StringBuffer(256);

        exMessage.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        exMessage.append("<ExceptionReport xmlns=\"http://www.opengis.net/ows/1.1\" ");

        // Now creating the exception element, successor of the OGC namespace.
        exMessage.append(" >");
        exMessage.append("<Exception");
        boolean providesExceptionCode = (code != null) && (code.length() > 0);
        if (providesExceptionCode) {
            // Be aware, that the <ExceptionReport>.<Exception>.@exceptionCode
            // is an internal error code.
            exMessage.append(" code=\"");
            // Code and locator go into attributes and need entity escaping. The texts below go
            // into CDATA sections and are written as they are.
            exMessage.append(MessageUtil.escapeXMLEntities(code));
            exMessage.append("\" ");
        }
        if ((locator != null) && (locator.length() > 0)) {
            exMessage.append(" locator=\"");
            exMessage.append(MessageUtil.escapeXMLEntities(locator));
            exMessage.append("\" ");
        }
        exMessage.append(">");
        // Adding exception descriptions, server-side language text follows
        // exception text for english.

        if (providesExceptionCode) {

            // Detailed localized exception message
            exMessage.append("<ExceptionText>");
            exMessage.append("<![CDATA[");
            exMessage.append(l10nCodeMsg);
            exMessage.append("]]>");
            exMessage.append("</ExceptionText>");

            if (codeMsg != null) {
                // English code message with localized detail message
                exMessage.append("<ExceptionText>");
                exMessage.append("<![CDATA[");
                exMessage.append(codeMsg);
                exMessage.append(" ");
                exMessage.append(detailMsg);
                exMessage.append("]]>");
                exMessage.append("</ExceptionText>");

            } else {

                // Only detailed English message
                exMessage.append("<ExceptionText>");
                exMessage.append("<![CDATA[");
                exMessage.append(detailMsg);
                exMessage.append("]]>");
                exMessage.append("</ExceptionText>");
            }
        } else {

            // Only detailed English message
            exMessage.append("<ExceptionText>");
            exMessage.append("<![CDATA[");
            exMessage.append(detailMsg);
            exMessage.append("]]>");
            exMessage.append("</ExceptionText>");
        }

        // Closing open tags.
        exMessage.append("</Exception>");
        exMessage.append("</ExceptionReport>");

        // Sending back the "builded" exception message.
        try {
            // Every Java platform must support UTF-8, so the empty fallback is not expected to
            // occur.
            return exMessage.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * This method makes a case insensitive copy of a string map.
     * 
     * @param inmap
     * @return the copy
     */
    private Map<String, String> copyTreeMap(Map<String, String> inmap) {
        // The copy keeps case-insensitive lookup.
        TreeMap<String, String> copy = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(inmap);
        return copy;
    }
}
