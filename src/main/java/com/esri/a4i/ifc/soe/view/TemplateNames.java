/*
 * Holds the string keys under which the view service's XSLT templates are registered with the
 * template engine. The private constructor keeps it from being instantiated.
 */
package com.esri.a4i.ifc.soe.view;

public final class TemplateNames {

    public static final String VIEWSERVICE_CAPBILITIES_FILTER =
        "ViewServiceCapabilitiesFilter";
    public static final String VIEWSERVICE_GETSTYLES_FILTER =
        "ViewServiceGetStylesFilter";
    public static final String VIEWSERVICE_SLD_BODY_FILTER =
        "ViewServiceSLD_BODYFilter";

    /**
     * The two GetFeatureInfo keys have values that begin with FeatureDownloadService rather than
     * ViewService.
     */
    public static final String VIEWSERVICE_GETFEATUREINFO_GETFEATURE_REQUEST_FILTER =
        "FeatureDownloadServiceGetFeatureRequestFilter";
    public static final String VIEWSERVICE_GETFEATUREINFO_GETFEATURE_RESPONSE_FILTER =
        "FeatureDownloadServiceGetFeatureResponseFilter";
    
    public static final String VIEWSERVICE_GETSCHEMAEXTENSION_FILTER =
    		"ViewServiceGetSchemaExtensionFilter";

    private TemplateNames() {
        super();
    }
    
}
