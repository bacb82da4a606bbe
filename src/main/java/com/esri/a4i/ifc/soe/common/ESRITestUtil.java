/*
 * Starts the ArcObjects engine for tests: it walks the installed versions looking for product code
 * 5, loads the one it settles on, and then initializes with a fixed product code.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.arcgis.system.AoInitialize;
import com.esri.arcgis.system.EngineInitializer;
import com.esri.arcgis.version.IEnumVersions;
import com.esri.arcgis.version.VersionManager;

public class ESRITestUtil {
    public static void initEngine() throws Exception {
        EngineInitializer.initializeEngine();
        // Defaults used when the version list is empty at once.
        int c = 5; 
        String v = "10.0";

        VersionManager vm = new VersionManager();
        IEnumVersions[] ref = new IEnumVersions[1];
        vm.getVersions(ref);
        //walk the installed versions until product code 5 is found or the list ends
        do {
            int[] pcode = new int[1];
            String[] version = new String[1];
            String[] path = new String[1];
            ref[0].next(pcode, version, path);
            // An empty version string ends the list, leaving c and v at the last real entry or at
            // the defaults.
            if (!(version[0].length() > 0)) break;
            c = pcode[0];
            v = version[0];
        } while (c != 5);

        vm.loadVersion(c, v);
        new AoInitialize().initialize(30);
    }
}
