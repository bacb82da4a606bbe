/*
 * Implements that contract without storage: setParameter ignores its input and getParameter
 * returns null for any name.
 */
package com.esri.a4i.soe.common.rest.params;

public class RESTParams implements IRESTParams
{
    @Override
    public void setParameter(String name, String value)
    {

    }

    @Override
    public String getParameter(String name)
    {
        return null;
    }
}
