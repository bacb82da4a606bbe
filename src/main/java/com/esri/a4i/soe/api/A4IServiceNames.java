/*
 * Holds the publishable name, display name and description of each service extension, plus a set
 * of the four publishable names that isA4IService checks against; display names and descriptions
 * are not in that set.
 */
package com.esri.a4i.soe.api;

import java.util.HashSet;
import java.util.Set;

/**
 * Names of the ArcGIS for INSPIRE SOEs. Here you specifiy the publishable name,
 * displayname and detailed description of each SOE.
 * 
 */
public final class A4IServiceNames {
    
    /**
     * Private so the class is never instantiated; it only offers static members.
     */
    private A4IServiceNames() {
    }

    public static final String VIEW_SERVICE_SOE_NAME = "InspireView";
    public static final String VIEW_SERVICE_DISPLAY_NAME = "INSPIRE View";
    public static final String VIEW_SERVICE_DESCRIPTION = "esri ArcGIS for INSPIRE - INSPIRE View";
    
    public static final String PREDEFINED_DATASET_DOWNLOAD_SERVICE_SOE_NAME = "InspirePredefinedDatasetDownload";
    public static final String PREDEFINED_DATASET_DOWNLOAD_DISPLAY_NAME = "INSPIRE Atom Predefined Dataset Download";
    public static final String PREDEFINED_DATASET_DOWNLOAD_DESCRIPTION = "esri ArcGIS for INSPIRE - Atom Predefined Dataset Download";
    
    public static final String FEATURE_DOWNLOAD_SERVICE_SOE_NAME = "InspireFeatureDownload";
    public static final String FEATURE_DOWNLOAD_DISPLAY_NAME = "INSPIRE Feature Download";
    public static final String FEATURE_DOWNLOAD_DESCRIPTION = "esri ArcGIS for INSPIRE - INSPIRE Feature Download";
    
    public static final String ECHO_SERVICE_SOE_NAME = "Echo";
    public static final String ECHO_SERVICE_DISPLAY_NAME = "EchoService";
    public static final String ECHO_SERVICE_DESCRIPTION = "esri ArcGIS for INSPIRE - EchoService for testing purposes";
    

    /**
     * Filled once by the static block at class load and never changed afterwards.
     */
    private static Set<String> allServiceNames = new HashSet<String>();
    
    static {
        allServiceNames.add(ECHO_SERVICE_SOE_NAME);
        allServiceNames.add(VIEW_SERVICE_SOE_NAME);
        allServiceNames.add(FEATURE_DOWNLOAD_SERVICE_SOE_NAME);
        allServiceNames.add(PREDEFINED_DATASET_DOWNLOAD_SERVICE_SOE_NAME);
    }
    
    /**
     * Exact, case-sensitive lookup: "InspireView" gives true, while "inspireview" or the display
     * name "INSPIRE View" gives false; null gives false.
     */
    public static boolean isA4IService(String soename){
        return allServiceNames.contains(soename);
    }
    
}
