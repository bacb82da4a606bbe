/*
 * Answers a describe request with the matching dataset url as bytes, looked up by language and
 * then by dataset code and namespace.
 */
package com.esri.a4i.soe.atom.handler;

import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

public class DescribeSpatialDatasetHandler extends BaseOpenSearchHandler implements
    IOpenSearchHandler {
  
   private OpenSearchQuery openSearchQuery = null;

   DescribeSpatialDatasetHandler(OpenSearchQuery openSearchQuery) {
      super(openSearchQuery);
      this.openSearchQuery = openSearchQuery;
   }

   /**
    * @see com.esri.a4i.soe.atom.handler.IOpenSearchHandler#process(com.esri.arcgis.server.json.JSONArray)
    */
   @Override
   public byte[] process(JSONArray atomJson) {
      JSONObject langAtomJson = findLanguageJson(atomJson);
      // An unknown language gives an empty byte array; a missing dataset also ends empty, through
      // findDatasetUrl.
      if (langAtomJson == null) {
         return "".getBytes();
      }
      String url = findDatasetUrl(langAtomJson);
      return url.getBytes();
   }

}
