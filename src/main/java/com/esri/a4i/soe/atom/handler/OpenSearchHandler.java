/*
 * Answers the OpenSearch requests of an Atom download service. execute turns the request's query
 * parameters into an OpenSearchQuery and picks one of three operation handlers by which parameters
 * are filled. handleResponse then runs that handler over the per-language atom JSON and chooses
 * the content type, or a redirect, for the bytes it returns. Parameter errors and empty results
 * become OpenSearch exception documents, written as text/xml in the requested language. The
 * get-dataset path also needs the service's atom output directory, built from the service name and
 * server type held in the process context.
 */
package com.esri.a4i.soe.atom.handler;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.util.ValueUtil;
import com.esri.arcgis.server.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class OpenSearchHandler extends PredefinedDatasetResourceHandler {

    @Override
    public void execute(JSONArray atomJson, SOERequestContext requestContext, SOEProcessContext soeProcessContext) {
        IOpenSearchHandler openSearchHandler = null;
        OpenSearchQuery openSearchQuery = null;
        // The raw language parameter is read before validation so that even a rejected request
        // gets its exception text in that language.
        String language = requestContext.getRequestQueryParam("language");

        try {
            //1-get query params and check for errors.
            openSearchQuery = collectQueryParams(requestContext);
        } catch (OpenSearchException e) {
            // buildException renders the exception as XML for the requested language, and the
            // method returns at once, so none of the checks below ever run on a partly filled
            // query.
            String exception = e.buildException(language);
            writeResultToResponse(requestContext, exception.getBytes(), "text/xml");
            return;
        }

        //a "get spatial dataset" query
        if ((openSearchQuery.getCrs().length() != 0) && (openSearchQuery.getType().length() != 0)) {
            openSearchHandler = new GetSpatialDatasetHandler(openSearchQuery);
            String atomServiceOutputDirectory = getInspireServiceAtomOutputDirectory(soeProcessContext);
            // The output directory is stored on the query before handleResponse calls process.
            openSearchQuery.setAtomOutputLocation(atomServiceOutputDirectory);
            handleResponse(openSearchHandler, requestContext, atomJson);
            return;
        }

        //a "describe spatial dataset" query
        if ((openSearchQuery.getUriCode().length() != 0) && (openSearchQuery.getUriNamespace().length() != 0)
                && (openSearchQuery.getLanguage().length() != 0)) {
            openSearchHandler = new DescribeSpatialDatasetHandler(openSearchQuery);
            handleResponse(openSearchHandler, requestContext, atomJson);
            return;
        }

        //a "search spatial dataset" query
        if (openSearchQuery.getSearchText().length() != 0) {
            openSearchHandler = new SearchSpatialDatasetHandler(openSearchQuery);
            handleResponse(openSearchHandler, requestContext, atomJson);
            return;      
        }

        //n. b. if we reach this point then an invalid request was made.
        final OpenSearchException exc = getOpenSearchException(OpenSearchExceptionCode.INVALID_REQUEST);
        String excStr = exc.buildException(language);
        writeResultToResponse(requestContext, excStr.getBytes(), "text/xml");
    }

    /**
     * If either context attribute is missing, the string concatenation inserts the text "null" in
     * its place.
     */
    private String getInspireServiceAtomOutputDirectory(SOEProcessContext ctx) {
        final String serviceName = (String)ctx.getAttribute("serviceName");
        final String serverType = (String)ctx.getAttribute("serverType");
        // For example, "Roads" and "MapServer" give the output directory followed by
        // /Roads_MapServer.
        return ctx.getA4IPhysicalOutputDirectory() + "/" + serviceName + "_" + serverType;
    }

    // Search results are written as HTML, the dataset feed filtered by crs of a multipart download
    // without a URL as XML; other results are a URL to redirect to.
    private void handleResponse(IOpenSearchHandler openSearchHandler, SOERequestContext requestContext,
                                JSONArray atomJson) {
        if (openSearchHandler != null) {
            byte[] result = openSearchHandler.process(atomJson);
            // An empty byte array means the handler found nothing and is answered with a
            // NO_MATCH_FOUND exception; the search handler never lands here because its HTML
            // always contains at least the page header.
            if (result.length > 0) {
                // The instanceof test comes first, so search results are HTML whatever
                // outputFileName holds.
                if (openSearchHandler instanceof SearchSpatialDatasetHandler) {
                    writeResultToResponse(requestContext, result, "text/html");
                } else if ("multipart".equalsIgnoreCase(((BaseOpenSearchHandler) openSearchHandler).openSearchQuery.getOutputFileName())
                        && ((BaseOpenSearchHandler) openSearchHandler).openSearchQuery.getDownloadUrl().trim().length() == 0) {
                    writeResultToResponse(requestContext, result, "text/xml");
                } else {
                    // outputFileName and downloadUrl are read after process has returned, so they
                    // reflect whatever the handler left on its query; a multipart result with a
                    // non-blank download URL is therefore redirected, not written.
                    writeRedirectResponse(requestContext, new String(result), "text/xml");
                }
            } else {
                OpenSearchException ex = getOpenSearchException(OpenSearchExceptionCode.NO_MATCH_FOUND);
                String excStr = ex.buildException(requestContext.getRequestQueryParam("language"));
                writeResultToResponse(requestContext, excStr.getBytes(), "text/xml");
            }
        }
    }

    /**
     * Loads a whole predefined dataset file from the datasets folder under the output directory
     * into memory. The directory string is joined to "datasets/" with no separator, so it must
     * already end with one. A missing file raises FileNotFoundException naming the requested id.
     */
    private byte[] readFeed(SOEProcessContext soeContext, String url) throws IOException {
        final File dataset = new File(soeContext.getA4IPhysicalOutputDirectory() + "datasets/" + url);
        if (!dataset.exists()) {
            throw new FileNotFoundException("Could not find predefined dataset with id " + url);
        }
        FileInputStream fis = new FileInputStream(dataset);
        byte[] result = new byte[(int) dataset.length()];
        fis.read(result);
        fis.close();
        return result;
    }

    /**
     * A non-empty q wins outright and every other parameter is ignored. Otherwise validation stops
     * at the first missing value, so only one parameter is reported per request. Example: q
     * absent, spatial_dataset_identifier_code given and the namespace absent throws
     * MISSING_PARAMETER_VALUE for spatial_dataset_identifier_namespace, and language is never
     * checked.
     */
    private OpenSearchQuery collectQueryParams(SOERequestContext requestContext) throws OpenSearchException {
        OpenSearchQuery openSearchQuery = new OpenSearchQuery();
        // 1-check search text
        String q = ValueUtil.chkStr(requestContext.getRequestQueryParam("q"));
        if (q.length() > 0) {
            openSearchQuery.setSearchText(q);
            return openSearchQuery;
        }
        // 2-check uri code
        String uriCode = ValueUtil.chkStr(requestContext.getRequestQueryParam("spatial_dataset_identifier_code"));
        if (uriCode.length() > 0) {
            openSearchQuery.setUriCode(uriCode);
        } else {
            throwOpenSearchExceptionMissingParameter("spatial_dataset_identifier_code");
        }
        // 3-check uri namespace
        String uriNamespace = ValueUtil.chkStr(requestContext.getRequestQueryParam("spatial_dataset_identifier_namespace"));
        if (uriNamespace.length() > 0) {
            openSearchQuery.setUriNamespace(uriNamespace);
        } else {
            throwOpenSearchExceptionMissingParameter("spatial_dataset_identifier_namespace");
        }
        // 4-check language
        String language = ValueUtil.chkStr(requestContext.getRequestQueryParam("language"));
        if (language.length() > 0) {
            openSearchQuery.setLanguage(language);
        } else {
            throwOpenSearchExceptionMissingParameter("language");
        }
        // 5-check type and crs
        String type = ValueUtil.chkStr(requestContext.getRequestQueryParam("type"));
        String crs = ValueUtil.chkStr(requestContext.getRequestQueryParam("crs"));
        // type and crs must come together. Both absent is allowed and leaves them empty, which
        // execute treats as a describe request; one without the other reports the missing one.
        if ((type.length() > 0) && (crs.length() > 0)) {
            openSearchQuery.setType(type);
            openSearchQuery.setCrs(crs);
        } else if ((crs.length() > 0) && (type.length() == 0)) {
            throwOpenSearchExceptionMissingParameter("type");
        } else if ((type.length() > 0) && (crs.length() == 0)) {
            throwOpenSearchExceptionMissingParameter("crs");
        }
        return openSearchQuery;
    }

    /**
     * Builds the localized MISSING_PARAMETER_VALUE message with the parameter name as its argument
     * and throws it; the exception's code string is the enum constant's name.
     */
    protected void throwOpenSearchExceptionMissingParameter(String parameterName) throws OpenSearchException {
        OpenSearchExceptionCode owsCode = OpenSearchExceptionCode.MISSING_PARAMETER_VALUE;
        MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey(), parameterName);
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey(), parameterName);
        throw new OpenSearchException(OpenSearchExceptionCode.MISSING_PARAMETER_VALUE.name(), l10nMsg);
    }

    /**
     * Unlike the method above, this returns the exception, so callers can render it with
     * buildException and write it as the response.
     */
    protected OpenSearchException getOpenSearchException(OpenSearchExceptionCode owsCode) {
        MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        return new OpenSearchException(owsCode.name(), l10nMsg);
    }

}
