/*
 * Contract for turning the atom configuration array into response bytes.
 */
package com.esri.a4i.soe.atom.handler;

import com.esri.arcgis.server.json.JSONArray;

public interface IOpenSearchHandler
{

   public byte[] process(JSONArray atomJson);

}
