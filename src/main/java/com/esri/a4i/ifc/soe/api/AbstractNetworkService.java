package com.esri.a4i.ifc.soe.api;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectHelper;
import com.esri.arcgis.system.AoInitialize;
import com.esri.arcgis.system.EngineInitializer;
import com.esri.arcgis.system.ILog;
import com.esri.arcgis.system.ILog2;
import com.esri.arcgis.system.IObjectActivate;
import com.esri.arcgis.system.IObjectConstruct;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.ServerUtilities;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Abstract implementation of {@link NetworkService} providing a default soe lifecycle,
 * {@link NetworkService} interface and exception handling. The class handles initialization, 
 * shutdown etc. and hides the internal use of {@link InternalSOEServiceFactory} and {@link InternalSOEService}.
 */
public abstract class AbstractNetworkService implements NetworkService, IServerObjectExtension, IObjectActivate, IObjectConstruct {

  private static final long serialVersionUID = 5966779600968725895L;
  private final LOG_COMPONENT m_logComponent; 
  private final SOEProcessContext m_soeProcessContext;
  /**
   * A single-thread executor runs one request at a time on a worker thread, while the server
   * thread keeps feeding chunks and reading the response.
   */
  private ExecutorService m_executorService;
  /**
   * Holds per-activation state under the REQUEST_ATTR_ keys. It is created in activate and set
   * back to null in deactivate.
   */
  private Context m_requestContext;
  private InternalSOEServiceFactory m_internalSOEServiceFactory;  
  private String m_internalSOEServiceFactoryClassName;
  private long m_requestTimeStart;
  /**
   * Both chunk settings are set in initializeSOEContext, with defaults of Integer.MAX_VALUE queue
   * length and 1024 block size.
   */
  private int m_chunkQueueLength;
  private int m_chunkBlockSize;
  
  private static final String REQUEST_ATTR_INTERNAL_SERVICE = "request_processing_service";
  private static final String REQUEST_ATTR_CURR_REQUEST = "current_request_wrapper";
  private static final String REQUEST_ATTR_CURR_REQUEST_FUTURE = "current_request_future_response";
  private static final int ARCGIS_FOR_INSPIRE_CODE = 63;
  
  /**
   * Constructor specifying the {@link LOG_COMPONENT log component} of the simple com.esri.a4i.ifc.soe.api.service and the
   * factory to create instances of {@link InternalSOEService internal ifc soe service}.
   * @param logComponent the log component of the service not allowed to be <code>null</code>
   * @param internalSOEServiceFactoryClassName the class name of the {@link InternalSOEServiceFactory},
   * not allowed to be <code>null</code>
   * @param soeContext the process context of the {@link NetworkService}
   */
  public AbstractNetworkService(LOG_COMPONENT logComponent, String internalSOEServiceFactoryClassName, SOEProcessContext soeContext) {
    if(logComponent == null) {
      throw new IllegalArgumentException("<logComponent> must not be null");
    }
    if(internalSOEServiceFactoryClassName == null) {
      throw new IllegalArgumentException("<internalSOEServiceFactoryClassName> must not be null");
    }
    m_logComponent = logComponent;
    m_internalSOEServiceFactoryClassName = internalSOEServiceFactoryClassName;
    // A null context is replaced by a new SOEProcessContext.
    m_soeProcessContext = soeContext == null ? new SOEProcessContext() : soeContext;
    m_executorService = Executors.newSingleThreadExecutor();
  }

  /**
   * @return the internal soe service factory created in {@link #construct(IPropertySet)} and used in
   *              {@link #activate()} for creating the internal soe service. 
   */
  protected InternalSOEServiceFactory getInternalSOEServiceFactory() {
    return m_internalSOEServiceFactory;
  }
  
  /**
   * @return the ifc soe service process context
   */
  protected SOEProcessContext getSOEProcessContext() {
    return m_soeProcessContext; 
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String echo(String in) {
    try {
      getSOEProcessContext().getLogger().trace("echo of soe {0}", this.getClass());
      return in;
    } catch (Throwable e) {
      getSOEProcessContext().getLogger().error("failed to echo for soe {0}", this.getClass(), e);
      // On failure the literal "echo" is returned instead of the input.
      return "echo";
    }
  }
  
  /**
   * {@inheritDoc}<br/><br/>
   * This implementation uses the {@link RequestResponseWrapper} as a {@link ProcessRequestChunkCallback} container.
   */
  @Override
  public boolean addRequestContentChunk(final byte[] contentBodyPart) {
    // Like the other NetworkService methods, every failure is logged and a neutral value is
    // returned, so nothing is thrown back to the server.
    try {
      final RequestResponseWrapper reqwrapper = 
          (RequestResponseWrapper)m_requestContext.getAttribute(REQUEST_ATTR_CURR_REQUEST);
      Future<Throwable> result = (Future<Throwable>)m_requestContext.getAttribute(REQUEST_ATTR_CURR_REQUEST_FUTURE);
      // Once the worker has finished, with or without error, further chunks are not passed on and
      // true is returned so the caller moves on to the response.
      if(result.isDone()) {
        return true;
      }
      reqwrapper.addRequestContentChunk(contentBodyPart); 
      return reqwrapper.isResponseAvailable();
    } catch (Throwable e) {
      getSOEProcessContext().getLogger().error("failed to addRequestContentChunk for soe {0}", this.getClass(), e);
      return false;
    }
  }
  
  /**
   * {@inheritDoc}<br/><br/>
   * This implementation uses the {@link RequestResponseWrapper} as a {@link ProcessRequestResponseCallback} container.
   */
  @Override
  public byte[] getResponseContentChunk() {
    try {
      final RequestResponseWrapper reqwrapper = 
          (RequestResponseWrapper)m_requestContext.getAttribute(REQUEST_ATTR_CURR_REQUEST);
      return reqwrapper.getResponseContentChunk();
    } catch (Throwable e) {
      getSOEProcessContext().getLogger().error("failed to getResponseContentChunk for soe {0}", this.getClass(), e);
      return new byte[0];
    }
  }
  
  /**
   * {@inheritDoc}<br/><br/>
   * This implementation uses the {@link RequestResponseWrapper} as a {@link ProcessRequestResponseCallback} container.
   */
  @Override
  public String[] getResponseHeaders() {
    try {
      final RequestResponseWrapper reqwrapper = 
          (RequestResponseWrapper)m_requestContext.getAttribute(REQUEST_ATTR_CURR_REQUEST);
      return reqwrapper.getResponseHeaders();
    } catch (Throwable e) {
      getSOEProcessContext().getLogger().error("failed to getResponseHeaders for soe {0}", this.getClass(), e);
      return new String[0];
    }
  }
  
  /**
   * {@inheritDoc}<br/><br/>
   * 
   * This implementation uses the {@link InternalSOEService} and {@link RequestResponseWrapper} as a
   * {@link ProcessRequestResponseCallback} container.
   */
  @Override
  public boolean processRequest(String requestBaseUrl, String pathInfo, String httpMethod,
                                      String[] httpHeaders, String[] queryParams) {
    try {
      // start request processing
      final SOEProcessContext soeCtx = getSOEProcessContext();
      final Logger logger = soeCtx.getLogger();
      logger.trace("processRequest of soe {0}", this.getClass());
      final RequestResponseWrapper wrapper = new RequestResponseWrapper(requestBaseUrl, pathInfo, httpMethod, httpHeaders, queryParams, m_chunkQueueLength, m_chunkBlockSize);
      // The wrapper is stored before submitting, because the worker looks it up through the
      // context.
      m_requestContext.setAttribute(REQUEST_ATTR_CURR_REQUEST, wrapper);     
      final Context requestContext = m_requestContext;      
      
      Future<Throwable> result = m_executorService.submit(new Callable<Throwable>() {
          
        @Override
        public Throwable call() throws Exception {
          Logger logger = soeCtx.getLogger();
          // The logger is bound on the worker thread and unbound in finally, since that same
          // executor thread runs every later request.
          Logger.Current.bind(logger);
          try {
            final long start = System.currentTimeMillis();
            if (logger.isInfoEnabled()) {
              logger.info("start processing request");
            }
            RequestResponseWrapper reqwrapper = (RequestResponseWrapper)requestContext.getAttribute(REQUEST_ATTR_CURR_REQUEST);           
            Throwable result = null;
            // An error already recorded on the wrapper skips processing and becomes the result.
            if(reqwrapper.isResponseError()) {
              logger.error("unexpected exception during request processing <{0}>", reqwrapper.getResponseError());
              result = reqwrapper.getResponseError();
            } else {
              try {
                InternalSOEService requestProcessingService = 
                              (InternalSOEService)requestContext.getAttribute(REQUEST_ATTR_INTERNAL_SERVICE);
                requestProcessingService.process(reqwrapper, reqwrapper, soeCtx);
              } catch (Throwable e) {
                logger.error("unexpected exception during request processing <{0}>", e);
                // The error is stored on the wrapper for the response side and returned rather
                // than thrown, so the Future completes normally.
                reqwrapper.setResponseError(e);
                result = e;
              } 
            }
            if (logger.isInfoEnabled()) {
              logger.info("stop internal request processing (time:{0,number,#}msec)", (System.currentTimeMillis() - start));
            }
            return result;
          } finally {
            Logger.Current.unbind();
          }
        } 
      });
      // Stored after submit; addRequestContentChunk and deactivate read it back.
      m_requestContext.setAttribute(REQUEST_ATTR_CURR_REQUEST_FUTURE, result);
      // Returns at once with the current availability while processing continues on the worker
      // thread.
      return wrapper.isResponseAvailable();
    } catch (Throwable e) {
      getSOEProcessContext().getLogger().error("failed to processRequest for soe {0}", this.getClass(), e);
      return false;
    }
  }
  
  @Override
  public void activate() throws IOException, AutomationException {
    // deactivate measures the full request time from this point.
    m_requestTimeStart = System.currentTimeMillis();
    Logger logger = getSOEProcessContext().getLogger();
    // The wrapped server logger is fetched again on each activation.
    if(logger instanceof ILogWrapper) {
      ((ILogWrapper)logger).setLogger(getServerLogger());
    }
    Logger.Current.bind(logger);
    logMemInfo(logger);
    try {
      getSOEProcessContext().getLogger().trace("activate soe {0}", this.getClass());
      // A context left over from a missing deactivate is cleaned up before a new one is created.
      if(m_requestContext != null) {
        getSOEProcessContext().getLogger().warn("the last request context wasn't released! This means 'deactivate' wasn't called!");
        deactivate();
      }
      m_requestContext = new SimpleContext();
      InternalSOEService requestProcessingService = 
          getInternalSOEServiceFactory().createInternalSOEService(getSOEProcessContext());
      m_requestContext.setAttribute(REQUEST_ATTR_INTERNAL_SERVICE, requestProcessingService);
    } catch (Throwable e) {
      // the error is only logged, not rethrown
      getSOEProcessContext().getLogger().error("failed to activate soe {0}", this.getClass(), e);
    }
  }
  
  private void logMemInfo(Logger logger) {
    if (logger.isInfoEnabled()) {
      Runtime r = Runtime.getRuntime();
      long maxMem = r.maxMemory();
      long freeMem = r.freeMemory();
      long totalMem = r.totalMemory();
      logger.info("Memory Info: free={0}bytes, total={1}bytes, max={2}bytes", freeMem, totalMem, maxMem);   
    }  
  }
  
  @Override
  public void deactivate() throws IOException, AutomationException {
    try {
      getSOEProcessContext().getLogger().trace("deactivate soe {0}", this.getClass());
      if(m_requestContext != null) {
        Future<Throwable> result = (Future<Throwable>)m_requestContext.getAttribute(REQUEST_ATTR_CURR_REQUEST_FUTURE);
        // cancel(true) interrupts the worker if it is still running.
        if(result != null && !result.isDone()) {
          boolean canceled = result.cancel(true);
          getSOEProcessContext().getLogger().trace("proccessing thread of soe {0} canceled: {1}", this.getClass(), canceled );
        }
        try {
          m_requestContext.release();
        } catch (Exception e) {
          // Release failures only produce a warning, so the context is still cleared below.
          getSOEProcessContext().getLogger().warn("request context 'release' throwed unexpected exception <{0}>.", e);
        }
        m_requestContext = null;
      }
      logMemInfo(getSOEProcessContext().getLogger());
    } catch (Throwable e) {
      getSOEProcessContext().getLogger().error("failed to deactivate soe {0}", this.getClass(), e);
    } finally {
      // Runs even after a failure, so timing is always logged and the logger always unbound.
      getSOEProcessContext().getLogger().info("stop full request processing (time:{0,number,#}msec)",
                                              (System.currentTimeMillis() - m_requestTimeStart));
      Logger.Current.unbind();
    }
  }
  
  @Override
  public void init(IServerObjectHelper serverObjectHelper) throws IOException, AutomationException {
    long start = System.currentTimeMillis();
    // create generic logger with arcgis logger and export it to wrapping service implementation 
    Logger logger = createLogger(getServerLogger(), m_logComponent, LOG_LEVEL.INFO /* important: this log level will be overwritten later */);
    // This logger is replaced in initializeSOEContext during construct, which expects the logger
    // and server object helper to be set here first.
    getSOEProcessContext().setLogger(logger);
    getSOEProcessContext().setServerObjectHelper(serverObjectHelper);
    
    getSOEProcessContext().getLogger().info("init method (time:{0,number,#}msec)", (System.currentTimeMillis() - start));
  }
  
  /**
   * Returns null when the server logger cannot be reached, and createLogger then falls back to
   * java.util logging.
   */
  private ILog2 getServerLogger() {
    try {
      return ServerUtilities.getServerLogger();
    } catch(Throwable ex) {
      // logging not available ...
      return null;
    }
  }
  
  @Override
  public void construct(IPropertySet properties) throws IOException, AutomationException {
    // Called outside the try, so its IOException reaches the server unwrapped, while later
    // failures are wrapped in IllegalStateException.
    performLicenseCheck();
    try {
      long start = System.currentTimeMillis();   
      getSOEProcessContext().getLogger().info("construct soe {0}", this.getClass());
      // Null properties give an empty set. Missing values must come back as empty strings, since
      // the code below calls length() on each one without a null check.
      ConfigProperties props = properties == null ? 
                               new MapConfigProperties():
                               new IPropertySetConfigProperties(properties);
      // init the process context via the config properties                          
      initializeSOEContext(getSOEProcessContext(), props);
      getSOEProcessContext().getLogger().info("construct method (time:{0,number,#}msec)", (System.currentTimeMillis() - start));
    } catch (Exception e) {
      getSOEProcessContext().getLogger().error("failed to construct soe {0}", this.getClass(), e);
      throw new IllegalStateException("failed to construct soe <"+this.getClass()+"> Msg:"+e, e);
    }
  }
  
  @Override
  public void shutdown() throws IOException, AutomationException {
    try {
      // release internal service factory before the soe process context
      getSOEProcessContext().getLogger().trace("shutdown");
      m_executorService.shutdownNow();
      // The factory is released before the license is returned and before the process context is
      // released.
      if(m_internalSOEServiceFactory != null) {
        m_internalSOEServiceFactory.release();
      }
      // If returning the license throws, the process context release below is skipped and only the
      // error is logged.
      returnLicense();
      getSOEProcessContext().release();
    } catch (Exception e) {
      getSOEProcessContext().getLogger().error("failed to shutdown soe {0}", this.getClass(), e);
    }
  }

  /**
   * Creates a new log adapter that implements {@link Logger} interface. This implementation
   * returns a new instance of the {@link ILogWrapper} basing on the passed {@link ILog} instance
   * or if the server logger is not accessible a new instance of the {@link JavaUtilLogger} basing on
   * a java util logger. 
   * 
   * @param agsLogger the {@link ILog} instance to wrap, if <code>null</code> a java util logger is used - may be <code>null</code> 
   * @param logComponent the {@link LOG_COMPONENT log component} to use in the default pattern - not allowed to be <code>null</code>
   * @param loglevel the initial log level to write into - not allowed to be <code>null</code>
   * @return a new logger instance based on the passed parameters  
   */
  protected Logger createLogger(ILog agsLogger, LOG_COMPONENT logComponent, LOG_LEVEL loglevel) {
    if(agsLogger == null) {
      return new JavaUtilLogger(java.util.logging.Logger.getLogger(this.getClass().getName()), loglevel, logComponent);
    }
    return new ILogWrapper(agsLogger, loglevel, logComponent);
  }
  
  /**
   * Initializes the passed in context depending on the passed config properties and creates and inits the
   * {@link InternalSOEServiceFactory} to initialize the {@link NetworkService}.
   * 
   * @param soeProcessContext the service process context already containing the {@link Logger}
   *                                and {@link IServerObjectHelper} - not allowed to be <code>null</code>
   * @param properties the config properties for the current soe - not allowed to be <code>null</code> 
   * @throws AutomationException is thrown to signal automation errors
   * @throws IOException is thrown to signal I/O errors
   */
  protected void initializeSOEContext(SOEProcessContext soeProcessContext, ConfigProperties properties) throws AutomationException, IOException {
    // Logging 
    boolean usejavaUtil = "javautil".equalsIgnoreCase(properties.getConfigValue("LoggingMethod"));
    String logLevel = properties.getConfigValue("LoggingLevel");
    if(logLevel.length() == 0) {
      logLevel = "INFO";
    }
    // LOG_LEVEL.valueOf is case-sensitive, so a LoggingLevel of "debug" throws
    // IllegalArgumentException, which construct then rethrows wrapped.
    Logger logger = createLogger(usejavaUtil ? null : getServerLogger(), m_logComponent, LOG_LEVEL.valueOf(logLevel));
    Logger.Current.bind(logger);
    soeProcessContext.setLogger(logger);

    // get request chunk configuration
    String chunkQueueLength = properties.getConfigValue("ChunkQueueLength");
    // An empty value means an unbounded queue of Integer.MAX_VALUE, and a non-numeric value throws
    // NumberFormatException.
    m_chunkQueueLength = chunkQueueLength.length() > 0 ? Integer.parseInt(chunkQueueLength) : Integer.MAX_VALUE;
    String chunkBlockSize = properties.getConfigValue("ChunkBlockSize");
    m_chunkBlockSize = chunkBlockSize.length() > 0 ? Integer.parseInt(chunkBlockSize) : 1024;

    // for debugging purposes
    if (soeProcessContext.getLogger().isTraceEnabled()) {
      soeProcessContext.getLogger().trace("System.properties are: {0}", System.getProperties());
      soeProcessContext.getLogger().trace("System.env is: {0}", System.getenv());
    }    
    if(soeProcessContext.getLogger().isInfoEnabled()) {
      soeProcessContext.getLogger().info("Config.properties are: {0}", properties);
    }
    // The factory is created last, so it sees the final logger and chunk settings.
    m_internalSOEServiceFactory = findAndInitInternalSOEServiceFactory(soeProcessContext, properties);
  }
 
  /**
   * Tries to find the {@link InternalSOEServiceFactory} through the {@link #m_internalSOEServiceFactoryClassName}.
   * If it can be found the {@link InternalSOEServiceFactory} will be initialized.
   * 
   * @param ctx the {@link SOEProcessContext soe process context} - not allowed to be <code>null</code>
   * @param properties the config properties for the current soe - not allowed to be <code>null</code>
   * @return a found and initialized instance of the {@link InternalSOEServiceFactory}
   */
  protected InternalSOEServiceFactory findAndInitInternalSOEServiceFactory(SOEProcessContext ctx, ConfigProperties properties) {
    try {
      @SuppressWarnings("unchecked")
      Class<InternalSOEServiceFactory> factoryClass = 
          (Class<InternalSOEServiceFactory>)Class.forName(m_internalSOEServiceFactoryClassName);
      InternalSOEServiceFactory factory = factoryClass.newInstance();
      factory.init(ctx, properties);
      return factory;
    } catch (Exception e) {
      ctx.getLogger().error("can't initialize instance of class <{0}> : {1}", m_internalSOEServiceFactoryClassName, e);
      throw new IllegalStateException("can't initialize instance of class <"+m_internalSOEServiceFactoryClassName+"> : " + e, e);
    }
  }
  
  private void performLicenseCheck() throws IOException {
    try {
      EngineInitializer.initializeEngine();
      int status = 0;
      AoInitialize aoInit = new AoInitialize();
      // product code 30 (server), status 10 (available)
      if ((status = aoInit.isProductCodeAvailable(30)) != 10) {
        String msg = "An ArcGIS Server license is not available! Status: " + status;
        getSOEProcessContext().getLogger().error(msg);
        throw new SOEException("ArcGIS Server license not available", msg);
      } else {
        status = aoInit.initialize(30);
        getSOEProcessContext().getLogger().info("Server is available and Status is: " + status);
      }

      // check the availability of the extension!
      if ((status = aoInit.isExtensionCodeAvailable(30, ARCGIS_FOR_INSPIRE_CODE)) != 10) {
        String msg = "The ArcGIS for INSPIRE license is not available! Status: " + status;
        getSOEProcessContext().getLogger().error(msg);
        throw new SOEException("a4i license not available", msg);
      } else {
        getSOEProcessContext().getLogger().info("ArcGIS for INSPIRE extension is available and Status is: " + status);
      }

      // Lock the extension
      status = aoInit.checkOutExtension(ARCGIS_FOR_INSPIRE_CODE);
      getSOEProcessContext().getLogger().info("Checkout ArcGIS for INSPIRE status = " + status);
    } catch (Exception e) {
      String msg = "An error occured while obtaining licenses for server and extension usage: " + e.getMessage();
      getSOEProcessContext().getLogger().error(msg);
      // SOEExceptions thrown above are caught here too and rethrown wrapped in IOException.
      throw new IOException(e);
    }
  }
  
  private void returnLicense() throws SOEException {
    try {
      EngineInitializer.initializeEngine();
      int status = 0;
      AoInitialize aoInit = new AoInitialize();

      // Unlock the extension
      getSOEProcessContext().getLogger().info("Check in ArcGIS for INSPIRE extension.");
      status = aoInit.checkInExtension(ARCGIS_FOR_INSPIRE_CODE);
      getSOEProcessContext().getLogger().info("Suceeded. Status: " + status);
    } catch (Exception e) {
      String msg = "An error occured while returning licenses for server and extension usage: " + e.getMessage();
      getSOEProcessContext().getLogger().error(msg);
      throw new SOEException("unknown error", msg);
    }
  }
 
}
