/*
 * Rejects a non-empty value that does not match the configured regex; a null or empty regex, or an
 * empty value, always passes.
 */
package com.esri.a4i.soe.config.common;

import java.util.Locale;

/**
 * Validate the value against the {@link ValidationInfo#getRegex()}.
 */
public class RegexValidator implements Validator
{
	@Override
	public void validate(ValidationInfo info, String key, String value, Locale locale) throws ValidationException
	{
		final String regex = info.getRegex();
		// String.matches needs the whole value to match, so regex "[a-z]+" rejects "ab1"; value
		// must be non-null here.
		if (regex != null && regex.length() > 0 && value.length() > 0 && !value.matches(regex))
		{
			throw new ValidationException("validation.value.notmatch", key, value, regex);
		}
	}
}
