/*
 * Marks the metadata URL field invalid when it is empty while scenario1 is selected, unlike the
 * contact and date checks, which depend on scenario2.
 */
package com.esri.a4i.soe.config.common;

public class MetadataUrlValidator extends ServicePropertiesValidator
{

	private static String metadataUrlProperty = "metadataUrl";

	public MetadataUrlValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper)
	{
		super(sw, componentsWrapper);
	}

	@Override
	protected boolean isFieldInvalid()
	{
		return isFieldEmpty() && isScenario1Selected();
	}

	@Override
	protected String getPropertyName()
	{
		return metadataUrlProperty;
	}
}
