/*
 * Marks the metadata contact organisation field invalid only when it is empty and scenario2 is
 * selected, so an empty organisation passes whenever scenario2 is not selected.
 */
package com.esri.a4i.soe.config.common;

public class MetadataContactOrganisationValidator extends ServicePropertiesValidator
{
	private static String metadataContactOrganisation = "metadataContactOrganisation";

	public MetadataContactOrganisationValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper)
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
		return metadataContactOrganisation;
	}
}
