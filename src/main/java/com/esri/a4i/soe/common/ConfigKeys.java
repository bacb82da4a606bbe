package com.esri.a4i.soe.common;

/**
 * key values for properties of the INSPIRE server object extension.
 *
 */
public interface ConfigKeys
{
  /**
   * Property key names of the extension configuration. The values are used verbatim as lookup
   * keys.
   */
  public static final String CAPS_SCENARIO="scenario";
  public static final String SERVICE_CONFIG = "service";
  public static final String CONTACT_CONFIG = "contact";
  public static final String LAYERS_CONFIG = "layer";
  public static final String GEMET_THEMES="gemet";
  public static final String FEATURE_TYPE="featuretype";
  public static final String CAPABILITIES="capabilities";
}
