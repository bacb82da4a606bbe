/*
 * Holds one predefined stored query: its id, query text, numeric state and description. It can
 * render the query as a JSON object for a client response. The values are set once in the
 * constructor and are only read afterwards.
 */
package com.esri.a4i.soe.download;

import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

public class StoredQueryInformation {
    
    private String id;
    
    private String query;
    
    private short state;
    
    private String description;
    
    public StoredQueryInformation(String id, String query, short state,
            String description) {
        this.id = id;
        this.query = query;
        this.state = state;
        this.description = description;
    }
    
    /**
     * Wraps the single dataset in a one-element array under "predefinedDataset". For example, id
     * "q1" gives {"predefinedDataset":[{"id":"q1","query":…,"state":…,"description":…}]}. A new
     * object is built on each call.
     */
    public JSONObject getAsJSON() {
        JSONObject datasetRoot = new JSONObject();
        JSONArray datasetArray = new JSONArray();
        JSONObject dataset = new JSONObject();
        dataset.put("id", id);
        dataset.put("query", query);
        dataset.put("state", state);
        dataset.put("description", description);
        datasetArray.put(dataset);
        datasetRoot.put("predefinedDataset", datasetArray);
        return datasetRoot;
    }

    public String getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    public short getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

}
