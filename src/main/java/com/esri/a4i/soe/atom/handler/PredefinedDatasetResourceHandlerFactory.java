/*
 * Chooses the handler for a requested resource name: the datasets atom listing, the download
 * service atom listing, or OpenSearch for anything else.
 */
package com.esri.a4i.soe.atom.handler;

public class PredefinedDatasetResourceHandlerFactory {

    protected final static String DATASETS_ATOM = "datasetsAtom";
    protected final static String SERVICE_ATOM = "downloadServiceAtom";
    private String requestedResource;

    public PredefinedDatasetResourceHandlerFactory(String requestedResource) {
        this.requestedResource = requestedResource;
    }

    /**
     * A new handler is returned on each call. Any other name, including null, falls through to
     * OpenSearchHandler, because equals is called on the constant.
     */
    public PredefinedDatasetResourceHandler getPredefinedDatasetResourceHandler() {

        if (DATASETS_ATOM.equals(requestedResource)) {
            return new PredefinedDatasetAllDatasetsResourceHandler();
        } else if (SERVICE_ATOM.equals(requestedResource)) {
            return new PredefinedDownloadServiceResourceHandler();
        } else {
            return new OpenSearchHandler();
        }
    }


}
