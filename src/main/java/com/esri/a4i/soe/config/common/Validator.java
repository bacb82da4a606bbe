package com.esri.a4i.soe.config.common;

import java.util.Locale;

/**
 * Interface for an object to check the validity of a value.
 */
public interface Validator {

    /**
     * Validate the value.
     *
     * @param info Element being modified.
     * @param propKey The property key for the field in the {@link MessageResources} parameter.
     * @param value The value to check.
     * @param locale The language-specific value of the property.
     * @throws ValidationException if the value is not valid.
     */
    void validate(ValidationInfo info, String propKey, String value, Locale locale) throws ValidationException;
}
