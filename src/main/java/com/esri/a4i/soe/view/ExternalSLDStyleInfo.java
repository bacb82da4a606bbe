package com.esri.a4i.soe.view;

import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.text.MessageFormat;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

public class ExternalSLDStyleInfo extends SLDStyleInfo {

   private String fileName;
   private String filePath;
   private WorkspaceAnalyzer analyzer;

   public ExternalSLDStyleInfo(final String fileName, final String filePath, final String name,
	    final String title, final String layerName, WorkspaceAnalyzer analyzer) {

      super();

      if ((name == null) || (name.length() == 0)) {
         throw new IllegalArgumentException("'name' must not be null or empty");
      }
      if ((layerName == null) || (layerName.length() == 0)) {
         throw new IllegalArgumentException("'layerName' must not be null or empty!");
      }
      this.fileName = fileName;
      this.filePath = filePath;
      setName(name);
      setTitle((title == null) || (title.length() == 0) ? name : title);
      setLayerName(layerName);
      this.analyzer = analyzer;
   }

   public String getFileName() {
      return fileName;
   }

   public String getFilePath() {
      return filePath;
   }


   public void setUserStyleNode(Node userStyleNode, IWorkspace workspace) {
      setUserStyleNode(replaceLabelPropertyWithLayerType(userStyleNode, workspace));
   }


   /**
    * Replaces the String "{0}" with the geometry type of the layer just in this node if a UserStyle has a placeholder at
    * the PropertyName of a TextSymbolizer Label element. Added later on into TextSymbolizer style
    * 
    * <pre>
    *  &lt;sld:Label&gt;
    *  	&lt;ogc:PropertyName&gt;{0}.LN_FILE_FL&lt;/ogc:PropertyName&gt;
    *  &lt;/sld:Label&gt;
    *                
    * </pre>
    * 
    * @param userStyleNode
    * @return Node a new userStyleNode for layer type
    */

   private Node replaceLabelPropertyWithLayerType(final Node userStyleNode, IWorkspace workspace) {
      final SimpleNamespaceContext nsCtx = new SimpleNamespaceContext();
      nsCtx.add("sld", "http://www.opengis.net/sld");
      nsCtx.add("ogc", "http://www.opengis.net/ogc");
      final Node labelPropertyNode = getLabelPropertyNameNode(userStyleNode, nsCtx);
      if (labelPropertyNode != null) {
         final String labelProperty = labelPropertyNode.getTextContent();
         if (labelProperty.contains("{0}")) {
            // reconstruct for linebased or pointbased labels!
            final Node geometryAwareUserStyleNode = userStyleNode.cloneNode(true);
            final String labelPropertyName = MessageFormat.format(labelProperty, getGeometryTypePostfix());
            // the labelPropertyName must be qualified e.g.
            // "SCHUTZGEBIET_PT.Name"
            String qualifiedLabelProperty = qualifyLabelProperty(labelPropertyName, workspace);
            
            final Node geometryAwareLabelPropertyNode = getLabelPropertyNameNode(geometryAwareUserStyleNode, nsCtx);
            geometryAwareLabelPropertyNode.setTextContent(qualifiedLabelProperty);
            return geometryAwareUserStyleNode;
         }
      } 
   
      return userStyleNode;
   }

 

   /**
    * gets the geomTypePostfix for the layer.
    * 
    * @return geomType e.g.. "PT" or empty string ("")
    */
   private String getGeometryTypePostfix() {
      if (isGroupLayer()) {
         return "";
      } else {
         return getLayerName().substring(getLayerName().lastIndexOf('.') + 1);
      }
   }

  

   private boolean isGroupLayer() {
      String postfix = getLayerName().substring(getLayerName().lastIndexOf('.') + 1);
      return postfix.length() > 2;
   }


   /**
    * <pre>
    * Change the provided label properties e.g. Text field
    * 
    *  from:
    *  	SCHUTZGEBIET_PT.Name
    *   to:
    *   	XX.K91_D1.SCHUTZGEBIET_PT.Name
    * </pre>
    * 
    * @param labelPropertyName
    * @return the qualified label property, or the given one if it has more than two parts
    */

   private String qualifyLabelProperty(String labelPropertyName, IWorkspace workspace) {
      String[] objects = labelPropertyName.split("\\.");
      // if there are 1 or 2 objects in the labelProperty, take the first object and
      // construct the fully qualified layername
      if (objects.length == 1) {
         return analyzer.qualifyTableName(objects[0]);
      } else if (objects.length == 2) {
         String qualifyTableName = analyzer.qualifyTableName(objects[0]);
         return qualifyTableName + "." + objects[1];
      } else {
         return labelPropertyName;
      }
      

   }

   private Node getLabelPropertyNameNode(final Node userStyleNode, NamespaceContext nsCtx) {
      String xpath = "./sld:FeatureTypeStyle/*/sld:TextSymbolizer/sld:Label/ogc:PropertyName";
      return XMLUtil.findNode(userStyleNode, xpath, nsCtx);
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ExternalSLDStyleInfo [name=");
      builder.append(getName());
      builder.append(", title=");
      builder.append(getTitle());
      builder.append(", layerName=");
      builder.append(getLayerName());
      builder.append(", fileName=");
      builder.append(fileName);
      builder.append(", filePath=");
      builder.append(filePath);
      builder.append("]");
      return builder.toString();
   }

}
