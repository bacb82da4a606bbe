/*
 * Flags the publication date field invalid when the text field named with prefix metadatadate is
 * empty and scenario2 is selected; otherwise an empty date passes.
 */
package com.esri.a4i.ifc.soe.common.config;

/**
 * Validates the metadata publication date property.
 */
public class MetadataPublicationDateValidator extends ServicePropertiesValidator {

    private static String metadataPublicationDate = "metadatadate";

    public MetadataPublicationDateValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
        super(sw, componentsWrapper);
    }

    @Override
    protected boolean isFieldInvalid() {
        return isFieldEmpty() && isScenario2Selected();
    }

    @Override
    protected String getPropertyName() {
        return metadataPublicationDate;
    }

}
