/*
 * Has no fields or methods beyond an empty public constructor.
 */
package com.esri.a4i.soe.config.atom;

public class OpenSearchDescriptionProcessor   {

	public OpenSearchDescriptionProcessor() {
	}

}
