package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.view.ExternalSLDStyleContainer;
import com.esri.a4i.ifc.soe.view.Operation;

import java.util.List;
import java.util.Map;

/**
 * Handler class for GetMap operation. It takes information about required
 * layers and styles from the request and forwards it to the WMS extension.
 * Since GetMap operation allows to use external styles as well, it adds them if
 * needed before forwarding request to the WMS extension.
 */
public class GetMapOperationHandler extends AbstractOperationHandler {
    
    @Override public void execute(Operation operation, Request request, Response response) throws Exception {
        Map<String, String> params = request.getRequestQueryParams();
        List<String> layers = MessageUtil.parseSeparatedItemsToList(request.getRequestQueryParam("LAYERS"), ',', false);
        List<String> styles = MessageUtil.parseSeparatedItemsToList(request.getRequestQueryParam("STYLES"), ',', false);
        // Keep this order: styles are resolved and external styles are checked while the layers
        // still carry their INSPIRE names. Only after that are the names replaced with WMS
        // extension ids.
        replaceParentLayerNamesAndStylesWithHiddenChildren(layers, styles);
        replaceNonDefinedStylesWithInspireDefault(layers, styles);
        ExternalSLDStyleContainer requiredExternalStyles = checkForExternalStylesAndGetRequired(layers, styles);
        replaceInspireLayerNamesWithWMSExtensionIds(layers);
        // The rewritten lists replace the client's LAYERS and STYLES before forwarding.
        params.put("LAYERS", MessageUtil.toSeparatedItems(layers, ','));
        params.put("STYLES", MessageUtil.toSeparatedItems(styles, ','));
        checkSLDandSLDBodyParameters(request, params, requiredExternalStyles);
        InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);
        writeResponse(wmsExtResponse, response);
    }
}
