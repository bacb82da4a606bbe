/*
 * Declares a chunked exchange: a request is opened and its body pushed in chunks, while reply
 * headers and body chunks are pulled back.
 */
package com.esri.a4i.ifc.soe.api;

import com.esri.arcgis.interop.extn.ArcGISExtension;

@ArcGISExtension
public interface NetworkService {

    public boolean processRequest(String requestBaseUrl, String pathInfo, String httpMethod, String[] httpHeaders, String[] queryParams);

    public boolean addRequestContentChunk(byte[] contentBodyPart);

    public String[] getResponseHeaders();

    public byte[] getResponseContentChunk();

    public String echo(String s);

}
