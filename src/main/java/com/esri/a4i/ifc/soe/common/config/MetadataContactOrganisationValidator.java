/*
 * Flags the metadata contact organisation field invalid only when its text field is empty and
 * scenario2 is selected; the property name also serves as the message key for the field's label in
 * the error text.
 */
package com.esri.a4i.ifc.soe.common.config;

/**
 * Validates the metadata contact organisation property.
 */
public class MetadataContactOrganisationValidator extends ServicePropertiesValidator {

    private static String metadataContactOrganisation = "metadata_contact_organisation";

    public MetadataContactOrganisationValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
        super(sw, componentsWrapper);
    }

    @Override
    protected boolean isFieldInvalid() {
        return (isFieldEmpty() && isScenario2Selected());
    }

    @Override
    protected String getPropertyName() {
        return metadataContactOrganisation;
    }

}
