package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.domain.QueryOperation;
import com.esri.arcgis.server.json.JSONObject;

/**
 * Creates the intermediate resource to be used by the UI.
 */
public class IntermediateResourceHandler extends DomainInformationOperationHandler {

    /**
     * Constructor.
     * 
     * @param soeContext the intermediate SOE context.
     */
    public IntermediateResourceHandler(SOEProcessContext soeContext) {
        super(soeContext);
    }

    /**
     * Performs the operation.
     * 
     * @param op the operation invoked.
     * @param requestContext the request context.
     * @throws Exception if an exception occurred.
     */
    @Override
    public void execute(QueryOperation op, SOERequestContext requestContext) throws Exception {
        // Writes the object built below as the response; the operation argument is not consulted.
        writeToResponse(requestContext, createDefaultValuesInformation());
    }

    /**
     * Returns a new JSON object on every call, with no entries added to it.
     */
    private JSONObject createDefaultValuesInformation() {
        getInspireDomainInformation().getLanguageAwareServiceProperties();
        return new JSONObject();
    }


}
