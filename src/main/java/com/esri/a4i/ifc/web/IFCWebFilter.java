/*
 * Relays selected web requests to a server object extension and sends other requests down the
 * filter chain. doFilter splits the request URI into tokens and looks for an IFC service name at
 * token 2 or 3. When it finds one and the request parses as a ServiceHandlerRequest, it checks the
 * folder's SSL rule, then whether the extension is web-enabled, then authorization. It then drives
 * a NetworkService extension through SOERemoteClient. Two blocking chunk buffers link the threads:
 * a pool task pumps the request body into one buffer, the calling thread feeds that buffer to the
 * extension and fills the other buffer with the response, and a second pool task writes that
 * buffer to the servlet output stream. init must run first, because it sets the servlet context
 * and the test flag and initializes WSConfig.
 */
package com.esri.a4i.ifc.web;

import com.esri.a4i.ifc.soe.api.BlockingByteArrayPullOutputStream;
import com.esri.a4i.ifc.soe.api.IFCServiceNames;
import com.esri.a4i.ifc.soe.api.JavaUtilLogger;
import com.esri.a4i.ifc.soe.api.NetworkService;
import com.esri.a4i.ifc.soe.api.SOERemoteClient;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerCluster3;
import com.esri.arcgis.server.ServerObjectConfigurationInfo;
import com.esri.arcgis.server.ServerObjectManager;
import com.esri.arcgisws.data.AuthorizationManager;
import com.esri.arcgisws.data.ServiceHandlerRequest;
import com.esri.arcgisws.data.WSConfig;
import com.esri.arcgisws.data.WSRequest;
import com.esri.arcgisws.resource.Messages;
import com.esri.arcgisws.util.WSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * this filter implements the servlet-only interaction with the network service
 * implementation.
 */
public class IFCWebFilter implements Filter {

  /**
   * internal logger...
   */
  private static final com.esri.a4i.ifc.soe.api.Logger LOG = new JavaUtilLogger(Logger.getLogger(IFCWebFilter.class.getName()),
      com.esri.a4i.ifc.soe.api.Logger.LOG_LEVEL.DEBUG, com.esri.a4i.ifc.soe.api.Logger.LOG_COMPONENT.COMMON);
  /**
   * the servlet context reference.
   */
  private ServletContext m_servletContext = null;
  /**
   * indicates if the war is available as a standelone war application.
   */
  private boolean m_testApp = false;
  
  /**
   * Shared by all requests: each relayed request runs one body-pumping task and one
   * response-writing task here, and destroy interrupts whatever is still running.
   */
  private ExecutorService m_processors = Executors.newCachedThreadPool();

  public void init(FilterConfig pFilterConfig) throws ServletException {
    // Get servlet context:
    if (LOG.isTraceEnabled()) {
      LOG.trace("init()");
    }
    m_servletContext = pFilterConfig.getServletContext();
    // Test mode is on only for the value "true" in any case; a missing parameter gives null and so
    // false. Test mode serves the welcome page and skips the authorization check.
    m_testApp = "true".equalsIgnoreCase(pFilterConfig.getInitParameter("test.webapp"));
    // If not already initialized, do it now:
    if (!WSConfig.isInitialized()) {
      try {
        synchronized (pFilterConfig) {
          // Checked again inside the lock so that a caller that waited on the lock does not
          // initialize WSConfig a second time.
          if (!WSConfig.isInitialized()) {
            WSConfig.initWSConfig();
          }
        }
      } catch (Exception localException) {
        // Any initialization failure is wrapped, so a failing init is reported to the container
        // instead of leaving the filter half set up.
        throw new ServletException("Could not initialize WSConfig: " + localException.getMessage(), localException);
      }
    }
  }

  /**
   * Execute the doFilter method, checking for mapping conformance with Web
   * Service request mapping ...
   *
   * @param pServletRequest the servlet request.
   * @param pServletResponse the servlet response.
   * @param pFilterChain the filter chain.
   * @throws IOException
   * @throws ServletException
   */
  public void doFilter(ServletRequest pServletRequest, ServletResponse pServletResponse, FilterChain pFilterChain) throws IOException, ServletException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("doFilter()");
    }
    HttpServletRequest lRequest = (HttpServletRequest) pServletRequest;
    HttpServletResponse lResponse = (HttpServletResponse) pServletResponse;

    String[] lGeneratedUrlTokens = WSUtil.generateUrlTokens(lRequest.getRequestURI(),
        lRequest.getContextPath(), lRequest.getServerPort());

    // Special case: display welcome page if only /rest URI exists:
    if (lGeneratedUrlTokens.length == 0 && m_testApp) {
      StringBuffer requestUrl = lRequest.getRequestURL();
      // Redirects a URL without a trailing slash, such as .../rest, to .../rest/ so that relative
      // URLs resolve under it; otherwise the page is served as HTML.
      if (requestUrl.charAt(requestUrl.length() - 1) != '/') {
        lResponse.sendRedirect(requestUrl.append("/").toString());
        return;
      } else {
        lResponse.setContentType("text/html;charset=utf-8");
        writeFile(lResponse, "index.html");
        return;
      }
    }

    // Each index is used only after its length check. For example, with four tokens and the
    // service name in token 3 the second test matches. If token 2 also names a service, token 2
    // wins below.
    if ((lGeneratedUrlTokens.length > 3 && IFCServiceNames.isIFCService(lGeneratedUrlTokens[3]))
        || (lGeneratedUrlTokens.length > 2 && IFCServiceNames.isIFCService(lGeneratedUrlTokens[2]))) {

      // keep only the tokens up to and including the IFC service name
      if (IFCServiceNames.isIFCService(lGeneratedUrlTokens[2])) {
        // Three tokens mean no folder, which the SSL check below maps to the root folder "/". Four
        // tokens make token 0 the folder name.
        lGeneratedUrlTokens = new String[]{lGeneratedUrlTokens[0],
          lGeneratedUrlTokens[1], lGeneratedUrlTokens[2]};
      } else {
        lGeneratedUrlTokens = new String[]{lGeneratedUrlTokens[0],
          lGeneratedUrlTokens[1], lGeneratedUrlTokens[2],
          lGeneratedUrlTokens[3]};
      }
      WSRequest lWSRequest = null;
      try {
        lWSRequest = WSRequest.parseRequest(lGeneratedUrlTokens, lRequest.getParameterMap(),
            lRequest);
      } catch (Exception e) {
        // A parse failure and a null result both end the request with 400. Nothing reaches the
        // chain.
        lResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot parse WS request: " + e.getMessage());
        return;
      }
      if (lWSRequest == null) {
        lResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot parse WS request.");
        return;
      }

      // We need to do some authentication and authorization:
      String requestType = lWSRequest.getRequestType();
      if (LOG.isDebugEnabled()) {
        LOG.debug(MessageFormat.format("requestType[{0}]", requestType));
      }
      // Only service-handler requests are relayed. Other parsed request types fall through to the
      // filter chain at the end.
      if (((Object) lWSRequest) instanceof ServiceHandlerRequest) {
        ServiceHandlerRequest lServiceHandlerRequest = (ServiceHandlerRequest) ((Object) lWSRequest);

        String lServerObjectName = lServiceHandlerRequest.getServerObjectName();
        if (LOG.isDebugEnabled()) {
          LOG.debug(MessageFormat.format("lServerObjectName [{0}]", lServerObjectName));
        }

        // -- do encdryption check access check
        boolean lEncryptedAccess = false;
        String folderName = null;
        // Encryption is required only if the folder's WebEncrypted value parses as true. A missing
        // folder map, folder entry or value leaves it off.
        Map lAgsFolderInfos = WSConfig.getFolderPropertySet();
        if (lAgsFolderInfos != null) {
          folderName = lGeneratedUrlTokens.length == 3 ? "/" : lGeneratedUrlTokens[0];
          if (LOG.isDebugEnabled()) {
            LOG.debug(MessageFormat.format("folderName <{0}>", folderName));
          }
          Map lFolderInfo = (Map) lAgsFolderInfos.get(folderName);
          if (lFolderInfo != null) {
            String lEncryptedValue = (String) lFolderInfo.get("WebEncrypted");
            if (lEncryptedValue != null) {
              lEncryptedAccess = Boolean.parseBoolean(lEncryptedValue);
            }
          }
        }
        // Returns 403 when the folder requires SSL and this request did not arrive over SSL.
        if (lEncryptedAccess && !WSUtil.isSSLRequest(lRequest)) {
          lResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "The requested service requires encrypted access (SSL).");
          return;
        } else {
          executeIFCSoeRequest(lServiceHandlerRequest, lRequest, lResponse);
          return;
        }
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("chaining...");
    }
    pFilterChain.doFilter(pServletRequest, pServletResponse);
  }

  @Override
  public void destroy() {
    // shutdownNow interrupts any writer or pump tasks that are still running.
    m_processors.shutdownNow();
    m_servletContext = null;
  }

  /**
   * Executes the IFC Request against the SOE running on the desired ArcGIS
   * Server Host.
   *
   * @param handlerRequest
   * @param request
   * @param response
   * @throws IOException
   * @throws ServletException
   */
  private void executeIFCSoeRequest(ServiceHandlerRequest handlerRequest, final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("executeIFCSoeRequest()");
    }
    ServerObjectManager lServerObjectManager = null;
    ServerCluster3 serverConnection = WSConfig.connect();

    final String serviceName = handlerRequest.getServerObjectName();
    final String serviceType = handlerRequest.getServerObjectType();
    final String soeName = handlerRequest.getExtensionType();

    try {
      // The order of checks is: read the service's configuration, then refuse with 501 if the
      // extension is not web-enabled, then run authorization outside test mode.
      lServerObjectManager = WSConfig.getServerObjectManager(serverConnection, AuthorizationManager.getAuthenticatedUserName((HttpServletRequest) request));

      // The key for authorization is name.type, for example "Buildings.MapServer".
      String s = serviceName + "." + serviceType;
      ServerObjectConfigurationInfo lServerObjectConfigurationInfo = new ServerObjectConfigurationInfo(lServerObjectManager.getConfigurationInfo(handlerRequest.getServerObjectName(),
          handlerRequest.getServerObjectType()));
      Map properties = WSUtil.getAllProperties(lServerObjectConfigurationInfo.getExtensionInfo(soeName));
      if (!WSUtil.isWebEnabled(properties)) {
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, Messages.getMessage("serviceservlet_ser_not_enabled", new String[]{handlerRequest.toString()}));
        return;
      }
      if (!m_testApp && (!AuthorizationManager.doAuthorizationCheck((HttpServletRequest) request, lServerObjectManager, s))) {
        AuthorizationManager.sendUnAuthorizatedResponse((HttpServletRequest) request, (HttpServletResponse) response);
        return;
      }
    } catch (AutomationException e) {
      // Only AutomationException from these server calls becomes a 500 here. The response has not
      // been written yet, so sendError is still possible.
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error during authorization check: " + e.getMessage());
      return;
    }

    try {
      final BlockingByteArrayPullOutputStream outputChunks = new BlockingByteArrayPullOutputStream(Integer.MAX_VALUE, 256);
      Runnable responseWriter = new Runnable() {

      // The output stream is taken only when the first chunk arrives. processRequest sets the
      // status and headers before it writes any chunk, so the flush that commits the response
      // comes after them.
      public void run() {
        try {
          ServletOutputStream sout = null;
          try {
            // The loop ends when the buffer reports no more chunks, or when cancel(true) or
            // shutdownNow interrupts the thread.
            while (outputChunks.hasNext() && !Thread.currentThread().isInterrupted()) {
              byte[] chunk = outputChunks.next();
              if (sout == null) {
                sout = response.getOutputStream();
              }
              sout.write(chunk);
              // Flushing after every chunk sends each chunk to the client as soon as the extension
              // produces it.
              sout.flush();
            }
          } finally {
            if (sout != null) {
              sout.flush();
              sout.close();
            }
          }
        } catch (Exception e) {
          // Write errors are only logged. The request thread still returns from get() once this
          // task ends.
          LOG.error("unexpected error during writing of response! Msg:{0}", e);
        }
      }
      };
      Future responseWritingThread = m_processors.submit(responseWriter);
      try {
        SOERemoteClient remoteClient = new SOERemoteClient(serverConnection, false, serviceName, serviceType);
        processRequest(request, response, outputChunks, remoteClient, serviceName, serviceType, soeName);
        // wait for the response writer to finish!
        responseWritingThread.get();
      } finally {
        if (!responseWritingThread.isDone()) {
          // Reached when processing threw before the writer finished: the interrupt stops its loop
          // instead of leaving it waiting on the buffer.
          responseWritingThread.cancel(true);
        }
      }
    } catch (Exception e) {
      LOG.error("Error during processing: {0}", e);
      // Once the writer has flushed data, the status can no longer change, so an error is sent
      // only if nothing has been committed.
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error during processing: " + e);
      }
    }
  }  
  
  private void processRequest(HttpServletRequest request, final HttpServletResponse response, final BlockingByteArrayPullOutputStream outputChunks, SOERemoteClient remoteService, String serviceName, String serviceType, final String soeName) throws IOException {

    // create the fields for processing
    final String serviceSOEPath = new StringBuffer(serviceName.length() + serviceType.length() + soeName.length() + 3)
            .append("/").append(serviceName)
            .append("/").append(serviceType)
            .append("/").append(soeName).toString();
    final String baseURL = getServletUrlString(request).concat(serviceSOEPath);
    // Strips the service path from the front of the path info, so
    // "/Buildings/MapServer/IFC/models/1" becomes "/models/1". Path info shorter than the service
    // path throws.
    final String pathInfo = request.getPathInfo().substring(serviceSOEPath.length());
    final String method = request.getMethod();
    final String[] headers = collectHeader(request);
    final String contentType = request.getContentType();

    String[] queryParams = new String[0];
    // Parameters are collected only for GET or form-encoded bodies. For a form post the container
    // reads the body to build the parameters, so the pumped body is usually empty.
    if ("GET".equalsIgnoreCase(method) || (contentType != null && contentType.contains("x-www-form"))) {
      queryParams = collectQuery(request);
    }
    final String[] query = queryParams;

    final InputStream requestContent = request.getInputStream();

    // A pool thread copies the request body into this buffer in 128-byte reads while the extension
    // call runs on this thread.
    final BlockingByteArrayPullOutputStream inputChunks = new BlockingByteArrayPullOutputStream(Integer.MAX_VALUE, 1024);
    m_processors.execute(new Runnable() {

      public void run() {
        try {
          if (requestContent != null) {
            byte[] chunk = new byte[128];
            int len = -1;
            while ((len = requestContent.read(chunk)) != -1) {
              inputChunks.write(chunk, 0, len);
            }
          }
        } catch (IOException e) {
          LOG.error("error readin request input stream:{0}", e);
        } finally {
          if (requestContent != null) {
            try {
              requestContent.close();
            } catch (IOException ignore) {
            }
          }
          try {
            // Closing in finally marks the end of the body even after a read error, so the
            // consumer's hasNext loop below ends.
            inputChunks.close();
          } catch (IOException ignore) {
          }

        }
      }
    });
    // ensure that we have some input stream data before we execute the query!
    inputChunks.hasNext();
    remoteService.performAction(new SOERemoteClient.SOEAction() {

      public void doWith(IServerContext serverContext)
              throws Exception {
        if (LOG.isDebugEnabled()) {
          LOG.debug(MessageFormat.format("serverobject: configurationName [{0}], typeName [{1}]",serverContext.getServerObject().getConfigurationName(),serverContext.getServerObject().getTypeName()));
        }    
        if (LOG.isDebugEnabled()) {
          LOG.debug("try to retrieve  SOE [" + soeName + "]");
        }        
        NetworkService service = (NetworkService) getExtension(soeName, serverContext);
        if (LOG.isDebugEnabled()) {
          LOG.debug("SOE [" + soeName + "] successfully retrieved, now execute request!");
        }
        // The order of calls to the extension is: request line, then every body chunk, then an
        // empty chunk that marks the end, then the response headers, then the response chunks.
        service.processRequest(baseURL, pathInfo, method, headers, query);
        while (inputChunks.hasNext()) {
          service.addRequestContentChunk(inputChunks.next());
        }
        service.addRequestContentChunk(new byte[0]);
        // set the response header values ...
        String[] responseHeaders = service.getResponseHeaders();
        String key;
        String val;
        // Headers arrive as flat name/value pairs, and i advances twice per pair. For example,
        // ["HTTP_STATUS","404","Content-Type","text/plain"] sets status 404 and one header. The
        // array must have an even length.
        for (int i = 0; i < responseHeaders.length; i++) {
          key = responseHeaders[i++];
          val = responseHeaders[i];
          if (LOG.isDebugEnabled()) {
            LOG.debug("Header [" + key + "[=[" + val + "]");
          }
          if (key.equals("HTTP_STATUS")) {
            // The HTTP_STATUS pair sets the status code instead of a header; a non-numeric value
            // throws NumberFormatException.
            response.setStatus(Integer.parseInt(val));
          } else {
            response.setHeader(key, val);
          }
        }
        // process the response ...
        byte[] chunk;
        int count = 0;
        try {
          // A null or empty chunk ends the response. Closing in finally lets the writer thread
          // finish even if reading a chunk throws.
          while ((chunk = service.getResponseContentChunk()) != null && chunk.length > 0) {
            outputChunks.write(chunk);
            count += chunk.length;
          }
        } finally {
          outputChunks.close();
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("Write <" + count + "> bytes into internal output buffer!");
          LOG.debug("SOE [" + soeName + "] request successfully finished!");
        }
      }
    });
  }  

  /**
   * Returns flat pairs such as [name1, value1, name2, value2]; getParameter gives only the first
   * value of a repeated parameter.
   */
  private String[] collectQuery(HttpServletRequest request) {
    List<String> params = new ArrayList<String>();
    String name;
    String val;
    Enumeration paramnames = request.getParameterNames();
    while (paramnames.hasMoreElements()) {
      name = (String) paramnames.nextElement();
      val = request.getParameter(name);
      params.add(name);
      params.add(val);
    }
    return params.toArray(new String[params.size()]);
  }

  /**
   * Same flat pair layout as collectQuery. getHeader gives only the first value of a repeated
   * header.
   */
  private String[] collectHeader(HttpServletRequest request) {
    List<String> headers = new ArrayList<String>();
    String name;
    String val;
    Enumeration headernames = request.getHeaderNames();
    while (headernames.hasMoreElements()) {
      name = (String) headernames.nextElement();
      val = request.getHeader(name);
      headers.add(name);
      headers.add(val);
    }
    return headers.toArray(new String[headers.size()]);
  }

  private String getServletUrlString(HttpServletRequest request) {
    return getServletUrl(request).toExternalForm();
  }

  private URL getServletUrl(HttpServletRequest request) {
    try {
      URL lServeletUrl = new URL(request.getScheme(),
          request.getServerName(), request.getServerPort(),
          request.getContextPath() + request.getServletPath());

      return lServeletUrl;
    } catch (MalformedURLException e) {
      // The checked exception becomes unchecked, so it escapes doFilter as a runtime error.
      throw new IllegalStateException("Servlet URL can't be created: " + e);
    }
  }

  private void writeFile(HttpServletResponse res, String fileName) throws IOException {
    // A missing resource writes nothing and leaves the response body empty.
    InputStream in = m_servletContext.getResourceAsStream(fileName);
    if (in != null) {
      ServletOutputStream out = res.getOutputStream();
      try {
        int len = -1;
        byte[] buffer = new byte[512];
        while ((len = in.read(buffer)) != -1) {
          out.write(buffer, 0, len);
        }
      } finally {
        try {
          // The nested finally closes the input stream even if closing the output stream throws.
          out.close();
        } finally {
          in.close();
        }
      }
    }
  }
}
