/*
 * Holds the property-name prefixes for scenario 1; a key matches when its lowercased form starts
 * with a constant, so "metadataUrl_1" matches metadataurl.
 */
package com.esri.a4i.soe.config.view;

public enum Scenario1Properties {
	
	metadataurl;

	public static boolean isScenario1Property(String propertyKey) {
		for(Scenario1Properties propertyName: Scenario1Properties.values()){
			if(propertyKey.toLowerCase().startsWith(propertyName.toString())){
				return true;
			}
		}
		return false;
	}

}
