package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageUtil;

import java.util.Locale;

/**
 * A {@link ConfigurationProperties} decorator for wrapping another
 * {@link ConfigurationProperties} (delegate).<br />
 * It decorates the {@link #getValue(Locale, String)} and {@link #setValue(Locale, String, String)}
 * methods to wrap the property key in the pre/post fixes.
 */
public class PrePostFixConfigurationPropertiesDecorator implements ConfigurationProperties
{
	private ConfigurationProperties m_delegate;
	private String m_preFix = "";
	private String m_postFix = "";

	/**
	 * Creates a new {@link ConfigurationProperties} decorator.
	 * 
	 * @param preFix
	 *            (can be null)
	 * @param postFix
	 *            (can be null)
	 * @param delegate
	 *            ({@link ConfigurationProperties} to wrap)
	 */
	public PrePostFixConfigurationPropertiesDecorator(String preFix, String postFix, ConfigurationProperties delegate)
	{
		if (delegate == null)
		{
			throw new IllegalArgumentException("'delegate' must not be null!");
		}
		// A null prefix or postfix becomes "" and adds nothing to the key.
		m_preFix = preFix == null ? "" : preFix;
		m_postFix = postFix == null ? "" : postFix;

		m_delegate = delegate;
	}

	@Override
	public String getValue(Locale locale, String key)
	{
		return m_delegate.getValue(locale, createPrePostFixKey(key));
	}

	@Override
	public void setValue(Locale locale, String key, String value)
	{
		m_delegate.setValue(locale, createPrePostFixKey(key), value);
	}

	/**
	 * A null key passes through unchanged. This keeps the delegate's setValue(locale, null, ...)
	 * handling for a whole locale. Prefix "wms." and key "title" give "wms.title".
	 */
	protected String createPrePostFixKey(String key)
	{
		if (key == null)
		{
			return key;
		}
		return MessageUtil.formatMessage("{0}{1}{2}", new Object[] { m_preFix, key, m_postFix });
	}
}
