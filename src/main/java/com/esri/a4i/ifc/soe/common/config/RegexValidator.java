package com.esri.a4i.ifc.soe.common.config;

import java.util.Locale;

/**
 * Validates value against regular expression. If value could NOT validated, a
 * exception will thrown.
 * 
 */
public class RegexValidator implements Validator {

    @Override
    public void validate(ValidationInfo info, String key, String value, Locale locale) throws ValidationException {
        String regex = info.getRegex();
        // An empty value or an empty or missing regex skips the check. String.matches requires the
        // whole value to match.
        if (regex != null && regex.length() > 0 && value.length() > 0 && !value.matches(regex)) {
            throw new ValidationException("validation.value.notmatch", key, value, regex);
        }
    }

}
