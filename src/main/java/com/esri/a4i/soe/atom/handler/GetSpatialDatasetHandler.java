package com.esri.a4i.soe.atom.handler;

import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Returns the direct download URL, or for "multipart" downloads the dataset feed filtered to the
 * requested crs. Empty bytes mean nothing matched.
 */
public class GetSpatialDatasetHandler extends BaseOpenSearchHandler implements
    IOpenSearchHandler {
  
   private OpenSearchQuery openSearchQuery = null;

   GetSpatialDatasetHandler(OpenSearchQuery openSearchQuery) {
      super(openSearchQuery);
      this.openSearchQuery = openSearchQuery;
   }

   /**
    * @see com.esri.a4i.soe.atom.handler.IOpenSearchHandler#process(com.esri.arcgis.server.json.JSONArray)
    */
   @Override
   public byte[] process(JSONArray atomJson) 
   {
      JSONObject langAtomJson = findLanguageJson(atomJson);
      if (langAtomJson == null) 
      {
         return "".getBytes();
      }
      JSONObject datasetJson = findDatasetJson(langAtomJson);
      if (datasetJson == null) 
      {
         return "".getBytes();
      }
      // Null here means no downloadInfo matched both crs and type.
      byte[] downloadUrl = findDownloadUrl(datasetJson);
      if (downloadUrl == null) 
      {
        return "".getBytes();
      }
      return downloadUrl;
   }

   /**
    * Finds the download info matching crs and type of the query.
    * @param datasetJson the dataset json object.
    * @return the download url or the filtered atom feed, null if nothing matches.
    */
   private byte[] findDownloadUrl(JSONObject datasetJson)
   {
      JSONArray downloadInfos = datasetJson.getJSONArray("downloadInfos");
      
      for (int i = 0; i < downloadInfos.length(); i++) 
      {
         JSONObject downloadInfo = downloadInfos.getJSONObject(i);
         String crs = extractValue(downloadInfo, "crs");
         // crs and type are compared case-sensitively. The first downloadInfo matching both is
         // used.
         if (!openSearchQuery.getCrs().equals(crs)) {
           continue;
         }
         // at this point we have a crs match
         String type = extractValue(downloadInfo, "type");
         if (!openSearchQuery.getType().equals(type)) {
           continue;
         }
         //set the query mime type
         String mimeType = extractValue(downloadInfo, "mimeType");
         // Mime type, file name and URL are set on the query as side effects before the response
         // is chosen, so the caller can read them afterwards.
         openSearchQuery.setMimeType(mimeType);

         //set the query file name
         String fileName = extractValue(downloadInfo, "fileName");
         openSearchQuery.setOutputFileName(fileName);
         
         //get the download url
         String downloadUrl = extractValue(downloadInfo, "url");
         openSearchQuery.setDownloadUrl(downloadUrl);
         
         //for multipart file names the entries of the dataset atom feed
         //are filtered by crs.
         if (fileName.equalsIgnoreCase("multipart") && downloadUrl.trim().length() == 0) 
         {
             String datasetUrl = extractValue(datasetJson, "url");
             
             String datasetFileName = getFileName(datasetUrl);

             if(datasetFileName != null && openSearchQuery.getAtomOutputLocation().length() > 0)
             {
                // A relative feed name is placed under the atom output location, joined with a
                // slash.
                datasetFileName = openSearchQuery.getAtomOutputLocation() + "/" + datasetFileName;
             }
             Document dom = read(datasetFileName);
             if (dom == null) {
               // A missing or unreadable feed file gives empty bytes, not an error.
               return "".getBytes();
             }
             NodeList entries = null;
             try {
               entries = getNodeList(dom, "atom:feed/atom:entry");
             } catch (XPathExpressionException e) {
               e.printStackTrace();
             }
            
             
             for (int k = 0; k < entries.getLength(); k++) 
             {
               Node entry = entries.item(k);
               Node categoryNd = null;
              
               
               try {
                 categoryNd =  getNode(entry, "atom:category");
               } catch (XPathExpressionException e) {
                 e.printStackTrace();
               }
               
               String crsVal = null;
               if (categoryNd != null) {
                 NamedNodeMap categoryAttributes = categoryNd.getAttributes();
                 Node crsNd = categoryAttributes.getNamedItem("term");
                 crsVal = readNodeValue(crsNd);
               }
               // The entry's crs comes from the category's "term" attribute and is compared
               // ignoring case, unlike the exact match on downloadInfo.
               if(!crs.equalsIgnoreCase(crsVal))
               {
                  // Entries are removed only from the parsed DOM. The file on disk stays
                  // unchanged.
                  entry.getParentNode().removeChild(entry);
               }
            }
             
            return XMLUtil.serializeToBytes(dom, false, null);
        }
         else
         {
             return downloadUrl.getBytes();
         }
      }
      return null;
   }

}
