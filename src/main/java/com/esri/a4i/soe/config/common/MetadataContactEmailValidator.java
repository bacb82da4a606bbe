/*
 * Marks the metadata contact email field invalid when its text is empty while the scenario2 radio
 * button is selected; otherwise the check passes.
 */
package com.esri.a4i.soe.config.common;

public class MetadataContactEmailValidator extends ServicePropertiesValidator
{
	private static String metadataContactEmail = "metadataContactEmail";

	public MetadataContactEmailValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper)
	{
		super(sw, componentsWrapper);
	}

	@Override
	protected boolean isFieldInvalid()
	{
		return isFieldEmpty() && isScenario2Selected();
	}

	@Override
	protected String getPropertyName()
	{
		return metadataContactEmail;
	}
}
