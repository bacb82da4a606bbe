package com.esri.a4i.soe.config.common;

import java.util.Locale;

/**
 * Validate that a non-null {@code value} is not empty if {@link ValidationInfo#isRequired()}.
 */
public class RequiredValidator implements Validator
{
	@Override
	public void validate(ValidationInfo info, String key, String value, Locale locale) throws ValidationException
	{
		// Only an empty string fails; a null value passes.
		if (info.isRequired() && value != null && value.length() == 0)
		{
			throw new ValidationException("validation.value.required", key);
		}
	}

}
