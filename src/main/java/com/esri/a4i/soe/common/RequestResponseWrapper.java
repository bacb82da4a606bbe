/*
 * Connects one REST request and its response between a calling host and a handler that sees it
 * through the Request and Response interfaces. Request body bytes are pushed in chunks into a
 * blocking input stream that the handler reads. The handler writes to a blocking output stream,
 * and the host pulls that output back in chunks. Response headers and the streaming-start flag are
 * published under a shared lock, so getResponseHeaders and writeResponseOnError can wait for them.
 * The first recorded error closes both streams and installs XML error headers. From then on the
 * chunk source yields one OWS ExceptionReport document followed by an empty chunk.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.BlockingByteArrayPullOutputStream;
import com.esri.a4i.soe.api.BlockingByteArrayPushInputStream;
import com.esri.a4i.soe.api.HttpMethod;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.Request;
import com.esri.a4i.soe.api.Response;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.WfsSoeException;
import com.esri.arcgis.server.ResponseStreamer;
import com.esri.arcgis.server.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * One object plays both the request and the response side, so the handler and the host share its
 * streams, headers and error state.
 */
public class RequestResponseWrapper implements Request, Response {

  private HttpMethod m_method;
  private String m_requestPathInfo = "";
  /**
   * The map's comparator ignores case, so a lookup for "SERVICE" finds a key stored as "service";
   * the constructors replace this default with a filled map of the same kind.
   */
  private Map<String, String> m_requestQueryParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Null means no headers are published yet; isResponseAvailable and the waiters in
   * getResponseHeaders rely on that.
   */
  private Map<String, String> m_responseHeaders;
  /**
   * Volatile because the error can be set on one thread and read by the chunk reader on another;
   * only the first error is kept.
   */
  private volatile Throwable m_error;
  /**
   * Makes the error document go out once; the call after that returns an empty array, which ends
   * getResponse's loop.
   */
  private boolean m_errorWritten;
  private boolean streamingResponse = false;
  private volatile boolean streamingResponseStarted = false;
  private BlockingByteArrayPushInputStream m_inputContent;
  private BlockingByteArrayPullOutputStream m_outputContent;
  private ResponseStreamer streamer; 

  /**
   * The monitor waited on by getResponseHeaders and writeResponseOnError, and notified by
   * setResponseHeaders and setStreamingResponseStarted.
   */
  private Object m_responseAvailableLock = new Object();
  
  private String m_restOperation="";

  /**
   * The streams are created before the try block so that setResponseError can close them if
   * parsing the method or the parameters fails; such a failure is recorded, not thrown.
   */
  public RequestResponseWrapper(String httpMethod, String[] queryParams, int maxChunkQueueSize, int chunkSize) {
    initInputAndOutputStreams(maxChunkQueueSize, chunkSize);

    try {
      setPathInfoAndHttpMethod(httpMethod);
      m_requestQueryParams = addStringArrayToMap(queryParams, new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));

    } catch (Exception e) {
      this.setResponseError(e);
    }
  }

  /**
   * Same as the array constructor, except that the parameters come from the keys of a JSON object.
   */
  public RequestResponseWrapper(String httpMethod, JSONObject queryParams, int maxChunkQueueSize, int chunkSize) {
    initInputAndOutputStreams(maxChunkQueueSize, chunkSize);

    try {
      setPathInfoAndHttpMethod(httpMethod);
      m_requestQueryParams = addJSONToMap(queryParams, new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));

    } catch (Exception e) {
      this.setResponseError(e);
    }
  }

  private void initInputAndOutputStreams(int maxChunkQueueSize, int chunkSize) {
    m_inputContent = new BlockingByteArrayPushInputStream(maxChunkQueueSize, chunkSize);
    m_outputContent = new BlockingByteArrayPullOutputStream(maxChunkQueueSize, chunkSize);
  }

  private void setPathInfoAndHttpMethod(String httpMethod) {
    m_method = HttpMethod.getMethod(httpMethod);
  }

  /**
   * Entries are read as alternating key and value, because the loop advances i twice per pass;
   * {"a","1","b","2"} gives a=1 and b=2. A later key equal to an earlier one apart from case
   * overwrites it.
   */
  private Map<String, String> addStringArrayToMap(String[] entries, Map<String, String> outputMap) {
    if (entries != null) {
      for (int i = 0; i < entries.length; i++) {
        String key = entries[i++];
        String value = entries[i];

        outputMap.put(key, value);
      }
    }
    return outputMap;
  }

  /**
   * Each key's value is stored as its string form through getString.
   */
  private Map<String, String> addJSONToMap(JSONObject entries, Map<String, String> outputMap) {
    if (entries != null) {
      Iterator keys = entries.keys();
      for (Iterator it = keys; it.hasNext();) {
        String next = (String) it.next();
        outputMap.put(next, entries.getString(next));
      }

    }
    return outputMap;
  }

  public void setResource(String resource) {
    m_requestPathInfo = resource;
  }
  
   public void setRESTOperation(String restOperation) {
    m_restOperation = restOperation;
  }

  /**
   * True when the path starts with "domainInfo" (case counts) or ends with "wmts" or "1.0.0" in
   * any case; "services/WMTS" gives true.
   */
  public boolean isDomainInfoRequestResponseWrapper() {

    return (m_requestPathInfo != null && (m_requestPathInfo.startsWith("domainInfo") || m_requestPathInfo.toLowerCase().endsWith("wmts")||m_requestPathInfo.toLowerCase().endsWith("1.0.0")));
  }

  /**
   * Returns the last path segment: "a/b/c" gives "c". With no slash, lastIndexOf returns -1, so
   * the whole string is returned; a trailing slash gives "".
   */
  public String getResource() {
  if (null==m_requestPathInfo){
    return "";
  }
    int lastIndexOfPrefix=m_requestPathInfo.lastIndexOf("/");
    
    return m_requestPathInfo.substring(lastIndexOfPrefix+1);
  }

  /**
   * A second normal call throws, and after an error the call is silently ignored.
   */
  public void setResponseHeaders(Map<String, String> headers) {
    setResponseHeaders(headers, false);
  }

  
  public boolean isResponseAvailable() {
    return m_responseHeaders != null;
  }

  /**
   * Waits in a loop until a handler or an error publishes headers; the loop guards against
   * spurious wakeups. Returns them as a flat key, value array.
   */
  public String[] getResponseHeaders() {
    synchronized (m_responseAvailableLock) {
      while (!isResponseAvailable()) {
        try {
          m_responseAvailableLock.wait();
        } catch (InterruptedException e) {
          throw new IllegalStateException("unexpected interruption on waiting for response headers. Msg:" + e, e);
        }
      }
    }

    return encodeToStringArray(m_responseHeaders);
  }

  public HttpMethod getRequestHttpMethod() {
    return m_method;
  }

  /**
   * A null or empty chunk marks the end of the request body, so the caller must send one to let
   * readers finish.
   */
  public void addRequestContentChunk(byte[] contentBodyPart) {
    if (contentBodyPart == null || contentBodyPart.length == 0) {

      m_inputContent.finishInputData();

    } else {
      m_inputContent.appendInputData(contentBodyPart, 0, contentBodyPart.length);
    }
  }

  /**
   * Once an error is set, the first call returns the error XML and every later call returns an
   * empty array; without an error, the next chunk comes from the output stream.
   */
  public byte[] getResponseContentChunk() {
    if (this.m_error != null) {
      if (this.m_errorWritten) { //were done
        return new byte[0];
      }

      this.m_errorWritten = true;
      return getErrorMessageChunk(m_error);

    } else {
      return m_outputContent.next();
    }
  }

  /**
   * With an error, the XML report is written through a new ResponseStreamer as utf-8 XML. Without
   * one, this blocks until setStreamingResponseStarted is called with true.
   */
  public void writeResponseOnError() {

    ResponseStreamer out = null;
    if (this.m_error != null) {
      try {
        out = new ResponseStreamer();

        out.init("application/xml", "utf-8");
        out.write(getErrorMessageChunk(m_error));

      } catch (Exception e) {
        // If init or write fails, it writes the report for that new exception instead.
        out.write(getErrorMessageChunk(e));
      } finally {
        if (out != null) {
          out.close();
        }
      }
    }else{ 
      synchronized (m_responseAvailableLock) {
        while(!isStreamingResponseStarted()){
          try {
            m_responseAvailableLock.wait();
          } catch (InterruptedException e) {
            throw new IllegalStateException("unexpected interruption on waiting for streaming response start. Msg:" + e, e);
          }
        }
      }

    }
  }

  /**
   * Gathers chunks until a null or empty one arrives, so it returns only when the output stream
   * ends or the error document has been sent.
   */
  public byte[] getResponse() {
    ByteArrayOutputStream collector = null;

    collector = new ByteArrayOutputStream();
    int chunkCount = 0;
    int byteCount = 0;
    try {
      byte[] chunk;
      while ((chunk = getResponseContentChunk()) != null && chunk.length > 0) {
        collector.write(chunk);
        chunkCount++;
        byteCount += chunk.length;
      }
    } catch (IOException e) {
      throw new IllegalStateException("can't read response: " + e, e);
    } finally {
      try {
        collector.flush();
      } catch (IOException ignored) {
      }
    }

    return collector.toByteArray();
  }

  public String getResponseString() {
    return new String(getResponse(), Charset.forName("UTF-8"));
  }

  public String getRequestPathInfo() {
    return m_requestPathInfo;
  }

  /**
   * Returns a case-insensitive copy, so changes by the caller don't reach the stored parameters.
   */
  public Map<String, String> getRequestQueryParams() {
    return copyTreeMap(m_requestQueryParams);
  }

  /**
   * Ignores case only because the stored map's comparator does.
   */
  public String getRequestQueryParam(String name) {
    return getFromMapIgnoreCase(name, m_requestQueryParams);
  }

  public InputStream getRequestInputStream() {
    return m_inputContent;
  }

  public String getRESTOperationName() {
    return m_restOperation;
  }

  public OutputStream getResponseOutputStream() {
    return m_outputContent;
  }
  
  public ResponseStreamer getResponseStreamer(){
      return streamer;
  }

  private String getFromMapIgnoreCase(String name, Map<String, String> map) {
    return map.get(name);
  }

  /**
   * Flattens the map into alternating key and value, so the array is twice the map size:
   * {Content-Type=text/xml} gives ["Content-Type","text/xml"]. A null value becomes "".
   */
  private String[] encodeToStringArray(Map<String, String> values) {
    if (values == null) {
      return new String[0];
    }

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
   * Only the first non-null error is kept. It closes both streams, ignoring close failures, then
   * forces the error headers over any set before and wakes the threads that wait on the lock.
   */
  public void setResponseError(Throwable e) {
    if (e == null) {
      throw new IllegalArgumentException("<e> (Throwable) must not be null!");
    }

    if (m_error != null) { //keep the first error
      return;
    }

    m_error = e;

    try {
      m_inputContent.close();
    } catch (IOException ignored) {
    }

    try {
      m_outputContent.close();
    } catch (IOException ignored) {
    }

    this.setResponseHeaders(this.getErrorHeaders(), true);
  }

  public boolean isResponseError() {
    return m_error != null;
  }

  /**
   * isError skips both guards. Without it, headers set after an error are dropped, and headers set
   * a second time cause an exception. Null headers become an empty map, which still counts as
   * available.
   */
  private void setResponseHeaders(Map<String, String> headers, boolean isError) {
    if (m_error != null && !isError) {
      return;
    }
    if (m_responseHeaders != null && !isError) {
      throw new IllegalStateException("response headers already set on this response instance!");
    }

    m_responseHeaders = headers != null ? new HashMap<String, String>(headers) : Collections.<String, String> emptyMap();

    synchronized (m_responseAvailableLock) {
      m_responseAvailableLock.notifyAll();
    }
  }

  private Map<String, String> getErrorHeaders() {
      return Collections.singletonMap("Content-Type", "text/xml;charset=UTF-8");
  }

  /**
   * The "&" is replaced first so that the entities added afterwards are not escaped again; the
   * result is meant for values in double quotes.
   */
  private static String escapeAttribute(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  // a "]]>" inside the text would end the CDATA section early, so split it across two sections
  private static String escapeCData(String value) {
    // For example "a]]>b" becomes "a]]]]><![CDATA[>b".
    return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
  }

  /**
   * An SOEException supplies the code, message, locator and code texts; any other throwable keeps
   * the code "server.unknown" and uses its toString as the text.
   */
  private byte[] getErrorMessageChunk(Throwable ex) {
    String locator = "";
    String codeMsg = null;
    String code = "server.unknown";
    String detailMsg = ex != null ? ex.toString() : "Exception is null, unknown error!";
    String l10nCodeMsg = ex != null ? ex.toString() : "Exception is null, unknown error!";

    if (ex instanceof SOEException) {
      SOEException e = (SOEException) ex;
      code = e.getCode();
      detailMsg = e.getMessage();
      locator = e.getLocator() != null ? e.getLocator() : "";
      // Without localized text, a message from the resources takes its place and codeMsg stays
      // null, so only the detail follows.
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
    //WfsSoeException gets an exceptionCode attribute and a version, other exceptions a code attribute

    if (ex instanceof WfsSoeException) {
      //get version from exception
      String version = ((WfsSoeException) ex).getServiceVersion();
      if (version != null && version.trim().length() > 0) { //if provided and correct use it
        version = version.trim();
        if (version.contains("version=")) { //strip out a leading version= part if present
          // 8 is the length of "version=", so version="1.1.0" becomes "1.1.0" in quotes, and the
          // quotes are then removed.
          version = version.substring(version.indexOf("version=") + 8);
          version = version.replaceAll("\"", "").trim();
        }
        if (!version.equalsIgnoreCase("2.0.0") && !version.equalsIgnoreCase("1.1.0")) { //anything other than 2.0.0 or 1.1.0 falls back to 2.0.0
          version = "2.0.0";
        }
      } else { //if not supplied default to 2.0.0        
        version = "2.0.0";
      }
      exMessage.append(" version=\"" + escapeAttribute(version) + "\"");
    }
    exMessage.append(" >");

    exMessage.append("<Exception");
    // An empty or null code from an SOEException drops the code attribute and leaves a single
    // ExceptionText that holds the detail.
    boolean providesExceptionCode = code != null && code.length() > 0;

    if (providesExceptionCode) {
      if (ex instanceof WfsSoeException) {
        exMessage.append(" exceptionCode=\"");
      } else {
        exMessage.append(" code=\"");
      }
      exMessage.append(escapeAttribute(code));
      exMessage.append("\" ");
    }

    if (locator != null && locator.length() > 0) {
      exMessage.append(" locator=\"");
      exMessage.append(escapeAttribute(locator));
      exMessage.append("\" ");
    }

    exMessage.append(">");

    // With a code, the localized code text comes first, then the English code text joined to the
    // detail, or the detail alone.
    if (providesExceptionCode) {
      exMessage.append("<ExceptionText>");
      exMessage.append("<![CDATA[");
      exMessage.append(escapeCData(l10nCodeMsg));
      exMessage.append("]]>");
      exMessage.append("</ExceptionText>");      

      if (codeMsg != null) {
        exMessage.append("<ExceptionText>");
        exMessage.append("<![CDATA[");
        exMessage.append(escapeCData(codeMsg));
        exMessage.append(" ");
        exMessage.append(escapeCData(detailMsg));
        exMessage.append("]]>");
        exMessage.append("</ExceptionText>");
      } else {
        exMessage.append("<ExceptionText>");
        exMessage.append("<![CDATA[");
        exMessage.append(escapeCData(detailMsg));
        exMessage.append("]]>");
        exMessage.append("</ExceptionText>");
      }
    } else {
        exMessage.append("<ExceptionText>");
        exMessage.append("<![CDATA[");
        exMessage.append(escapeCData(detailMsg));
        exMessage.append("]]>");
        exMessage.append("</ExceptionText>");
    }

    exMessage.append("</Exception>"); // close exception tag
    exMessage.append("</ExceptionReport>"); // close error report tag

    try {
      // Every Java platform must support UTF-8, so the empty-array fallback is not expected to
      // run.
      return exMessage.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException uee) {
      return new byte[0];
    }
  }

  private Map<String, String> copyTreeMap(Map<String, String> inmap) {
    TreeMap<String, String> copy = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    copy.putAll(inmap);
    return copy;
  }

  public boolean isStreamingResponse() {
    return streamingResponse;
  }

  public void setStreamingResponse(boolean streamingResponse) {
    this.streamingResponse = streamingResponse;
  }

  public boolean isStreamingResponseStarted() {
    return streamingResponseStarted;
  }

  /**
   * The flag is set and notifyAll is called while the lock is held, so a waiter in
   * writeResponseOnError cannot miss the change between its check and its wait.
   */
  public void setStreamingResponseStarted(boolean streamingResponseStarted) {
    synchronized (m_responseAvailableLock) {
      this.streamingResponseStarted = streamingResponseStarted;
      m_responseAvailableLock.notifyAll();
    }
  }
}
