/*
 * Server object extension for the INSPIRE view service. The constructor hands the view logging
 * component and an InternalViewRequestFactory to AbstractInspireService. getSchema builds the REST
 * schema from two values in the SOE process context: the supported request languages and whether a
 * tiles cache is used. Missing context values fall back to an empty language set and no tiles
 * cache.
 */
package com.esri.a4i.soe.view;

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

/**
 * ESRI ArcGIS Server Java extension for INSPIRE View-Services.
 * 
 */
@ArcGISExtension
@ServerObjectExtProperties(displayName = "INSPIRE View", description = "esri ArcGIS for INSPIRE - INSPIRE View", properties = "supportedLanguages=de,fr,en")
public class InspireViewService extends AbstractInspireService implements IServerObjectExtension, IObjectActivate,
	IObjectConstruct, IRESTRequestHandler {

    /**
     * The serialversionUID.
     */
    private static final long serialVersionUID = -2950137444914328339L;

    /**
     * InspireViewService constructor passing in the parameters using the java super keyword.
     * @throws Exception 
     */
    public InspireViewService() throws Exception {
	super(Logger.LOG_COMPONENT.INSPIREVIEW, new InternalViewRequestFactory(), null);
    }

    @Override
    public String getSchema() throws IOException, AutomationException {
	try {

		Set<String> supportedLanguages = getSupportedLanguagesFromSOEContext();
		boolean usesTilesCache = isUsingTilesCache();

		InspireViewServiceRESTSchema inspireServiceRESTSchema = new InspireViewServiceRESTSchema(supportedLanguages, usesTilesCache);
		String schema = inspireServiceRESTSchema.getSchema();

	    return schema;
	} catch (JSONException e) {
	    // Schema construction errors become a 500 error JSON string instead of an exception.
	    return ServerUtilities.sendError(500,
		    "Exception occurred: " + e.getMessage(), null);
	}
    }

	private Set<String> getSupportedLanguagesFromSOEContext() {

		SOEProcessContext soeProcessContext = this.getSOEProcessContext();
		// Reads the "inspireDomainInformation" attribute; a value of another type under that key
		// throws ClassCastException.
		InspireDomainInformation inspireDomainInformation = (InspireDomainInformation) soeProcessContext
				.getAttribute("inspireDomainInformation");

		if (inspireDomainInformation == null) {
			// Without domain information, an empty set is returned rather than null.
			return new LinkedHashSet<String>();
		}

		return inspireDomainInformation.getSupportedRequestLanguages();
	}

	public boolean isUsingTilesCache() {

		SOEProcessContext soeProcessContext = this.getSOEProcessContext();
		// A null context counts as no tiles cache.
		if (soeProcessContext == null) {
			return false;
		}

		Object usesTilesCacheAttribute = soeProcessContext
				.getAttribute("UsesTilesCache");
		if (usesTilesCacheAttribute == null) {
			return false;
		}

		// The attribute must be a Boolean; any other type throws ClassCastException.
		return ((Boolean) usesTilesCacheAttribute).booleanValue();
	}
}
