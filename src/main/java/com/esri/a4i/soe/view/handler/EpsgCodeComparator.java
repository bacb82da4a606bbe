/*
 * Orders coordinate reference system codes ascending by numeric code, and falls back to comparing
 * toString text for any other pair.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.common.CRSCode;

import java.util.Comparator;

public class EpsgCodeComparator implements Comparator {

    @Override
    public int compare(Object first, Object second) {
        if (first instanceof CRSCode && second instanceof CRSCode) {
            // Numeric comparison puts 4258 before 25832; text comparison would order them the
            // other way.
            if (((CRSCode) first).getCode() < ((CRSCode) second).getCode()) {
                return -1;
            } else if (((CRSCode) first).getCode() > ((CRSCode) second).getCode()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return first.toString().compareTo(second.toString());
        }
    }

}
