/*
 * Writes, as application/json, an object that maps a label for each language to the download
 * service atom URL of that language's entry in the atom JSON.
 */
package com.esri.a4i.soe.atom.handler;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

public class PredefinedDownloadServiceResourceHandler extends PredefinedDatasetResourceHandler {
    @Override
    public void execute(JSONArray atomJson, SOERequestContext requestContext, SOEProcessContext soeProcessContext) {
        JSONObject datasetUrlsJSON = new JSONObject();

        for (int i = 0; i < atomJson.length(); i++) {
            JSONObject langAtomJson = atomJson.getJSONObject(i);
            String language = langAtomJson.getString("language");
            String url = langAtomJson.getString("url");

            // There is one key per entry, made from a label with a leading space and the
            // LocaleUtil.getISO3Code code, so entries that give the same code end up under one
            // key.
            datasetUrlsJSON.put(" Download service atom in " + LocaleUtil.getISO3Code(language), url);
        }

        final byte[] serviceUrls = datasetUrlsJSON.toString().getBytes();
        writeResultToResponse(requestContext, serviceUrls, "application/json");
    }
}
