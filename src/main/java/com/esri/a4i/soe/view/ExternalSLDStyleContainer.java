package com.esri.a4i.soe.view;

/**
 * Container to hold a list of <code>SLDStyleInfo</code>.
 */
public class ExternalSLDStyleContainer extends SLDStyleContainer {

   /**
    * Returns a new <code>SLDStyleContainer</code> with SLDStyleInfos which are assigned to the provided layer.
    * 
    * @param layerName not null
    * @return <code>SLDStyleContainer</code>
    */
   public ExternalSLDStyleContainer getForLayer(String layerName) {
      ExternalSLDStyleContainer cont = new ExternalSLDStyleContainer();
      for (SLDStyleInfo style : this.getStyles()) {
         if (layerName.equals(style.getLayerName())) {
            cont.add(style);
         }
      }
      return cont;
   }


   /**
    * Returns a new <code>SLDStyleContainer</code> with SLDStyleInfos which have the specified stylename.
    * 
    * @param styleName not null
    * @return <code>SLDStyleContainer</code>
    */
   public ExternalSLDStyleContainer getForName(String styleName) {
      ExternalSLDStyleContainer cont = new ExternalSLDStyleContainer();
      for (SLDStyleInfo style : this.getStyles()) {
         if (styleName.equals(style.getName())) {
            cont.add(style);
         }
      }
      return cont;
   }

}
