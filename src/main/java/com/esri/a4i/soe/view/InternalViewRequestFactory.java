/*
 * Creates a new InternalViewRequest for each call. At init it fills the shared process context
 * with what those requests read: an XSLT template engine, layer-name and tile-cache flags, the
 * external SLD styles with text-free internal copies, and custom legend graphic markers on the
 * INSPIRE layers. A feature server backend starts only when four configuration and workspace
 * checks all pass. When cacheGetCapabilities is true, GetCapabilities cache production runs as one
 * task on a single background thread; release cancels it, shuts the thread down and then releases
 * the parent.
 */
package com.esri.a4i.soe.view;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.AbstractInternalSOERequestFactory;
import com.esri.a4i.soe.common.InternalSOERequest;
import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.common.xml.ChainingURIResolver;
import com.esri.a4i.soe.common.xml.ClasspathURIResolver;
import com.esri.a4i.soe.common.xml.FileURIResolver;
import com.esri.a4i.soe.common.xml.XSLTTemplateEngine;
import com.esri.a4i.soe.view.handler.GetCapabilitiesCacheExecutor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.transform.URIResolver;

/**
 * This class creates the internal request objects for the INSPIRE view service.
 * <p>
 * It initializes the needed services like e.g. XTraServer, the XSLT templates
 * and the SLD styles.
 */
public class InternalViewRequestFactory extends AbstractInternalSOERequestFactory {

    /**
     * Single-thread executor created with the factory and set to null by release.
     */
    private ExecutorService m_cacheBackgroundProduction;

    /**
     * Handle of the submitted cache task, kept so release can cancel it; null when none was
     * submitted or after release.
     */
    private Future<?> m_cacheProductionFuture;

    public InternalViewRequestFactory() {
        m_cacheBackgroundProduction = Executors.newSingleThreadExecutor();
    }

    @Override
    public InternalSOERequest createInternalSOEService(SOEProcessContext soeProcessContext) {
        return new InternalViewRequest();
    }

    @Override
    protected void internalInit(SOEProcessContext ctx, ConfigProperties properties) {

        System.setSecurityManager(null);

        final XSLTTemplateEngine engine = new XSLTTemplateEngine();
        // Templates are resolved through a chain listing first a resolver rooted at the config
        // store's templates directory, then a classpath resolver.
        engine.setTemplateURIResolver(new ChainingURIResolver(
                new URIResolver[] {
                        new FileURIResolver(new File(ctx.getArcGISforINSPIREConfigStoreDirectory() + "templates" + File.separator)),
                        new ClasspathURIResolver()
                }
        ));

        engine.addTemplate("ViewServiceGetSchemaExtensionFilter", "wms-getschemaextension-transform.xsl");
        engine.addTemplate("ViewServiceSLD_BODYFilter", "wms-sldbody-request-transform.xsl");
        engine.addTemplate("FeatureDownloadServiceGetFeatureResponseFilter", "wfs-getfeature-response-transform.xsl");
        engine.addTemplate("FeatureDownloadServiceGetFeatureResponseFilterV4", "wfs-getfeature-response-v4-transform.xsl");

        ctx.setAttribute("templateEngine", engine);

        String wmsUsesLayernames = properties.getConfigValue("wmsUsesLayernames");
        // Case-insensitive: true, TRUE or True enable full layer names; any other value, or none,
        // disables them.
        final boolean isWMSUsesFullLayerNames = "true".equalsIgnoreCase(wmsUsesLayernames);
        ctx.setAttribute("WMSUsesFullLayerNames", isWMSUsesFullLayerNames);

        // This comparison is case-sensitive, so only the exact text true turns the tile cache on;
        // True gives false.
        ctx.setAttribute("UsesTilesCache", "true".equals(properties.getConfigValue("usesTilesCache")));

        InspireDomainInformation domainInfos = (InspireDomainInformation)ctx.getAttribute("inspireDomainInformation");

        // The four checks run left to right and stop at the first that fails.
        boolean startFeatureServerBackend = noValidExternalFeatureURLConfigured(properties.getConfigValue("service.externalGetFeatureInfoService"))
                && isOneFeatureTypeAvailable(properties.getConfigValue("supportedFeaturetypes"))
                && isSomeWorkspaceAvailable(domainInfos)
                && isXtraServerCompatibleWorkspaceAvailable(domainInfos);

        if (startFeatureServerBackend) {
            initXtraServer(ctx, properties, domainInfos.getDefaultInspireWorkspace(), "InspireView");
        }

        String styleDirectory = ctx.getArcGISforINSPIREConfigStoreDirectory() + "slds" + File.separator;
        ExternalSLDStyleContainer externalStyles = this.findExternalStyles(styleDirectory, domainInfos, ctx.getWorkspaceAnalyzer());
        ctx.setAttribute("externalSLDStyles", externalStyles);

        SLDStyleContainer internalStyles = new SLDStyleContainer();

        // Each external style gets an internal twin with the same name and title, whose user style
        // is a copy with text symbolizers removed.
        for (SLDStyleInfo externalSLDStyleInfo : externalStyles.getStyles()) {
            String layerName = externalSLDStyleInfo.getLayerName();
            if (isWMSUsesFullLayerNames) {
                try {
                    // With full layer names the internal layer name is URL-encoded in UTF-8, so
                    // "roads main" becomes roads+main; on failure the unencoded name is kept and
                    // an info message is logged.
                    layerName = URLEncoder.encode(layerName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    if (Logger.Current.get().isInfoEnabled())
                        Logger.Current.get().info("Layer name could not be url encoded "
                                + "while creating internal sld style infos -- internalInit --> {0}", layerName);
                }
            }

            InternalSLDStyleInfo internalSLDStyleInfo = new InternalSLDStyleInfo(externalSLDStyleInfo.getName(),
                    externalSLDStyleInfo.getTitle(), layerName, externalSLDStyleInfo.getUserStyleNode());
            internalStyles.add(internalSLDStyleInfo);
        }

        ctx.setAttribute("internalSLDStyles", internalStyles);

        // Must come after externalSLDStyles is stored, since it reads that container back from the
        // context.
        searchForCustomLegendGraphics(domainInfos, ctx);

        final String cacheGetCapabilities = properties.getConfigValue("cacheGetCapabilities");

        // The value must equal true ignoring case but without trimming, so " true" leaves caching
        // off.
        if (cacheGetCapabilities != null && cacheGetCapabilities.trim().length() > 0 &&
                cacheGetCapabilities.equalsIgnoreCase("true")) {
            // Stored in the context as the raw config string before initCachingJobs hands the
            // context to the cache producer.
            ctx.setAttribute("supportedLanguages", properties.getConfigValue("supportedLanguages"));
            initCachingJobs(ctx);
        }

    }

    private void initCachingJobs(SOEProcessContext ctx) {
        GetCapabilitiesCacheExecutor producer;
        producer = new GetCapabilitiesCacheExecutor(ctx);

        Logger.Current.get().info("START GET CAPABILITIES CACHE PRODUCTION");

        // submit returns at once; the producer runs on the background thread, and the future is
        // kept for release.
        this.m_cacheProductionFuture = m_cacheBackgroundProduction.submit(producer);
    }

    @Override
    public void release() {
        if (this.m_cacheProductionFuture != null) {
            Logger.Current.get().info("STOP GET CAPABILITIES CACHE PRODUCTION");

            // cancel(true) interrupts the task if it is still running; a finished task is left
            // alone.
            if (!this.m_cacheProductionFuture.isDone()) {
                this.m_cacheProductionFuture.cancel(true);
            }

            this.m_cacheProductionFuture = null;

            Logger.Current.get().info("STOPPED GET CAPABILITIES CACHE PRODUCTION");
        }

        if (this.m_cacheBackgroundProduction != null) {
            // The fields are nulled afterwards, so a second release skips both blocks.
            this.m_cacheBackgroundProduction.shutdownNow();
            this.m_cacheBackgroundProduction = null;
        }

        super.release();
    }

    private ExternalSLDStyleContainer findExternalStyles(String styleDirectory, InspireDomainInformation domainInfos, WorkspaceAnalyzer analyzer) {
        final File styleDir = new File(styleDirectory);
        return new FilebasedExternalSLDStyleFinder(styleDir).findStyles(domainInfos, analyzer);
    }

    private void searchForCustomLegendGraphics(InspireDomainInformation domainInfos, SOEProcessContext ctx) {
        SLDStyleContainer sldStyleContainer = (SLDStyleContainer)ctx.getAttribute("externalSLDStyles");
        Set<String> supportedRequestLanguages = domainInfos.getSupportedRequestLanguages();
        String viewServiceOutputDirectory = ctx.getPhysicalOutputDirectory();

        // Checks each layer, each of its style names and each supported request language; 2 layers
        // with 2 styles each and 3 languages give 12 lookups, and only graphics that exist in the
        // output directory are registered on the layer.
        for (InspireLayer inspireLayer : domainInfos.getInspireLayers()) {
            List<String> styleNames = sldStyleContainer.getStyleNamesForLayerName(inspireLayer.getInspireName());

            for (String styleName : styleNames) {
                for (String language : supportedRequestLanguages) {
                    CustomLegendGraphic customLegendGraphic = new CustomLegendGraphic(inspireLayer.getInspireName(), language, styleName, viewServiceOutputDirectory);

                    if (customLegendGraphic.isLegendGraphicExisting()) {
                        inspireLayer.addCustomLegendGraphicFor(styleName, language);
                    }
                }
            }
        }
    }

}
