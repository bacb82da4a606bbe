/*
 * Serves as the base for server object extensions that pass each REST or XML request to an
 * internal request service, which a factory creates anew for every request. init captures server
 * environment settings and a logger. construct expects init to have run: it checks out licenses,
 * resolves the extension URL and connection string, and initialises the factory. Around each
 * request, activate stores a fresh internal service in a per-request context, the handle methods
 * send the request to interrogate or process and return bytes, a string or a streamed reply, and
 * deactivate cancels pending work and releases that context. One SOEProcessContext holds the
 * logger, configuration and lookup results until shutdown releases it.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.Context;
import com.esri.a4i.soe.api.HttpMethod;
import com.esri.a4i.soe.api.ILogWrapper;
import com.esri.a4i.soe.api.IPropertySetConfigProperties;
import com.esri.a4i.soe.api.JavaUtilLogger;
import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MapConfigProperties;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.api.SimpleContext;
import com.esri.a4i.soe.common.domain.InspireRESTRequestContext;
import com.esri.a4i.soe.common.rest.client.IRESTClient;
import com.esri.a4i.soe.common.rest.client.RESTClientFactory;
import com.esri.a4i.soe.common.rest.params.RESTRequestParams;
import com.esri.a4i.soe.common.util.RequestUtil;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.arcgis.carto.ILayerDescriptions;
import com.esri.arcgis.carto.IMapDescription;
import com.esri.arcgis.carto.IMapLayerInfo;
import com.esri.arcgis.carto.IMapLayerInfos;
import com.esri.arcgis.carto.IMapServer;
import com.esri.arcgis.carto.IMapServerDataAccess;
import com.esri.arcgis.carto.IMapServerInfo;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.datasourcesraster.IRaster2;
import com.esri.arcgis.datasourcesraster.Raster;
import com.esri.arcgis.geodatabase.DEBrowseOptions;
import com.esri.arcgis.geodatabase.IDataElement;
import com.esri.arcgis.geodatabase.IDataElements;
import com.esri.arcgis.geodatabase.IDataset;
import com.esri.arcgis.geodatabase.IDatasetProxy;
import com.esri.arcgis.geodatabase.IFeatureClassProxy;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.esriWorkspaceType;
import com.esri.arcgis.geodatabasedistributed.GeoDataServer;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectHelper;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.AoInitialize;
import com.esri.arcgis.system.EngineInitializer;
import com.esri.arcgis.system.EnvironmentManager;
import com.esri.arcgis.system.ILog2;
import com.esri.arcgis.system.IObjectActivate;
import com.esri.arcgis.system.IObjectConstruct;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.IRESTRequestHandler;
import com.esri.arcgis.system.IRequestHandler;
import com.esri.arcgis.system.IServerEnvironment2;
import com.esri.arcgis.system.IServerEnvironment2Proxy;
import com.esri.arcgis.system.ServerUtilities;
import com.esri.arcgis.system.UID;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * this is the base class for all INSPIRE specific soe's. it contains some there spec specific parts and some general
 * soe implementation stuff.
 */
public abstract class AbstractInspireService implements IServerObjectExtension,
        IObjectActivate, IObjectConstruct, IRESTRequestHandler,
        IRequestHandler {

    // standard serialVersionUID for serializable objects
    private static final long serialVersionUID = 5966779600968725895L;

    /**
     * Component tag passed to every logger this class creates, both in init and again in
     * initializeSOEContext; the constructor rejects null.
     */
    private final Logger.LOG_COMPONENT m_logComponent;
    /**
     * Context shared by all requests for the life of the instance. It carries the logger, the
     * server object helper, attributes derived from configuration such as streamingEnabled, and
     * the connection lookup results. It is released only in shutdown.
     */
    private final SOEProcessContext m_soeProcessContext;
    /**
     * Per-request context, created in activate and set back to null in deactivate. processRequest
     * reads the internal service from it, so activate must run before each handle call. A non-null
     * value at the start of activate means the previous deactivate did not run.
     */
    private Context m_currentRequestInformation;
    /**
     * Creates the internal request service in activate; it is initialised during construct through
     * initInternalSOEServiceFactory and released in shutdown.
     */
    private InternalSOERequestFactory m_internalSOEServiceFactory;
    /**
     * Set at the start of activate; deactivate logs the total request time measured from this
     * value.
     */
    private long m_requestTimeStart;
    /**
     * Chunk queue length and block size, read from configuration in initializeSOEContext.
     */
    private int m_chunkQueueLength;
    private int m_chunkBlockSize;
    /**
     * Extension name derived in guessExtensionRESTUrl, from the schema name or else from the class
     * name; it decides whether the guessed URL gets a trailing /service segment.
     */
    private String m_soeName;
    /**
     * These four values come from the server environment during init (CfgType, CfgName, RestURL,
     * SoapURL). construct builds the fallback onlineResource URL from the type, name and REST URL,
     * and name and type are passed on to the factory context.
     */
    private String m_serverType;
    private String m_serviceRestURL;
    private String m_serviceName;
    private String m_serviceSoapURL;
    /**
     * Connection string as configured in the construct properties. lookUpConnectionStringFromDSID
     * compares the looked-up value against it, ignoring case, to decide how updateMapServiceJson
     * is set.
     */
    private String m_connectionString;
    private SecurityManager securityManager = null;
    /**
     * this is the name for the attribute in the context information the request processing implementation is stored to.
     */
    private static final String REQUEST_ATTR_INTERNAL_SERVICE = "request_processing_service";
    /**
     * this is the name for the attribute in the context information the request wrapper is stored to.
     */
    private static final String REQUEST_ATTR_CURR_REQUEST = "current_request_wrapper";
    /**
     * this is the name for the attribute in the context information the request future response is stored to.
     */
    private static final String REQUEST_ATTR_CURR_REQUEST_FUTURE = "current_request_future_response";

    /**
     * Extension code used for the availability check and the checkout in performLicenseCheck and
     * for the check-in in returnLicense, so all three act on the same extension license.
     */
    private static final int ARCGIS_FOR_INSPIRE_CODE = 63;

    /**
     * creates a new instance of this service.
     *
     * @param logComponent component to be used for the service instance, must not be <code>null</code>.
     * @param soeServiceFactory factory for the internal services, must not be <code>null</code>.
     * @param soeContext process context to use; a new one is created if <code>null</code>.
     */
    public AbstractInspireService(final Logger.LOG_COMPONENT logComponent,
            final AbstractInternalSOERequestFactory soeServiceFactory, final SOEProcessContext soeContext) {
        // Both arguments are checked before assignment, so a bad argument fails at once with an
        // IllegalArgumentException that names it, rather than later in activate or construct.
        nullCheck(logComponent, "logComponent");
        nullCheck(soeServiceFactory, "soeServiceFactory");
        m_logComponent = logComponent;
        m_internalSOEServiceFactory = soeServiceFactory;
        // Because the field is final, every later method, including init and construct, works on
        // this one context object.
        m_soeProcessContext = soeContext == null ? new SOEProcessContext() : soeContext;
    }

    /**
     * Throws IllegalArgumentException with a message such as 'logComponent must not be null'.
     */
    private void nullCheck(final Object argumentValue, final String argumentName) {
        if (argumentValue == null) {
            throw new IllegalArgumentException(argumentName + " must not be null");
        }
    }

    /**
     * {@inheritDoc}
     *
     * Handles a REST request. A request context is created from the operation input and the request is delegated to
     * the internal request processing service. Any failure is logged and leads to a <code>null</code> result.
     *
     * @see com.esri.arcgis.system.IRESTRequestHandler#handleRESTRequest(java.lang.String, java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
     */
    public byte[] handleRESTRequest(final String capabilities,
            final String resourceName, final String operationName,
            final String operationInput, final String outputFormat,
            final String requestProperties, final String[] responseProperties)
            throws IOException, AutomationException {
        // REST path: the operation input is parsed as a JSON object and treated as GET query
        // parameters, and the resource and operation names are copied onto the context. Processing
        // then runs unless the context already reports an error from its construction. Response
        // headers are copied into responseProperties in both cases.
        final SOEProcessContext soeCtx = getSOEProcessContext();
        Logger logger = soeCtx.getLogger();
        try {
            SOERequestContext requestContext = createRequestResponseWrapperForKVPInput(operationInput);
            requestContext.setResource(resourceName);
            requestContext.setRESTOperation(operationName);
            if (errorInWrapperConstructor(requestContext)) {
                logWrapperError(logger, requestContext);
            } else {
                processRequest(soeCtx, logger, requestContext);
            }
            fillResponseProperties(responseProperties, requestContext);
            byte[] response = null;
            // A streaming response is written by the context itself and the method returns null;
            // otherwise the buffered bytes are returned.
            if (requestContext.isStreamingResponse()) {
                requestContext.writeResponseOnError();
            } else {
                response = requestContext.getResponse();
            }

            return response;
        } catch (Throwable e) {
            logFail(logger, e);
            return null;
        } finally {
            // Unbinds the logger bound in activate, so the request ends with no bound logger even
            // on failure.
            unbindLogger();
        }
    }

    /**
     * Builds the request context as a GET with the JSON operation input as its query parameters; a
     * parse failure raised here is caught by handleRESTRequest.
     */
    private SOERequestContext createRequestResponseWrapperForKVPInput(String operationInput) {
        String httpMethodString = HttpMethod.GET.name();
        final JSONObject queryParams = new JSONObject(operationInput);
        return new SOERequestContext(httpMethodString, queryParams);
    }

    /**
     * Returns the start timestamp so processRequest can pass it to logRequestProcessingEnd; the
     * timestamp is taken whether or not info logging is on.
     */
    private long logRequestProcessingStart(Logger logger) {
        final long start = System.currentTimeMillis();
        if (logger.isInfoEnabled()) {
            logger.info("start processing request");
        }
        return start;
    }

    /**
     * The context records an error when it could not be built from the input; in that case
     * processing is skipped and only the error is logged.
     */
    private boolean errorInWrapperConstructor(SOERequestContext requestContext) {
        return requestContext.isResponseError();
    }

    private void logWrapperError(Logger logger, SOERequestContext requestContext) {
        logger.error("unexpected exception during request processing '{0}'",
                requestContext);
    }

    private void processRequest(final SOEProcessContext soeCtx,
            Logger logger, SOERequestContext requestContext) {
        // Sends the request to interrogate or process on the internal service stored by activate.
        // The choice depends on the resource name, the query string, the REST operation and the
        // kind of internal service.
        final long startTime = logRequestProcessingStart(logger);
        try {
            InternalSOERequest requestProcessingService = (InternalSOERequest) this.m_currentRequestInformation.getAttribute(REQUEST_ATTR_INTERNAL_SERVICE);
            // Classifies the internal service by its simple class name. A name containing
            // InternalPredefinedDatasetDownload maps to InspirePredefinedDatasetDownload, and one
            // containing InternalDownload or InternalDirectAccess maps to InspireFeatureDownload.
            // Any other name leaves soeName empty. Only these two labels affect the routing below.
            String soeName = "";
            String qualifiedName = "";
            if (requestProcessingService != null) {
                qualifiedName = requestProcessingService.getClass().getSimpleName();
                if (qualifiedName != null && qualifiedName.length() > 0) {
                    if (qualifiedName.contains("InternalPredefinedDatasetDownload")) {
                        soeName = "InspirePredefinedDatasetDownload";
                    } else if (qualifiedName.contains("InternalDownload") || qualifiedName.contains("InternalDirectAccess")) {
                        soeName = "InspireFeatureDownload";
                    }
                }
            }
            String resource = requestContext.getResource();
            String query = ValueUtil.chkStr(RequestUtil.toRequestQueryString(requestContext.getRequestQueryParams(), false));
            // WMTS traffic always goes to process: resource 'wmts' with a non-empty query, or any
            // query that names service=wmts or request=getlegendgraphic in any letter case, e.g.
            // 'SERVICE=WMTS&REQUEST=GetTile'.
            if (resource.equalsIgnoreCase("wmts") && !query.isEmpty()) {
                requestProcessingService.process(requestContext, soeCtx);
            } else if (query.toLowerCase().contains("service=wmts") || query.toLowerCase().contains("request=getlegendgraphic")) {
                requestProcessingService.process(requestContext, soeCtx);
            } else if ((LocaleUtil.isISOCode(resource) && query.length() == 0)
                    || requestContext.isDomainInfoRequestResponseWrapper()
                    || (requestContext.getRestOperation() != null
                    && requestContext.getRestOperation().isEmpty() && !soeName.equalsIgnoreCase("InspirePredefinedDatasetDownload") && !soeName.equalsIgnoreCase("InspireFeatureDownload")
                    && !resource.equalsIgnoreCase("WMTSCapabilities.xml"))) {
                requestProcessingService.interrogate(requestContext, soeCtx);
            } else {
                requestProcessingService.process(requestContext, soeCtx);
            }
        } catch (final SOEException e) {
            logAndInformWrapper(logger, requestContext, e,
                    "SOE exception during request processing '{0}'");
        } catch (final Throwable e) {
            logAndInformWrapper(logger, requestContext, e,
                    "unexpected exception during request processing '{0}'");
        } finally {
            // Elapsed time is logged after both success and failure.
            logRequestProcessingEnd(logger, startTime);
        }
    }

    private void logAndInformWrapper(Logger logger, SOERequestContext requestContext, Throwable e, String message) {
        logger.error(message, new Object[]{e});
        requestContext.setResponseError(e);
    }

    private void logRequestProcessingEnd(Logger logger, final long startTime) {
        if (logger.isInfoEnabled()) {
            logger.info("stop internal request processing (time:{0,number,#}msec)",
                    System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Header entries are read as name/value pairs, with names at even indexes and values at odd
     * ones. For example {'Content-Type','text/xml'} becomes {"Content-Type":"text/xml"}, written
     * into the first slot of responseProperties. A repeated name keeps its last value.
     */
    private void fillResponseProperties(String[] responseProperties,
            SOERequestContext requestContext) {
        String[] responseHeaders = requestContext.getResponseHeaders();
        Map<String, String> responsePropertiesMap = new HashMap<String, String>();
        for (int i = 0; i < responseHeaders.length; i++, i++) {
            responsePropertiesMap.put(responseHeaders[i], responseHeaders[i + 1]);
        }
        responseProperties[0] = new JSONObject(responsePropertiesMap).toString();
    }

    private void unbindLogger() {
        Logger.Current.unbind();
    }

    /**
     * Logs the concrete subclass, so the message identifies which extension failed.
     */
    private void logFail(Logger logger, final Throwable e) {
        logger.error("failed to handleRESTRequest for soe {0}",
                getClass(), e);
    }

    /**
     * {@inheritDoc}
     *
     * This methods does nothing at the moment! sub classes can override it if they know what there are doing.
     *
     * @see com.esri.arcgis.system.IRESTRequestHandler#handleBinaryRequest(byte[])
     */
    public byte[] handleBinaryRequest(byte[] bytes) throws IOException,
            AutomationException {
        // nothing to do yet
        return new byte[0];
    }

    /**
     * {@inheritDoc}
     *
     * Handles a string (XML) request. A request context is created from the request and the request is delegated to
     * the internal request processing service. Any failure is logged and leads to a <code>null</code> result.
     *
     * @see com.esri.arcgis.system.IRequestHandler#handleStringRequest(java.lang.String , java.lang.String)
     */
    public String handleStringRequest(final String capabilities,
            final String request) throws IOException, AutomationException {
        // XML path: unlike the REST path, the context is built outside the try, so a failure while
        // building it propagates to the server instead of producing null.
        final SOEProcessContext soeCtx = getSOEProcessContext();
        Logger logger = soeCtx.getLogger();
        SOERequestContext requestContext = createRequestResponseWrapperForXMLInput(request);
        try {
            if (errorInWrapperConstructor(requestContext)) {
                logWrapperError(logger, requestContext);
            } else {
                processRequest(soeCtx, logger, requestContext);
            }
        } catch (Throwable e) {
            logFail(logger, e);
            return null;
        } finally {
            unbindLogger();
        }
        // Runs after the logger has been unbound. A streamed reply is written only when streaming
        // is enabled on the process context and the request context asks for it; the method then
        // returns null, otherwise the response string.
        if (soeCtx.isStreamingEnabled() && requestContext.isStreamingResponse()) {
            requestContext.writeResponseOnError();
            return null;
        }
        return requestContext.getResponseString();
    }

    /**
     * Builds a POST context with no query parameters and the raw XML text as the request body.
     */
    private SOERequestContext createRequestResponseWrapperForXMLInput(String xmlInput) {
        String httpMethodString = HttpMethod.POST.name();
        SOERequestContext requestResponseWrapper = new SOERequestContext(httpMethodString, new String[0]);
        requestResponseWrapper.setRequest(xmlInput);
        return requestResponseWrapper;
    }

    /**
     * {@inheritDoc}
     *
     * This makes sure, that nothing is hanging around from the last time, so the soe can holds it's current context
     * information safely during it's work on a request.
     * <p>
     * Activates the service for an individual request.
     */
    public void activate() throws IOException, AutomationException {
        // Recorded first, so the total time that deactivate reports covers the whole activation,
        // including any cleanup below.
        this.m_requestTimeStart = System.currentTimeMillis();
        Logger logger = getSOEProcessContext().getLogger();
        // A logger that wraps the server log is pointed at the server logger obtained now, which
        // may be null, before it is bound for this request.
        if (logger instanceof ILogWrapper) {
            ((ILogWrapper) logger).setLogger(getServerLogger());
        }
        Logger.Current.bind(logger);
        logCurrentJVMMemoryUsage(logger);
        try {
            getSOEProcessContext().getLogger().trace("activate soe {0}",
                    getClass());

            // A leftover context means the previous request's deactivate did not run. It is
            // released here, so its pending future is cancelled and its resources freed before the
            // new context replaces it.
            if (this.m_currentRequestInformation != null) {
                // just throw a warning, might break the run anyway!
                getSOEProcessContext().getLogger().warn(
                        "the last request context wasn't released! This means '"
                        + "deactivate" + "' wasn't called!");
                deactivate();
            }

            // Each activation gets a new context and a new internal service from the factory;
            // processRequest later reads the service from it under REQUEST_ATTR_INTERNAL_SERVICE.
            this.m_currentRequestInformation = new SimpleContext();
            // get the current service and put this into the new request context
            // information for later use
            final InternalSOERequest requestProcessingService = getInternalSOEServiceFactory().createInternalSOEService(getSOEProcessContext());
            this.m_currentRequestInformation.setAttribute(
                    REQUEST_ATTR_INTERNAL_SERVICE, requestProcessingService);
        } catch (final Throwable e) {
            getSOEProcessContext().getLogger().error("failed to activate soe {0}",
                    getClass(), e);
        }
    }

    /**
     * Memory figures come from Runtime and are logged only at info level. activate and deactivate
     * both call this, so usage before and after a request can be compared.
     */
    private void logCurrentJVMMemoryUsage(Logger logger) {
        if (logger.isInfoEnabled()) {
            final Runtime runtime = Runtime.getRuntime();
            final long maxMem = runtime.maxMemory();
            final long freeMem = runtime.freeMemory();
            final long totalMem = runtime.totalMemory();

            logger.info("Memory Info: free={0} bytes, total={1} bytes, max={2} bytes", freeMem, totalMem, maxMem);
        }
    }

    /**
     * {@inheritDoc}
     *
     * the deactivate is called after a request. So from the servers point of view, the soe doesn't keep it's state
     * between two requests, except from the configuration! So deactivate has to throw away all current information,
     * that is stored for the current request!
     * <p>
     * This makes sure, that things can shutdown, if some blocking threads stay alive. In this case the threads are
     * canceled and hope they will be stopped!
     * <p>
     * the request context object is need to be released, to guarantee that all resources are cleaned.
     * <p>
     * Deactivate the service. This releases everything, that shouldn't be in service memory between two requests!
     */
    public void deactivate() throws IOException, AutomationException {
        try {
            getSOEProcessContext().getLogger().trace("deactivate soe {0}",
                    getClass());

            // Only a context left by activate needs cleanup; when none exists, only the memory log
            // and the timing in finally run.
            if (this.m_currentRequestInformation != null) {
                @SuppressWarnings("unchecked")
                final Future<Throwable> result = (Future<Throwable>) this.m_currentRequestInformation.getAttribute(REQUEST_ATTR_CURR_REQUEST_FUTURE);
                // A processing future that is still running is cancelled with interruption. The
                // returned flag is false when the task finished or was cancelled in the meantime.
                if (result != null && !(result.isDone())) {
                    final boolean canceled = result.cancel(true);
                    getSOEProcessContext().getLogger().trace(
                            "processing thread of soe {0} canceled: {1}",
                            getClass(), canceled);
                }
                // A failing release is logged as a warning and does not stop the field from being
                // cleared below.
                try {
                    this.m_currentRequestInformation.release();
                } catch (final Exception e) {
                    // log it rather than silently ignore it
                    getSOEProcessContext().getLogger().warn(
                            "request context 'release' throwed unexpected exception <{0}>.",
                            new Object[]{e});
                }
                // Cleared so that the next activate does not find a stale context and warn.
                this.m_currentRequestInformation = null;
            }
            // log same information about current JVM memory
            logCurrentJVMMemoryUsage(getSOEProcessContext().getLogger());
        } catch (final Throwable e) {
            // catch and log Exception and Error
            getSOEProcessContext().getLogger().error(
                    "failed to deactivate soe {0}", getClass(), e);
        } finally {
            // Runs even after an error: it logs the time since activate began and unbinds the
            // logger.
            getSOEProcessContext().getLogger().info("stop full request processing (time:{0,number,#}msec)",
                    System.currentTimeMillis() - this.m_requestTimeStart);
            unbindLogger();
        }
    }

    /**
     * {@inheritDoc}
     *
     * Initializes the soe.
     *
     * @see com.esri.arcgis.server.IServerObjectExtension#init(com.esri.arcgis.server.IServerObjectHelper)
     */
    public void init(final IServerObjectHelper serverObjectHelper)
            throws IOException, AutomationException {
        // remember the current security manager, it is restored on shutdown
        this.securityManager = System.getSecurityManager();
        // Runs before the logger is created and before construct, because the URL guess in
        // construct uses the service name, type and REST URL read here; a failure aborts init with
        // a RuntimeException.
        setServerEnvironmentProperties();
        final long start = System.currentTimeMillis();
        // The logger is created at TRACE level. The server logger is used when available,
        // otherwise a java.util.logging logger.
        Logger logger = createDefaultLoggingInstance(getServerLogger(),
                this.m_logComponent, Logger.LOG_LEVEL.TRACE);
        getSOEProcessContext().setLogger(logger);
        // Stored so that construct can reach the server object during the connection lookup.
        getSOEProcessContext().setServerObjectHelper(serverObjectHelper);
        // as soon as the logging is there, the logging can start
        getSOEProcessContext().getLogger().info("init method (time:{0,number,#}msec)",
                System.currentTimeMillis() - start);
    }

    /**
     * Resolves a layer's data source as a dataset. Composite layers give null so the caller moves
     * on, feature layers go through a feature class proxy, and every other layer type is treated
     * as raster and its raster dataset returned. Any failure becomes an IllegalStateException
     * naming the layer type and id.
     */
    private IDataset getDataset(IMapServer mapServer, String mapName,
            IMapLayerInfo layer) throws IOException {
        try {
            if (layer.isComposite()) {
                return null;
            } else {
                IMapServerDataAccess dataAccess = (IMapServerDataAccess) (mapServer);
                Object dataSource = dataAccess.getDataSource(mapName,
                        layer.getID());
                IDataset dataset = null;
                if (layer.isFeatureLayer()) {
                    IFeatureClassProxy proxy = new IFeatureClassProxy(dataSource);
                    dataset = new IDatasetProxy(proxy);
                    if (null != dataset) {
                        dataset.getBrowseName();
                    }
                } else {
                    IRaster2 raster = new Raster(
                            dataSource);
                    return new IDatasetProxy(raster.getRasterDataset());
                }

                return dataset;
            }
        } catch (Exception e) {
            throw new IllegalStateException("can't create dataset for layer of type '" + layer.getType()
                    + "'with layerid '" + layer.getID() + "'! Msg:" + e, e);
        }
    }

    /**
     * Scans the default map's layers in order and returns the first dataset that getDataset
     * yields, that is, the first non-composite layer. A map with no layers, or only composite
     * ones, gives null. An exception from one layer ends the scan rather than skipping that layer.
     */
    private IDataset getDatasetFromFeatureLayer(IMapServer mapServer)
            throws IOException {
        String defaultMapName = mapServer.getDefaultMapName();
        IMapServerInfo serverInfo = mapServer.getServerInfo(defaultMapName);
        IMapLayerInfos mapLayerInfos = serverInfo.getMapLayerInfos();
        IMapDescription defaultMapDescription = serverInfo.getDefaultMapDescription();
        ILayerDescriptions layerDescriptions = defaultMapDescription.getLayerDescriptions();
        int layerCount = mapLayerInfos.getCount();
        for (int i = 0; i < layerCount; i++) {
            IMapLayerInfo layerInfo = mapLayerInfos.getElement(i);
            layerDescriptions.getElement(i);
            Logger.Current.get().debug("check layer {0}", layerInfo.getName());
            IDataset dataset = getDataset(mapServer, defaultMapName, layerInfo);
            if (dataset != null) {
                return dataset;
            }
        }

        return null;
    }

    /**
     * Finds the workspace behind the service, records its type and schema name, and obtains an
     * admin token. For a remote database it resolves the connection string through the admin
     * findItems lookup by DSID; a local database uses its DATABASE property. The result is
     * compared with the configured connection string to set updateMapServiceJson. When they
     * differ, the token, admin URL and new string are also stored for later use.
     */
    private void lookUpConnectionStringFromDSID() throws IOException,
            AutomationException {

        IServerObjectHelper soh = getSOEProcessContext().getServerObjectHelper();
        Logger logger = getSOEProcessContext().getLogger();

        IServerObject serverObject = soh.getServerObject();

        IWorkspace workspace = null;
        String schemaName = "";
        // For a map service, the workspace and schema come from the dataset of the first
        // non-composite layer.
        if (serverObject instanceof MapServer) {
            IMapServer mapServer = (IMapServer) serverObject;
            IDataset dataset = getDatasetFromFeatureLayer(mapServer);
            workspace = dataset.getWorkspace();
            String datasetName = dataset.getName();
            WorkspaceName wsName = new WorkspaceName(datasetName);
            schemaName = wsName.getSchema();
        } else if (serverObject instanceof GeoDataServer) {
            GeoDataServer geodataServer = (GeoDataServer) (soh.getServerObject());
            workspace = geodataServer.getDefaultWorkingWorkspace();
            DEBrowseOptions deb = new DEBrowseOptions();
            deb.setExpandType(1);
            deb.setRetrieveFullProperties(true);
            deb.setRetrieveMetadata(false);
            IDataElements des = geodataServer.getDataElements(deb);

            IDataElement de = null;
            for (int i = 0; i < des.getCount(); i++) {

                de = des.getElement(i);
                String type = de.IDataElement_getType();
                logger.info(" DataElement type ===== " + type);
                if (type.toLowerCase().contains("featureclass")) {
                    String datasetName = de.IDataElement_getName();
                    WorkspaceName wsName = new WorkspaceName(datasetName);
                    schemaName = wsName.getSchema();
                    logger.info(" DataElement schema name ===== " + schemaName);
                    break;
                }
            }
        }

        // Any other server object type, or a geodata service without a default workspace, ends the
        // lookup here, and none of the attributes below are written.
        if (workspace == null) {
            logger.error("inspire workspace is null ==== ");
            return;
        }

        IPropertySet props = workspace.getConnectionProperties();

        int pcnt = props.getCount();
        Object[] names = new Object[pcnt];
        Object[] vals = new Object[pcnt];
        props.getAllProperties(names, vals);
        // Masking matches the property name in any case, so names such as 'Password' or
        // 'ENCRYPTED_PASSWORD' are both hidden.
        for (int i = 0; i < pcnt; i++) {
            String propertyName = String.valueOf(names[i]);
            // never write password values to the log
            Object propertyValue = propertyName.toUpperCase().contains("PASSWORD") ? "****" : vals[i];
            logger.debug("PName : " + propertyName + " PVal : " + propertyValue);
        }

        // workspace types: 0 = file system, 1 = local database, 2 = remote database
        int type = workspace.getType();
        // Maps the workspace type to a label: a local database gives FGDB, a remote database SDE,
        // and any other type an empty string.
        String workspaceType = "";
        if (type == 0) {
            workspaceType = "File system";
        } else if (type == esriWorkspaceType.esriLocalDatabaseWorkspace) {
            workspaceType = "FGDB";
        } else if (type == esriWorkspaceType.esriRemoteDatabaseWorkspace) {
            workspaceType = "SDE";
        }

        // Both attributes are written before any network call, so they are set even if the token
        // request or the lookup below fails.
        m_soeProcessContext.setAttribute("workspaceType", workspaceType);
        m_soeProcessContext.setAttribute("schemaName", schemaName);

        // Uses the same server environment lookup as setServerEnvironmentProperties, here to read
        // the admin credentials and admin URLs.
        EnvironmentManager envMgr = new EnvironmentManager();
        UID envUID = new UID();
        envUID.setValue("{32d4c328-e473-4615-922c-63c108f55e60}");
        Object envObj = envMgr.getEnvironment(envUID);
        IServerEnvironment2 serverEnvironment = new IServerEnvironment2Proxy(
                envObj);

        IPropertySet serverEnvProps = serverEnvironment.getProperties();
        String psa = (String) (serverEnvProps.getProperty("AdminUser"));
        String psaPwd = (String) (serverEnvProps.getProperty("AdminUserPassword"));
        String adminTokenUrl = (String) serverEnvProps.getProperty("AdminTokenURL");
        String adminUrl = (String) serverEnvProps.getProperty("AdminURL");
        String serverType = (String) serverEnvProps.getProperty("CfgType");
        String serviceName = (String) serverEnvProps.getProperty("CfgName");

        StringBuilder query = new StringBuilder();
        // Builds the form body for the admin token request; each credential is URL-encoded as
        // UTF-8.
        query.append("username=").append(URLEncoder.encode(String.valueOf(psa), "UTF-8"));
        query.append("&password=").append(URLEncoder.encode(String.valueOf(psaPwd), "UTF-8"));
        query.append("&expiration=").append(60);
        query.append("&client=").append("referer");
        query.append("&referer=").append("SOE");
        query.append("&f=").append("json");

        // Sent as a POST form to the AdminTokenURL, with certificate errors not accepted.
        RESTRequestParams parameters = new RESTRequestParams(query.toString(), true);

        logger.info(adminTokenUrl);
        InspireRESTRequestContext restContext = new InspireRESTRequestContext(adminTokenUrl);
        restContext.setSoeCtx(getSOEProcessContext());
        restContext.setRestRequestParams(parameters);
        restContext.setAcceptCertificateErrors(false);
        restContext.setRequestMethod("post");
        restContext.setContentType("application/x-www-form-urlencoded");
        IRESTClient restClient = new RESTClientFactory().getRESTClient(restContext);
        String resp = restClient.processRequest(restContext);
        // A response without a token field leaves the token empty; the lookup that follows then
        // sends an empty token.
        JSONObject tokenResponse = new JSONObject(resp);
        String token = "";
        if (tokenResponse.has("token")) {
            token = tokenResponse.getString("token");
        }
        logger.info("token inspire ==== " + (token.isEmpty() ? "<none>" : "<received>"));

        String connectionString = "";
        // Only a remote database workspace asks the admin service for the connection string. A local
        // one reads the DATABASE property, and any other type leaves the string empty.
        if (type == esriWorkspaceType.esriRemoteDatabaseWorkspace) {
            String instance = (String) (props.getProperty("INSTANCE"));

            // The DSID is everything after the first 'DSID=' in the INSTANCE property, e.g.
            // 'x;DSID=abc' gives 'abc'. An INSTANCE without it sets updateMapServiceJson to false
            // and returns, leaving the connection string attributes unchanged.
            int dsidIdx = instance.indexOf("DSID=");
            if (dsidIdx == -1) {
                m_soeProcessContext.setAttribute("updateMapServiceJson", false);
                return;
            }

            String dsidValue = instance.substring(dsidIdx + 5);

            // Sends a GET to adminUrl plus /data/findItems, with the DSID as id, the token and
            // f=json, and with referer SOE.
            String adminLookUpUrl = adminUrl + "/data/findItems";
            logger.info(adminLookUpUrl);

            StringBuilder params = new StringBuilder();
            params.append("id=").append(dsidValue).append("&token=").append(token).append("&f=json");

            restContext = new InspireRESTRequestContext(adminLookUpUrl);
            parameters = new RESTRequestParams(params.toString());
            restContext.setSoeCtx(getSOEProcessContext());
            restContext.setRestRequestParams(parameters);
            restContext.setRequestMethod("get");
            restContext.setAcceptCertificateErrors(false);
            restContext.setReferer("SOE");
            restClient = new RESTClientFactory().getRESTClient(restContext);
            String values = restClient.processRequest(restContext);
            JSONObject jsonResponse = new JSONObject(values);
            // A response without an items field leaves the connection string empty, and that empty
            // value is then compared with the configured one below.
            if (jsonResponse.has("items")) {
                JSONArray items = jsonResponse.getJSONArray("items");
                // Only the first returned item is used. An unknown DSID leaves the stored
                // connection string as it is.
                if (items.length() == 0) {
                    m_soeProcessContext.setAttribute("updateMapServiceJson", false);
                    return;
                }
                // Reads items[0].info.connectionString.
                JSONObject item = items.getJSONObject(0);
                JSONObject info = item.getJSONObject("info");
                connectionString = info.getString("connectionString");
                logger.info("inspire conn str ==== " + connectionString);
            }
        } else if (type == esriWorkspaceType.esriLocalDatabaseWorkspace) {
            connectionString = (String) props.getProperty("DATABASE");
            logger.info("inspire conn str ==== " + connectionString);
        }

        // A configured string equal to the resolved one, ignoring case, means there is nothing to
        // update. A null configured string, or any difference, sets updateMapServiceJson to true
        // and stores the token, admin URL and resolved string. Example: configured 'DB=a' and
        // resolved 'db=A' count as equal.
        if (m_connectionString != null && (m_connectionString.toLowerCase().equalsIgnoreCase(connectionString.toLowerCase()))) {
            m_soeProcessContext.setAttribute("updateMapServiceJson", false);
        } else {
            m_soeProcessContext.setAttribute("updateMapServiceJson", true);
            m_soeProcessContext.setAttribute("adminToken", token);
            m_soeProcessContext.setAttribute("adminUrl", adminUrl);
            m_soeProcessContext.setAttribute("connectionString", connectionString);
        }

    }

    /**
     * Returns null instead of throwing when the server logger is unavailable;
     * createDefaultLoggingInstance then falls back to java.util.logging.
     */
    private ILog2 getServerLogger() {
        try {
            return ServerUtilities.getServerLogger();
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     *
     * Constructs the service. After it has been created, this reads all necessary configuration parameters.
     *
     * @see com.esri.arcgis.system.IObjectConstruct#construct(com.esri.arcgis.system.IPropertySet)
     */
    public void construct(final IPropertySet properties) throws IOException,
            AutomationException {
        // Runs outside the try below, so a missing license surfaces from construct as the
        // IOException thrown by performLicenseCheck, before any configuration is read.
        performLicenseCheck();

        try {
            final long start = System.currentTimeMillis();
            final SOEProcessContext soeProcessCtx = getSOEProcessContext();
            soeProcessCtx.getLogger().info("construct soe {0}", getClass());

            // create extended properties
            final MapConfigProperties configProperties = properties == null ? new MapConfigProperties()
                    : new IPropertySetConfigProperties(properties);

            // Without a configured onlineResource, the extension URL is guessed from server
            // settings. Either way, the resolved value is stored back as the onlineResource
            // property. A null property set yields an empty MapConfigProperties, so every value
            // falls back to its default.
            String configuredOnlineResource = configProperties.getConfigValue("onlineResource");
            if (configuredOnlineResource == null || configuredOnlineResource.isEmpty()) {
                configuredOnlineResource = guessExtensionRESTUrl();
            }
            configProperties.addProperty("onlineResource", new String[]{configuredOnlineResource});

            // The configured connection string must be captured before the lookup, which compares
            // against it. The property is then written back with this configured value, while any
            // resolved value lives only in the process context attributes.
            m_connectionString = configProperties.getConfigValue("connectionString");

            lookUpConnectionStringFromDSID();

            configProperties.addProperty("connectionString", new String[]{m_connectionString});

            // Streaming defaults to true and wmsUsesLayernames to false when the value is absent
            // or empty; both are stored as strings, not booleans.
            String streamingEnabled = configProperties.getConfigValue("streamingEnabled");
            if (streamingEnabled == null || streamingEnabled.length() == 0) {
                streamingEnabled = "true";
            }
            soeProcessCtx.setAttribute("streamingEnabled", streamingEnabled);
            String wmsUsesLayernames = configProperties.getConfigValue("wmsUsesLayernames");
            if (wmsUsesLayernames == null || wmsUsesLayernames.length() == 0) {
                wmsUsesLayernames = "false";
            }
            soeProcessCtx.setAttribute("wmsUsesLayernames", wmsUsesLayernames);

            // Runs last, after every attribute above is in the process context, and initialises
            // the factory.
            initializeSOEContext(soeProcessCtx, configProperties);
            getSOEProcessContext().getLogger().info("construct method (time:{0,number,#}msec)",
                    System.currentTimeMillis() - start);
        } catch (final Exception e) {
            getSOEProcessContext().getLogger().error("failed to construct soe {0}",
                    getClass(), e);
            throw new IllegalStateException("failed to construct soe <"
                    + getClass() + "> Msg:" + e, e);
        }
    }

    /**
     * Reads the service type, name, REST URL and SOAP URL from the server environment properties
     * into fields used later by construct.
     */
    private void setServerEnvironmentProperties() {

        try {
            EnvironmentManager envMgr = new EnvironmentManager();
            UID envUID = new UID();
            envUID.setValue("{32d4c328-e473-4615-922c-63c108f55e60}");
            Object envObj = envMgr.getEnvironment(envUID);
            IServerEnvironment2 env2 = new IServerEnvironment2Proxy(envObj);
            IPropertySet propertySet = env2.getProperties();

            this.m_serverType = (String) propertySet.getProperty("CfgType");
            this.m_serviceName = (String) propertySet.getProperty("CfgName");
            this.m_serviceRestURL = (String) propertySet.getProperty("RestURL");
            this.m_serviceSoapURL = (String) propertySet.getProperty("SoapURL");

        } catch (UnknownHostException e) {
            throw new RuntimeException(e.getMessage());
        } catch (AutomationException e) {
            throw new RuntimeException(e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * Builds the REST URL as RestURL + '/services/' + name + '/' + type and rewrites it so it
     * contains '/rest/services/'. When the URL already contains '/name/type/extension', '/exts' is
     * inserted before the extension name. '/service' is appended for any extension other than
     * InspirePredefinedDatasetDownload.
     */
    private String guessExtensionRESTUrl() throws AutomationException,
            IOException {
        String serviceUrl = this.m_serviceRestURL + "/services/" + this.m_serviceName + "/" + this.m_serverType;

        String qualifiedName = "";
        // The extension name comes from the name field of the schema JSON. If that is absent or
        // blank, it is the class's simple name with 'Service' removed, e.g. InspireViewService
        // gives InspireView.
        String soeSchema = getSchema();
        if (soeSchema != null && soeSchema.trim().length() > 0) {
            JSONObject soeSchemaJson = new JSONObject(soeSchema);
            this.m_soeName = soeSchemaJson.getString("name");
        }
        if (this.m_soeName == null || this.m_soeName.trim().length() == 0) {
            qualifiedName = this.getClass().getSimpleName();
            if (qualifiedName != null && qualifiedName.length() > 0) {
                this.m_soeName = qualifiedName.replace("Service", "");
            }
        }

        StringBuffer serviceSubStr = new StringBuffer();
        serviceSubStr.append("/").append(this.m_serviceName).append("/").append(this.m_serverType).append("/").append(this.m_soeName);

        StringBuffer serviceExtSubStr = new StringBuffer();
        serviceExtSubStr.append("/").append(this.m_serviceName).append("/").append(this.m_serverType).append("/").append("exts").append("/").append(this.m_soeName);

        if (serviceUrl != null) {
            // The three rewrites are tried in order and at most one applies. '/arcgis/services/'
            // becomes '/arcgis/rest/services/'; otherwise a bare '/services/' becomes
            // '/rest/services/'; otherwise '/rest/' without services becomes '/rest/services/'.
            // Example: a RestURL ending '/arcgis/rest' with service 'Dl' and type 'MapServer'
            // gives '.../arcgis/rest/services/Dl/MapServer'. That already contains
            // '/rest/services/', so no rewrite applies and nothing is expanded. For a feature
            // download extension the result ends '/Dl/MapServer/service'.
            if (serviceUrl.contains("/arcgis/services/") && !serviceUrl.contains("/arcgis/rest/services/")) {
                serviceUrl = serviceUrl.replace("/arcgis/services/", "/arcgis/rest/services/");
            } else if (serviceUrl.contains("/services/") && !serviceUrl.contains("/rest/services/") && !serviceUrl.contains("/arcgis/rest/services/")) {
                serviceUrl = serviceUrl.replace("/services/", "/rest/services/");
            } else if (serviceUrl.contains("/rest/") && !serviceUrl.contains("/rest/services/")) {
                serviceUrl = serviceUrl.replace("/rest/", "/rest/services/");
            }

            if (serviceUrl.contains(serviceSubStr.toString())) {
                serviceUrl = serviceUrl.replace(serviceSubStr.toString(), serviceExtSubStr.toString());
            }
        }

        if (this.m_soeName != null && this.m_soeName.trim().length() > 0) {
            if (!this.m_soeName.equalsIgnoreCase("InspirePredefinedDatasetDownload")) {
                serviceUrl = serviceUrl + "/service";
            }
        }

        return serviceUrl;
    }

    /**
     * Normalises every property value to a String[]. null gives an empty array, a String a
     * one-element array, and a String[] is kept as it is; anything else becomes its String.valueOf
     * text, e.g. Integer 5 gives {'5'}. getAllProperties fills the one-slot holder arrays with
     * keys and values, and any read failure becomes an IllegalStateException.
     */
    private Map<String, String[]> extractProperties(final IPropertySet properties) {
        try {
            final Object[][] keysRef = new Object[1][];
            final Object[][] valuesRef = new Object[1][];
            properties.getAllProperties(keysRef, valuesRef);
            final Map<String, String[]> extractedProperties = new HashMap<String, String[]>();
            for (int i = 0; i < keysRef[0].length; i++) {
                final String key = String.valueOf(keysRef[0][i]);
                final Object val = valuesRef[0][i];
                String[] value = new String[]{};
                if (val != null) {
                    if (val instanceof String) {
                        value = new String[]{(String) val};
                    } else if (val instanceof String[]) {
                        value = (String[]) val;
                    } else {
                        // unexpected value type, use its string representation
                        value = new String[]{String.valueOf(val)};
                    }
                }
                extractedProperties.put(key, value);
            }
            return extractedProperties;
        } catch (final Exception e) {
            throw new IllegalStateException("can't read properties from the properties set '"
                    + properties + "'", e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Shutdown the server. Releases the service factory, the license and the process context.
     *
     * @see com.esri.arcgis.server.IServerObjectExtension#shutdown()
     */
    public void shutdown() throws IOException, AutomationException {
        // Releases the factory, then the license, then the process context, and finally restores
        // the security manager. An exception in one step skips the remaining steps and is only
        // logged.
        SOEProcessContext soeProcessContext = getSOEProcessContext();
        Logger logger = soeProcessContext.getLogger();
        try {
            logger.trace("shutdown");
            if (m_internalSOEServiceFactory != null) {
                m_internalSOEServiceFactory.release();
            }
            returnLicense();
            soeProcessContext.release();

            // restore the original security manager, if there is one
            if (securityManager != null) {
                System.setSecurityManager(securityManager);
            }
        } catch (Exception e) {
            logger.error("failed to shutdown soe {0}", getClass(), e);
        }
    }

    /**
     * Method creates a new logger instance for logging purpose. Uses the server logger if there is one, otherwise a
     * java.util.logging based logger.
     *
     * @return newly created {@link Logger} instance.
     */
    protected Logger createDefaultLoggingInstance(ILog2 agsLogger,
            final Logger.LOG_COMPONENT logComponent, Logger.LOG_LEVEL loglevel) {
        // A null server logger, which getServerLogger returns on failure, selects a
        // java.util.logging logger named after the concrete class.
        if (agsLogger == null) {
            return new JavaUtilLogger(java.util.logging.Logger.getLogger(getClass().getName()), loglevel, logComponent);
        } else {
            return new ILogWrapper(agsLogger, loglevel, logComponent);
        }
    }

    /**
     * initializes the soe context used to control soe processing.
     */
    protected void initializeSOEContext(SOEProcessContext soeProcessContext,
            ConfigProperties properties) throws AutomationException, IOException {
        // Replaces the logger set in init with a fresh one and binds it, so the rest of construct
        // logs through it.
        Logger logger = createDefaultLoggingInstance(getServerLogger(), this.m_logComponent, Logger.LOG_LEVEL.TRACE);
        Logger.Current.bind(logger);
        soeProcessContext.setLogger(logger);
        final String chunkQueueLength = properties.getConfigValue("ChunkQueueLength");
        // An empty value means Integer.MAX_VALUE for the queue length and 1024 for the block size.
        // A non-numeric value throws NumberFormatException, which fails construct.
        m_chunkQueueLength = chunkQueueLength.length() > 0 ? Integer.parseInt(chunkQueueLength) : Integer.MAX_VALUE;
        final String chunkBlockSize = properties.getConfigValue("ChunkBlockSize");
        m_chunkBlockSize = chunkBlockSize.length() > 0 ? Integer.parseInt(chunkBlockSize) : 1024;
        // System properties and the environment are dumped only at trace level; the configuration
        // is logged at info level.
        if (soeProcessContext.getLogger().isTraceEnabled()) {
            soeProcessContext.getLogger().trace("System.properties are: {0}", System.getProperties());
            soeProcessContext.getLogger().trace("System.env is: {0}", System.getenv());
        }
        if (soeProcessContext.getLogger().isInfoEnabled()) {
            soeProcessContext.getLogger().info("Config.properties are: {0}", properties);
        }
        // GetCapabilities caching stays on unless the value is 'false' in any case; null, empty or
        // any other text such as 'no' keeps it on.
        String cacheGetCapabilities = properties.getConfigValue("cacheGetCapabilities");
        boolean isCacheGetCapabilities = true;
        if (cacheGetCapabilities != null && cacheGetCapabilities.length() > 0 && cacheGetCapabilities.equalsIgnoreCase("false")) {
            isCacheGetCapabilities = false;
        }
        soeProcessContext.setCacheGetCapabilities(isCacheGetCapabilities);
        // Runs last, so the factory is initialised with the fully configured context.
        initInternalSOEServiceFactory(soeProcessContext, properties);
    }

    /**
     * method has to initialize the internal soe service factory with the context and the configuration.
     *
     * @throws IllegalStateException if the factory can't be initialized propperly.
     */
    protected void initInternalSOEServiceFactory(final SOEProcessContext ctx,
            final ConfigProperties properties) {
        try {
            // Service name and type, both read in init, are put into the context before the
            // factory's init runs, so they are present when it does.
            ctx.setAttribute("serviceName", this.m_serviceName);
            ctx.setAttribute("serverType", this.m_serverType);
            // now init the factory with the context
            m_internalSOEServiceFactory.init(ctx, properties);
        } catch (final Exception e) {
            // A failure is logged and rethrown as an IllegalStateException, which construct wraps
            // once more.
            ctx.getLogger().error(
                    "can't init internalSOEServiceFactory: {0}", new Object[]{e});
            throw new IllegalStateException("can't init internalSOEServiceFactory: " + e, e);
        }
    }

    /**
     * perform licence checking if the current arcgis server licence supports the use of this INSPIRE SOE.
     *
     * @throws IOException
     */
    private void performLicenseCheck() throws IOException {

        // Takes the server product license, then checks out the INSPIRE extension. A product
        // status of 10 initialises the product and 50 continues; any other status aborts. For the
        // extension, status 10 or 80 leads to a checkout whose status is only logged; any other
        // status aborts.
        try {
            EngineInitializer.initializeEngine();

            final int EXPLICIT = 30;
            int status = 0;

            AoInitialize aoInit = new AoInitialize();

            //check if license was already taken
            status = aoInit.isProductCodeAvailable(EXPLICIT);
            if (status == 10) {  //license wasn't taken yet

                status = aoInit.initialize(EXPLICIT);
                getSOEProcessContext().getLogger().info(
                        "Server is available and Status is: " + status);

            } else if (status == 50) {  //already initialized
                getSOEProcessContext().getLogger().info(
                        "Server is already initialized and Status is: "
                        + status);
            } else {
                final String msg = "An ArcGIS Server license is not available! Status: "
                        + status;
                getSOEProcessContext().getLogger().error(msg);
                throw new SOEException("ArcGIS Server license not available", msg);
            }

            status = aoInit.isExtensionCodeAvailable(EXPLICIT, ARCGIS_FOR_INSPIRE_CODE);
            if (status == 10) {
                getSOEProcessContext().getLogger().info(
                        "ArcGIS for INSPIRE extension is available and Status is: "
                        + status);
                status = aoInit.checkOutExtension(ARCGIS_FOR_INSPIRE_CODE);
                getSOEProcessContext().getLogger().info(
                        "Checkout ArcGIS for INSPIRE status = " + status);

            } else if (status == 80) {

                getSOEProcessContext().getLogger().info(
                        "ArcGIS for INSPIRE extension is available and Status is: "
                        + status);
                status = aoInit.checkOutExtension(ARCGIS_FOR_INSPIRE_CODE);
                getSOEProcessContext().getLogger().info(
                        "Checkout ArcGIS for INSPIRE status = " + status);
            } else {
                final String msg = "The ArcGIS for INSPIRE license is not available! Status: "
                        + status;
                getSOEProcessContext().getLogger().error(msg);
                throw new SOEException("a4i license not available", msg);
            }

        } catch (final Exception e) {
            // Every failure, including the SOEExceptions thrown above, is logged and rethrown as
            // an IOException with the original as its cause.
            final String msg = "An error occured while obtaining licenses for server and extension usage: " + e.getMessage();
            getSOEProcessContext().getLogger().error(msg);
            throw new IOException(e);
        }

    }

    /**
     * return the checked out license for the ArcGIS for INSPIRE extension.
     *
     * @throws SOEException
     */
    private void returnLicense() throws SOEException {

        // Initialises the engine and creates its own AoInitialize, so the check-in uses no state
        // from performLicenseCheck; the check-in status is logged, not checked.
        try {

            // Make sure the engine is initialized
            EngineInitializer.initializeEngine();
            int status = 0;

            AoInitialize aoInit = new AoInitialize();

            getSOEProcessContext().getLogger().info(
                    "Check in ArcGIS for INSPIRE extension.");
            status = aoInit.checkInExtension(ARCGIS_FOR_INSPIRE_CODE);
            getSOEProcessContext().getLogger().info("Suceeded. Status: " + status);

        } catch (final Exception e) {
            // Failures become an SOEException carrying only the message text; shutdown catches it.
            final String msg = "An error occured while returning licenses for server and extension usage: " + e.getMessage();
            getSOEProcessContext().getLogger().error(msg);
            throw new SOEException("unknown error", msg);
        }
    }

    /**
     * returns the soe request factory.
     */
    protected InternalSOERequestFactory getInternalSOEServiceFactory() {
        // Subclasses get the factory passed to the constructor, which is never null.
        return m_internalSOEServiceFactory;
    }

    /**
     * returns the soe context information.
     *
     * @return current soe context.
     */
    protected SOEProcessContext getSOEProcessContext() {
        // Never null, because the constructor creates a context when none is supplied; every call
        // returns the same instance.
        return m_soeProcessContext;
    }
}
