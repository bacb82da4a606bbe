package com.esri.a4i.soe.config.common;

/**
 * Validate that spatial dataset identifier namespace is not empty.
 */
public class SpatialIdentifierNamespaceValidator extends ServicePropertiesValidator
{
	/**
	 * Creates a new instance of SpatialIdentifierNamespaceValidator.
	 * @param sw
	 * @param componentsWrapper
	 */
	public SpatialIdentifierNamespaceValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper)
	{
		super(sw, componentsWrapper);
	}
	
	private static String inspireSpatialDatasetIdentifierNamespace = "inspireSpatialDatasetIdentifierNamespace";
	
	@Override
	protected String getPropertyName()
	{
		return inspireSpatialDatasetIdentifierNamespace;
	}
	
	@Override
	protected boolean isFieldInvalid()
	{
		// This field is required in every scenario, unlike the metadata validators that check the
		// selected scenario.
		return isFieldEmpty();
	}
}
