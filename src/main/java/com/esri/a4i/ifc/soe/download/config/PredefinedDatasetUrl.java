/*
 * Builds a dataset link by appending an id query parameter to a service URL, returning null when
 * either part is null.
 */
package com.esri.a4i.ifc.soe.download.config;

public class PredefinedDatasetUrl {

    private String url;
    private String identifier;

    public PredefinedDatasetUrl(String url, String identifier) {
        this.url = url;
        this.identifier = identifier;
    }

    public String getDatasetUrl() {
        if (url != null && identifier != null) {
            return url + "?id=" + identifier;
        } else {
            return null;
        }
    }
}
