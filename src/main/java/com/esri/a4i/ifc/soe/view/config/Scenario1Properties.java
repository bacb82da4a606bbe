/*
 * Lists the property-name prefixes that belong to scenario 1 and tests a property key against
 * them.
 */
package com.esri.a4i.ifc.soe.view.config;

public enum Scenario1Properties
{
    metadataurl;

    public static boolean isScenario1Property(String propertyKey)
    {
        for(Scenario1Properties propertyName : Scenario1Properties.values())
        {
            // The key is lowercased before the prefix test, so "MetadataURL_x" matches
            // metadataurl; a null key throws.
            if(propertyKey.toLowerCase().startsWith(propertyName.toString()))
            {
                return true;
            }
        }

        return false;
    }
}
