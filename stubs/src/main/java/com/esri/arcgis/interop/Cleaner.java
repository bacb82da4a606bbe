/* Stand-in for the host API (com.esri.arcgis.interop.Cleaner): releases COM objects; nothing to release here. */
package com.esri.arcgis.interop;

public class Cleaner {

    public static void release(Object o) {
    }
}
