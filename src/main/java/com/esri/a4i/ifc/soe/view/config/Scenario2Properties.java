/*
 * Lists the property-name prefixes that belong to scenario 2, and the check returns true when a
 * key starts with any of them.
 */
package com.esri.a4i.ifc.soe.view.config;

public enum Scenario2Properties
{
    metadataurl, metadatadate, metadata_contact_organisation, metadata_contact_email, conformitydate,
    dateofcreation, dateoflastrevision, dateofpublication, temporalextentindividual, temporalextentbegin, temporalextentend;

    public static boolean isScenario2Property(String propertyKey)
    {
        for(Scenario2Properties propertyName : Scenario2Properties.values())
        {
            // The test is a prefix match on the lowercased key, so a name such as "dateOfCreation
            // required='true'" matches dateofcreation.
            if(propertyKey.toLowerCase().startsWith(propertyName.toString()))
            {
                return true;
            }
        }

        return false;
    }

}
