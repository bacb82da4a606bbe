/*
 * Marks the publication date field invalid when it is empty while scenario2 is selected.
 */
package com.esri.a4i.soe.config.common;

public class MetadataPublicationDateValidator extends ServicePropertiesValidator
{

	/**
	 * The lookup key is "metadataDate", matched as a component name prefix and also used as the
	 * message key for the field's label.
	 */
	private static String metadataPublicationDate = "metadataDate";

	public MetadataPublicationDateValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper)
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
		return metadataPublicationDate;
	}
}
