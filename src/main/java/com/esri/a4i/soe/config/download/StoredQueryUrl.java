/*
 * Builds a dataset download address as url + "/datasets/" + identifier + "/gml", returning null
 * when either part is null.
 */
package com.esri.a4i.soe.config.download;

public class StoredQueryUrl
{

    private String url;
    private String identifier;

    public StoredQueryUrl(String url, String identifier)
    {
        this.url = url;
        this.identifier = identifier;
    }

    public String getDatasetUrl()
    {
        if ((url == null) || (identifier == null)) return null;
        return url + "/datasets/" + identifier + "/gml";
    }
}
