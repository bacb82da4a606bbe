/*
 * Builds the REST schema JSON for the predefined dataset download service once, in the
 * constructor, and keeps it as a string that getSchema returns. The root resource gets an
 * openSearch operation and two child resources: the top-level download service atom and a
 * collection of dataset atoms. The collection's own resources array starts empty.
 */
package com.esri.a4i.soe.atom;

import com.esri.a4i.soe.api.InspireServiceRESTSchema;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.ServerUtilities;

public class InspirePredefinedDatasetDownloadServiceRESTSchema extends InspireServiceRESTSchema 
{
   public final static String DATASETS_ATOM = "datasetsAtom";
   public final static String SERVICE_ATOM = "downloadServiceAtom";

   private String schema;

   public InspirePredefinedDatasetDownloadServiceRESTSchema()
   {
      super(null);
      // The schema is built once here, so later calls to getSchema all return this same string.
      this.schema = createSchema();
   }

   private String createSchema() 
   {
      JSONObject serviceRootResource = this.createRootResource();
      this.addServiceOperation(serviceRootResource);
      addResources(serviceRootResource);
      return serviceRootResource.toString();
   }

   @Override
   protected JSONObject createServiceOperation() 
   {
      String operationName = "openSearch";
      String parameterList = this.getServiceParameters();
      String supportedOutputFormatsList = "xml";
      boolean postOnly = false;
      // postOnly false lets the operation be called with GET as well; xml is the only output
      // format offered.
      JSONObject operation = ServerUtilities.createOperation(operationName, parameterList,
            supportedOutputFormatsList, postOnly);
      return operation;
   }

   private void addResources(JSONObject rootResource) 
   {
      JSONArray resources = new JSONArray();
      addDownloadServiceResource(resources);
      addDataSetResources(resources);
      // The order of the calls fixes the order in the output: the service atom comes first, then
      // the dataset collection.
      rootResource.put("resources", resources);
   }

   private void addDownloadServiceResource(JSONArray resourcesArray) 
   {
      JSONObject dataSetAtomFiles = createResource(SERVICE_ATOM, "Top level download service atom file");
      resourcesArray.put(dataSetAtomFiles);
   }

   private void addDataSetResources(JSONArray resourcesArray) 
   {
      JSONObject dataSetAtomFiles = createCollectionResource(DATASETS_ATOM, "All dataset atom files");
      JSONArray datasetFeedsSubResource = new JSONArray();
      // The empty array still gives the collection a resources key, with no entries in it.
      dataSetAtomFiles.put("resources", datasetFeedsSubResource);
      resourcesArray.put(dataSetAtomFiles);
   }

   @Override
   public String getSchema() 
   {
      return schema;
   }

   @Override
   protected String getServiceDescription() 
   {
      return "esri ArcGIS for INSPIRE - Atom Predefined Dataset Download";
   }

   @Override
   protected String getServiceName() 
   {
      return "InspirePredefinedDatasetDownload";
   }

   @Override
   protected String getServiceParameters() 
   {
      // Six comma-separated names: q, the code and namespace of the dataset identifier, crs,
      // language and type.
      return "q,spatial_dataset_identifier_code,spatial_dataset_identifier_namespace,"
            + "crs,language,type";
   }

}
