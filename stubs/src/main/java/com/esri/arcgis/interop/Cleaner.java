/* Stand-in for the host API (com.esri.arcgis.interop.Cleaner): only the members this project calls. */
package com.esri.arcgis.interop;

public class Cleaner {

    public static void release(Object o) {
        throw new UnsupportedOperationException("Cleaner.release");
    }

}
