/*
 * Lists the URLs of the predefined datasets for each language as a JSON object and writes it as
 * application/json. There is one key per entry of the atom JSON, and its value is the array of
 * that entry's dataset url values.
 */
package com.esri.a4i.soe.atom.handler;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

public class PredefinedDatasetAllDatasetsResourceHandler extends PredefinedDatasetResourceHandler {

    @Override
    public void execute(JSONArray atomJson, SOERequestContext requestContext, SOEProcessContext soeProcessContext) {
        JSONObject datasetUrlsJSON = new JSONObject();

        for (int i = 0; i < atomJson.length(); i++) {
            JSONObject langAtomJson = atomJson.getJSONObject(i);
            String language = langAtomJson.getString("language");
            JSONArray datasetArray = langAtomJson.getJSONArray("datasets");
            JSONArray datasetUrlsArray = getPredefindedDataSetIds(datasetArray);
            // The key keeps its leading space and ends with the code from LocaleUtil.getISO3Code,
            // so two entries that give the same code share one key.
            datasetUrlsJSON.put(" Datasets atom links in " + LocaleUtil.getISO3Code(language), datasetUrlsArray);
        }

        final byte[] datasetUrls = datasetUrlsJSON.toString().getBytes();
        writeResultToResponse(requestContext, datasetUrls, "application/json");
    }

    /**
     * Datasets without a url member are skipped, so the array can be shorter than the input or
     * empty.
     */
    private JSONArray getPredefindedDataSetIds(JSONArray datasets) {
        JSONArray datasetUrlsArray = new JSONArray();
        for (int j = 0; j < datasets.length(); j++) {
            JSONObject dataset = datasets.getJSONObject(j);
            if (dataset.has("url")) {
                datasetUrlsArray.put(dataset.getString("url"));
            }
        }
        return datasetUrlsArray;
    }
}
