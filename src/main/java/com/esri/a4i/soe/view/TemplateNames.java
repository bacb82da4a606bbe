package com.esri.a4i.soe.view;

/**
 * Provide a set of template names for referencing during rendering.
 *
 *
 */
public final class TemplateNames {
	
	/**
	 * Name of the template used to filter the incoming request before parsing.
	 */
	public static final String VIEWSERVICE_SLD_BODY_FILTER = "ViewServiceSLD_BODYFilter";
	/**
	 * Name of the template used to filter the outgoing request to the WFS server during a GetFeatureInfo request
	 */
	public static final String VIEWSERVICE_GETFEATUREINFO_GETFEATURE_REQUEST_FILTER = "FeatureDownloadServiceGetFeatureRequestFilter";
	/**
	 * Name of the template used to filter the incoming response during a GetFeatureInfo request
	 */
	public static final String VIEWSERVICE_GETFEATUREINFO_GETFEATURE_RESPONSE_FILTER = "FeatureDownloadServiceGetFeatureResponseFilter";
	/**
	 * Name of the alternative template used to filter the incoming response during a GetFeatureInfo request
	 */
	public static final String VIEWSERVICE_GETFEATUREINFO_GETFEATURE_RESPONSE_FILTER_V4 = "FeatureDownloadServiceGetFeatureResponseFilterV4";
	
	/**
	 * Name of the template used to filter the request during a GetSchemaExtension request.
	 */
	public static final String VIEWSERVICE_GETSCHEMAEXTENSION_FILTER = "ViewServiceGetSchemaExtensionFilter";
	
	/**
	 * Private so the class cannot be instantiated; it only holds constants. The string values, not
	 * the constant names, are the template names, so changing a value changes which template is
	 * looked up.
	 */
	private TemplateNames() { }
	
}
