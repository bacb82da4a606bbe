package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.view.ExternalSLDStyleContainer;
import com.esri.a4i.soe.view.ViewServiceOperation;

import java.util.List;
import java.util.Map;

/**
 * A template method for executing a WMS getmap operation.
 */
public class GetMapOperationHandler extends AbstractOperationHandler {
    
    /**
     * Execute the operation specified in the request.
     *
     * @param operation The ArcGIS operation.
     * @param requestContext The request context.
     * @param soeProcessContext The SOE Process Context
     */
    @Override
    public void execute(final ViewServiceOperation operation, 
            final SOERequestContext requestContext, 
            final SOEProcessContext soeProcessContext) throws Exception {

        Map<String, String> params = requestContext.getRequestQueryParams();
        List<String> layers = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestQueryParam("LAYERS"), ',', false);
        List<String> styles = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestQueryParam("STYLES"), ',', false);

        // Same style pipeline as GetLegendGraphic, but all layers go to the WMS extension in one
        // request.
        normalizeStylesList(layers, styles);
        
        // parse external styles
        replaceParentLayerNamesAndStylesWithHiddenChildren(layers, styles);

        replaceNonDefinedStylesWithInspireDefault(layers, styles);

        // check for external styles and read their content
        ExternalSLDStyleContainer requiredExternalStyles = checkForExternalStylesAndGetRequired(layers, styles);

        // Unmatched styles are reset to the default only when no external style is needed.
        if (requiredExternalStyles.isEmpty()) {
            styles = replaceUnmatchedStylesWithDefault(styles);
        }

        // Runs after the style steps, which still work on INSPIRE layer names.
        replaceInspireLayerNamesWithWMSExtensionIdsNoEncode(layers);

        // The processed lists replace LAYERS and STYLES in the request's map, which is then
        // forwarded.
        params.put("LAYERS", MessageUtil.toSeparatedItems(layers, ','));
        params.put("STYLES", MessageUtil.toSeparatedItems(styles, ','));

        checkSLDandSLDBodyParameters(requestContext, params, requiredExternalStyles);

        InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);
        writeResponse(wmsExtResponse, requestContext, false);
    }

}
