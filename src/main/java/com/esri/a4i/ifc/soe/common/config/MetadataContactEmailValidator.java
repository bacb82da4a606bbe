/*
 * Flags the metadata contact email field invalid when the first text field whose name starts with
 * metadata_contact_email is empty while the scenario2 radio button is selected.
 */
package com.esri.a4i.ifc.soe.common.config;

/**
 * Validates the metadata contact email property.
 */
public class MetadataContactEmailValidator extends ServicePropertiesValidator {

    private static String metadataContactEmail = "metadata_contact_email";

    public MetadataContactEmailValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
        super(sw, componentsWrapper);
    }

    @Override
    protected boolean isFieldInvalid() {
        return isFieldEmpty() && isScenario2Selected();
    }

    @Override
    protected String getPropertyName() {
        return metadataContactEmail;
    }

}
