/*
 * Names of configuration properties: supported and default languages, installation home, base URL,
 * online resource, feature types, WMS layer naming, an external GetFeatureInfo service,
 * capabilities scenario, GEMET themes and the conformity statement.
 */
package com.esri.a4i.ifc.soe.common;

public interface ConfigKeys {

    String SUPPORTED_LANGUAGES = "supported.languages";
    String DEFAULT_LANGUAGE = "default.language";
    String INSTALLATION_HOME = "ifc.installation.home";
    String BASE_URL = "ifc.base.url";
    String ONLINE_RESOURCE = "service.onlineResource";
    String SUPPORTED_FEATURETYPES = "supported.featuretypes";
    String WMS_USES_LAYERNAMES = "wms.uses.layernames";
    String EXTERNAL_GETFEATUREINFO_SERVICE = "external.getfeatureinfoservice";
    String SERVICE_CAPS_SCENARIO="service.caps.scenario";
    String GEMET_THEMES = "service.gemet.themes";
    String CONFORMITY_DEGREE = "conformitystatement";
}
