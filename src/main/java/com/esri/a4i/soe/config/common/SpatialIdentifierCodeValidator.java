package com.esri.a4i.soe.config.common;

/**
 * Validate that spatial dataset identifier code is not empty.
 */
public class SpatialIdentifierCodeValidator extends ServicePropertiesValidator
{
	/**
	 * Creates a new instance of SpatialIdentifierCodeValidator.
	 * @param sw
	 * @param componentsWrapper
	 */
	public SpatialIdentifierCodeValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper)
	{
		super(sw, componentsWrapper);
	}
	
	private static String inspireSpatialDatasetIdentifierCode = "inspireSpatialDatasetIdentifierCode";
	
	@Override
	protected String getPropertyName()
	{
		return inspireSpatialDatasetIdentifierCode;
	}
	
	@Override
	protected boolean isFieldInvalid()
	{
		// This field is required in every scenario, unlike the metadata validators that check the
		// selected scenario.
		return isFieldEmpty();
	}
}
