/*
 * Declares a contract for setting and reading named string parameters.
 */
package com.esri.a4i.soe.common.rest.params;

public interface IRESTParams
{
    void setParameter(String name, String value);
    String getParameter(String name);
}
