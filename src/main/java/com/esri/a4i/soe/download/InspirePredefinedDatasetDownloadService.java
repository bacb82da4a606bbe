/*
 * Registers a second server object extension, for predefined dataset download, wired to the atom
 * package's request factory and REST schema. getSchema builds a fresh schema object on every call.
 * If a JSONException occurs, it returns a 500 error response built by ServerUtilities with the
 * exception message instead of propagating the exception.
 */
package com.esri.a4i.soe.download;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.atom.InspirePredefinedDatasetDownloadServiceRESTSchema;
import com.esri.a4i.soe.atom.InternalPredefinedDatasetDownloadRequestFactory;
import com.esri.a4i.soe.common.AbstractInspireService;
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

@ArcGISExtension
@ServerObjectExtProperties(displayName = "INSPIRE Atom Predefined Dataset Download", description = "esri ArcGIS for INSPIRE - Atom Predefined Dataset Download", properties = {"a4icfg="})
public class InspirePredefinedDatasetDownloadService
extends AbstractInspireService
implements IServerObjectExtension, IObjectActivate, IObjectConstruct, IRESTRequestHandler {
    private static final long serialVersionUID = -5319157279193319271L;
	
    // The request factory passed up comes from the atom package rather than from this package's
    // InternalDownloadRequestFactory.
    public InspirePredefinedDatasetDownloadService() {
        super(Logger.LOG_COMPONENT.INSPIREPREDEFINEDDATASETDOWNLOAD, new InternalPredefinedDatasetDownloadRequestFactory(), null);
    }

    @Override
    public String getSchema() throws IOException, AutomationException {
        try {
            // Unlike the feature download service, this schema takes no languages and no
            // direct-access flag, so no context attributes are read.
            InspirePredefinedDatasetDownloadServiceRESTSchema inspireServiceRESTSchema = new InspirePredefinedDatasetDownloadServiceRESTSchema();
            return inspireServiceRESTSchema.getSchema();
        } catch (JSONException e) {
            return ServerUtilities.sendError(500, "Exception occurred: " + e.getMessage(), null);
        }
    }
}
