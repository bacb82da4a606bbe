package com.esri.a4i.ifc.soe.common.config;

import java.util.Locale;

/**
 * Validates value against REQUIRED property. If value is empty and
 * REQUIRED property is set to true a exception will thrown.
 * 
 */
public class RequiredValidator implements Validator {

    @Override
    public void validate(ValidationInfo info, String key, String value, Locale locale) throws ValidationException {
        // Only an empty string fails. A null value passes even when the value is required.
        if (info.isRequired() && value != null && value.length() == 0) {
            throw new ValidationException("validation.value.required", key);
        }
    }

}
