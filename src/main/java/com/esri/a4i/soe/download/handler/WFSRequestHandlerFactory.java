/*
 * Picks the request handler for a requested resource: "datasets" gets
 * StoredQueryAllIdsResourceHandler, and any other value gets WFSRequestHandler, including null,
 * since equals is called on the constant.
 */
package com.esri.a4i.soe.download.handler;

import com.esri.a4i.soe.api.IRequestHandler;

public class WFSRequestHandlerFactory {
    
    protected static final String ALL_DATASETIDS_RESOURCE_NAME = "datasets";
    protected static final String GML_RESOURCE_BANE = "gml";
    
    /**
     * En: Name of the dataset or name of the list.
     */
    private Object requestedResource;
    
    public WFSRequestHandlerFactory(Object requestedResource) {
        this.requestedResource = requestedResource;
    }
    
    public IRequestHandler getWFSOperationHandler() {
        if(ALL_DATASETIDS_RESOURCE_NAME.equals(requestedResource)) {
            return new StoredQueryAllIdsResourceHandler();
        }
        return new WFSRequestHandler();
    }


}
