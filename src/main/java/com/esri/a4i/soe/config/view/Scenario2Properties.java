/*
 * Holds the lowercase property-name prefixes for scenario 2. isScenario2Property lowercases the
 * key and then tests each prefix, so "dateOfCreation_x" matches dateofcreation. The key must not
 * be null.
 */
package com.esri.a4i.soe.config.view;

public enum Scenario2Properties {

	metadataurl,
	metadatadate,
	metadatacontactorganisation,
	metadatacontactemail,
	conformitydate,
	dateofcreation,
	dateoflastrevision,
	dateofpublication,
	temporalextentindividual,
	temporalextentbegin,
	temporalextentend;

	public static boolean isScenario2Property(String propertyKey) {
		for(Scenario2Properties propertyName: Scenario2Properties.values()){
			if(propertyKey.toLowerCase().startsWith(propertyName.toString())){
				return true;
			}
			
		}
		return false;
	}
}
