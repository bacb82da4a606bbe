/*
 * Flags the metadata URL field invalid when it is empty while scenario1, not scenario2 as in the
 * other metadata checks, is selected.
 */
package com.esri.a4i.ifc.soe.common.config;

/**
 * Validates the metadataURL property.
 */
public class MetadataUrlValidator extends ServicePropertiesValidator {

    private static String metadataUrlProperty = "metadataurl";

    public MetadataUrlValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
        super(sw, componentsWrapper);
    }

    @Override
    protected boolean isFieldInvalid() {
        return isFieldEmpty() && isScenario1Selected();
    }

    @Override
    protected String getPropertyName() {
        return metadataUrlProperty;
    }
}
