/*
 * Registers an ArcGIS server object extension that answers REST schema requests for the feature
 * download service, building the schema from attributes held in the shared SOEProcessContext. The
 * base class receives an InternalDownloadRequestFactory, whose internalInit stores the
 * enableDirectAccess flag in that context. getSchema reads that flag back, together with the
 * request languages from the domain information, and hands both to
 * InspireFeatureDownloadServiceRESTSchema. A JSONException raised while building the schema is
 * returned as a 500 error response instead of being thrown.
 */
package com.esri.a4i.soe.download;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.AbstractInspireService;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.extn.ArcGISExtension;
import com.esri.arcgis.interop.extn.ServerObjectExtProperties;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.json.JSONException;
import com.esri.arcgis.system.IObjectActivate;
import com.esri.arcgis.system.IObjectConstruct;
import com.esri.arcgis.system.IRESTRequestHandler;
import com.esri.arcgis.system.ServerUtilities;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@ArcGISExtension
@ServerObjectExtProperties(displayName = "INSPIRE Feature Download", description = "esri ArcGIS for INSPIRE - INSPIRE Feature Download", properties = {"a4icfg="})
public class InspireFeatureDownloadService
        extends AbstractInspireService
        implements IServerObjectExtension, IObjectActivate, IObjectConstruct, IRESTRequestHandler {


    private static final long serialVersionUID = 3391046771757323082L;

    // The factory passed up here creates InternalDirectAccessRequest objects, and its internalInit
    // sets the enableDirectAccess attribute that isDirectAccessEnabled reads.
    public InspireFeatureDownloadService() {
        super(Logger.LOG_COMPONENT.INSPIREFEATUREDOWNLOAD, new InternalDownloadRequestFactory(), null);
    }

    @Override
    public String getSchema() throws IOException, AutomationException {
        try {
            boolean enableDirectAccess = isDirectAccessEnabled();
            Set<String> supportedLanguages = getSupportedLanguagesFromSOEContext();
            InspireFeatureDownloadServiceRESTSchema inspireServiceRESTSchema =
                    new InspireFeatureDownloadServiceRESTSchema(supportedLanguages, enableDirectAccess);
            return inspireServiceRESTSchema.getSchema();
        } catch (JSONException e) {
            return ServerUtilities.sendError(500, "Exception occurred: " + e.getMessage(), null);
        }
    }

    // Returns false when there is no process context or the attribute is absent. Otherwise the
    // stored value is unboxed, so the attribute must hold a Boolean, as the factory stores it.
    public boolean isDirectAccessEnabled() {
        SOEProcessContext soeProcessContext = getSOEProcessContext();
        if (soeProcessContext == null) {
            return false;
        }
        Object enableDirectAccessAttribute = soeProcessContext.getAttribute("enableDirectAccess");
        if (enableDirectAccessAttribute == null) {
            return false;
        }
        return ((Boolean) enableDirectAccessAttribute).booleanValue();
    }

    // Falls back to an empty set when no domain information is stored, so the schema is then built
    // with no supported languages.
    private Set<String> getSupportedLanguagesFromSOEContext() {
        SOEProcessContext soeProcessContext = getSOEProcessContext();
        InspireDomainInformation inspireDomainInformation = (InspireDomainInformation) soeProcessContext.getAttribute("inspireDomainInformation");
        if (inspireDomainInformation == null) {
            return new LinkedHashSet();
        }
        return inspireDomainInformation.getSupportedRequestLanguages();
    }
}
