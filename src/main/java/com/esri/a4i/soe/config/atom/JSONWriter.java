/*
 * Writes string and array values into JSON objects, either into an explicit target or into a root
 * object that can be swapped through setJsonObject.
 */
package com.esri.a4i.soe.config.atom;

import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

/**
 * Helps writing information to a root JSONObject.
 *
 */
public class JSONWriter {

	private JSONObject rootJsonObject = null;

	JSONWriter(JSONObject rootJsonObject) {
		this.rootJsonObject = rootJsonObject;
	}

	/**
	 * Writes to whichever root is current at call time, so a setJsonObject call redirects later
	 * writes.
	 */
	public void writeJsonObject(String ref, String val) {
		writeJsonObject(rootJsonObject, ref, val);
	}

	public void writeJsonArrayObject(JSONObject jsonObject, String ref,
			JSONArray jsonArray) {
		jsonObject.put(ref, jsonArray);
	}

	public void writeJsonObject(JSONObject jsonObject, String ref, String val) {
		jsonObject.put(ref, val);
	}

	public JSONObject getJsonObject() {
		return rootJsonObject;
	}

	public void setJsonObject(JSONObject mainJsonObject) {
		this.rootJsonObject = mainJsonObject;
	}

}
