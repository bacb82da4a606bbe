/*
 * Sorts CRSCode objects by numeric code, and any other pair of objects by their toString text.
 */
package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.common.CRSCode;

import java.util.Comparator;

public class EpsgCodeComparator implements Comparator {

   public int compare(Object o1, Object o2) {
       if (o1 instanceof CRSCode && o2 instanceof CRSCode) {
           if (((CRSCode)o1).getCode() < ((CRSCode)o2).getCode()) return -1;
           if (((CRSCode)o1).getCode() > ((CRSCode)o2).getCode()) return 1;
           return 0;
       }

       // A pair that mixes a CRSCode with another type is compared by string, and a null argument
       // throws NullPointerException.
       return o1.toString().compareTo(o2.toString());
   }


}
