package com.esri.a4i.soe.common.xml;

import com.esri.arcgis.server.ResponseStreamer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * <p>
 * Defines the transformation of parsed input documents to given output
 * structures.
 *
 */
public interface TemplateEngine {

    /**
     * Transforms the parsed input using the referenced template or script to
     * the given output.
     *
     * @param resourcePath the name of the template or script.
     * @param contentBody the response/body of the parsed content.
     * @param out the output stream for the result.
     * @param params the request parameters.
     */
    void executeTemplate(String resourcePath, InputStream contentBody, OutputStream out, Map<String, Object> params);

    /**
     * Transforms the parsed input using the referenced template or script to
     * the given output.
     *
     * @param resourcePath the name of the template or script.
     * @param contentBody the response/body of the parsed content.
     * @param streamer the ArcGIS Server output streamer.
     * @param params the request parameters.
     */
    void executeTemplate(String resourcePath, InputStream contentBody, ResponseStreamer streamer, Map<String, Object> params);

    /**
     * Transforms the parsed input using the referenced template or script to
     * the given output.
     *
     * @param resourcePath the name of the template or script.
     * @param contentBody the response/body of the parsed content.
     * @param params the request parameters.
     * @return the resulting output.
     */
    byte[] executeTemplate(String resourcePath, InputStream contentBody, Map<String, Object> params);
}
