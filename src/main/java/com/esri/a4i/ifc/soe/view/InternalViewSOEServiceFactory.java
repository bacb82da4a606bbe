/*
 * Sets up the view service's shared state once, at init, and hands out a new service object on
 * each create call. internalInit builds an XSLT engine whose templates resolve through the
 * installation's templates directory and the classpath, and registers six named transforms. It
 * stores the engine and a layer-name flag in the context, and starts the XtraServer only when four
 * conditions all hold. It then loads SLD styles from the installation's slds directory into an
 * external and an internal container. Last, it marks which layer, style and language combinations
 * have a legend graphic on disk, reading the style container back from the context.
 */
package com.esri.a4i.ifc.soe.view;

import com.esri.a4i.ifc.soe.api.ConfigProperties;
import com.esri.a4i.ifc.soe.api.InternalSOEService;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.AbstractInternalSOEServiceFactory;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.common.domain.InspireLayer;
import com.esri.a4i.ifc.soe.common.xml.ChainingURIResolver;
import com.esri.a4i.ifc.soe.common.xml.ClasspathURIResolver;
import com.esri.a4i.ifc.soe.common.xml.FileURIResolver;
import com.esri.a4i.ifc.soe.common.xml.XSLTTemplateEngine;
import com.esri.arcgis.geodatabase.esriWorkspaceType;
import com.esri.arcgis.server.IServerObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Creates instances of internal View service components.
 *
 */
public class InternalViewSOEServiceFactory extends
        AbstractInternalSOEServiceFactory {

    /**
     * The context argument is not used; each call builds a fresh service with no arguments.
     */
    public InternalSOEService createInternalSOEService(
            SOEProcessContext soeProcessContext) {
        return new InternalViewSOEService();
    }

    @Override
    protected void internalInit(SOEProcessContext ctx, ConfigProperties properties) {
        XSLTTemplateEngine engine = new XSLTTemplateEngine();

        // The file resolver is passed ahead of the classpath resolver, both wrapped in the
        // chaining resolver.
        engine.setTemplateURIResolver(new ChainingURIResolver(
                new FileURIResolver(new File(MessageUtil.checkSepartor(ctx.getInstallationHome()
                + "/templates/"))),
                new ClasspathURIResolver()));

        // Each call pairs a TemplateNames key with an XSL file name, which is looked up through
        // the resolver set above.
        engine.addTemplate(TemplateNames.VIEWSERVICE_CAPBILITIES_FILTER,
                "wms-capabilities-transform.xsl");

        engine.addTemplate(TemplateNames.VIEWSERVICE_GETSTYLES_FILTER,
                "wms-getstyles-transform.xsl");
        engine.addTemplate(TemplateNames.VIEWSERVICE_GETSCHEMAEXTENSION_FILTER,
                "wms-getschemaextension-transform.xsl");

        engine.addTemplate(TemplateNames.VIEWSERVICE_SLD_BODY_FILTER,
                "wms-sldbody-request-transform.xsl");

        engine.addTemplate(TemplateNames.VIEWSERVICE_GETFEATUREINFO_GETFEATURE_REQUEST_FILTER,
                "wfs-getfeature-request-transform.xsl");
        engine.addTemplate(TemplateNames.VIEWSERVICE_GETFEATUREINFO_GETFEATURE_RESPONSE_FILTER,
                "wfs-getfeature-response-transform.xsl");

        ctx.setAttribute("templateEngine", engine);

        // Only a case-insensitive "true" turns this on, so a missing property or any other value
        // gives false.
        boolean fullLayerNamesUsedInRequest = "true".equalsIgnoreCase(properties.getConfigValue("wms.uses.layernames"));
        ctx.setAttribute("WMSUsesFullLayerNames", fullLayerNamesUsedInRequest);

        InspireDomainInformation domainInfos = (InspireDomainInformation) ctx.getAttribute("inspireDomainInformation");

        String externalGetFeatureInfoUrl = properties.getConfigValue("service.external.getfeatureinfoservice");

        // The XtraServer starts only if all four hold: no external GetFeatureInfo URL, at least
        // one supported feature type, a non-null default workspace, and a remote database
        // workspace type.
        if(noValidExternalFeatureURLConfigured(externalGetFeatureInfoUrl) &&
                isOneFeatureTypeAvailable(properties.getConfigValue("supported.featuretypes")) &&
                isSomeWorkspaceAvailable(domainInfos) &&
                isXtraServerCompatibleWorkspaceAvailable(domainInfos)) {
            initXtraServer(ctx, properties, domainInfos.getDefaultInspireWorkspace(), "InspireViewService");
        }

        // Styles are read from the slds directory under the installation home, using the domain
        // information and the context's workspace analyzer.
        ExternalSLDStyleContainer externalStyles = findExternalStyles(MessageUtil.checkSepartor(ctx.getInstallationHome() + "/slds/"),
                domainInfos,
                (WorkspaceAnalyzer) ctx.getWorkspaceAnalyzer());
        ctx.setAttribute("externalSLDStyles", externalStyles);
        
        SLDStyleContainer internalStyles = new SLDStyleContainer();
        // Each external style is copied into an InternalSLDStyleInfo with the same name, title,
        // layer name and user style node, so the internal container mirrors the external one entry
        // for entry and in the same order.
        for(SLDStyleInfo externalSLDStyleInfo : externalStyles.getStyles())
        {
            InternalSLDStyleInfo internalSLDStyleInfo = new InternalSLDStyleInfo(externalSLDStyleInfo.getName(),externalSLDStyleInfo.getTitle(),
                    externalSLDStyleInfo.getLayerName(),externalSLDStyleInfo.getUserStyleNode());
            internalStyles.add(internalSLDStyleInfo);
        }
        ctx.setAttribute("internalSLDStyles", internalStyles);

        // An IOException from the legend search is dropped, so init still completes, but layers
        // already visited keep the legend graphics recorded before the failure.
        try {
            searchForCustomLegendGraphics(domainInfos, ctx);
        } catch (IOException ignored) {
        }
    }
    
    
    /**
     * True when the comma-separated feature type list parses to at least one item.
     */
    private boolean isOneFeatureTypeAvailable(String featureTypeProperty) {
        return MessageUtil.parseSeparatedItemsToSet(featureTypeProperty, ',', true).size() > 0;
    }
    
    private boolean isXtraServerCompatibleWorkspaceAvailable(InspireDomainInformation domainInfos) {
        // a remote database workspace is the one the XtraServer can work with
        return (domainInfos.getWorkspaceType() == esriWorkspaceType.esriRemoteDatabaseWorkspace);
    }
    
    private boolean isSomeWorkspaceAvailable(InspireDomainInformation domainInfos) {
        return domainInfos.getDefaultInspireWorkspace() != null;
    }
    
    /**
     * Counts null or an empty string as not configured; a string of spaces counts as configured.
     */
    private boolean noValidExternalFeatureURLConfigured(String externalGetFeatureInfoUrl) {
        return (externalGetFeatureInfoUrl == null || externalGetFeatureInfoUrl.isEmpty());
    }
    
    
    private ExternalSLDStyleContainer findExternalStyles(String styleDirectory,
            InspireDomainInformation domainInfos,
            WorkspaceAnalyzer analyzer) {
        File styleDir = new File(styleDirectory);
        FilebasedExternalSLDStyleFinder stylefinder = 
            new FilebasedExternalSLDStyleFinder(styleDir);
        return stylefinder.findStyles(domainInfos, analyzer);
        
    }

    /**
     * Makes one existence check per layer, per style name matching that layer, and per supported
     * language, and records each hit on the layer. For example, 2 layers with 3 matching styles
     * each and 2 languages give 12 checks.
     */
    private void searchForCustomLegendGraphics(InspireDomainInformation domainInfos,
                                               SOEProcessContext ctx) throws IOException {
        // Reads the container stored under "externalSLDStyles", so this must run after
        // internalInit has set that attribute.
        SLDStyleContainer sldStyleContainer = (SLDStyleContainer) ctx.getAttribute("externalSLDStyles");
        Set<String> supportedRequestLanguages = domainInfos.getSupportedRequestLanguages();
        String viewServiceOutputDirectory = ctx.getPhysicalOutputDirectory();
        for (final InspireLayer inspireLayer : domainInfos.getInspireLayers()) {
            List<String> styleNames = sldStyleContainer.getStyleNamesForLayerName(inspireLayer.getInspireName());
            for (String styleName : styleNames) {
                for (String language : supportedRequestLanguages) {
                    IServerObject iServerObject =
                        (IServerObject) ctx.getServerObject();
                    CustomLegendGraphic customLegendGraphic =
                        new CustomLegendGraphic(inspireLayer.getInspireName(), language, styleName, new File(
                                viewServiceOutputDirectory), iServerObject.getConfigurationName(),
                                iServerObject.getTypeName());
                    if (customLegendGraphic.isLegendGraphicExisting()) {
                        inspireLayer.addCustomLegendGraphicFor(styleName, language);
                    }
                }
            }
        }
    }

}
