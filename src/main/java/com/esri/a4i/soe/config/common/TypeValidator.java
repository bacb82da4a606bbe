/*
 * Checks bounding-box coordinates: for types "bbox90" and "bbox180", the value must parse
 * completely as an English-format number within plus or minus 90 or 180, or a ValidationException
 * is thrown.
 */
package com.esri.a4i.soe.config.common;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Validator for checking the value according to its type.
 */
public class TypeValidator implements Validator {

    @Override
    public void validate(ValidationInfo info, String key, String value, Locale locale) throws ValidationException {
        if ("bbox90".equalsIgnoreCase(info.getType()) && isNotValidInRange(90D, value)) {
            throw new ValidationException("validation.value.double.90", key, value);
        } else if ("bbox180".equalsIgnoreCase(info.getType()) && isNotValidInRange(180D, value)) {
            throw new ValidationException("validation.value.double.180", key, value);
        }
    }

    private boolean isNotValidInRange(double bound, String value) {
        try {
            // Commas are rejected outright, since the English number format would otherwise read
            // them as grouping separators.
            if (value.contains(",")) {
                return true;
            }
            NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
            ParsePosition position = new ParsePosition(0);

            Number parse = format.parse(value, position);
            if (parse == null) {
                return true;
            }
            double input = parse.doubleValue();
            // Parsing stops at the first unreadable character without failing, so "45abc" yields
            // 45 at index 2; anything short of the full length is invalid.
            boolean parsePositionIsNotAtEnd = (position.getIndex() != value.length());
            return parsePositionIsNotAtEnd || !(input <= bound) || !(input >= -bound);
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
