/*
 * Filters the held SLD styles into new containers, keeping the styles whose layer name, or whose
 * style name, equals the given value. The source container is left unchanged, and a container with
 * no styles is returned when nothing matches.
 */
package com.esri.a4i.ifc.soe.view;

import java.util.Iterator;

/**
 * Container for external (from sld files) parsed SLD styles
 * @see ExternalSLDStyleInfo
 */
public class ExternalSLDStyleContainer extends SLDStyleContainer {

	public ExternalSLDStyleContainer getForLayer(final String layerName) {
		ExternalSLDStyleContainer cont = new ExternalSLDStyleContainer();
		for (Iterator<SLDStyleInfo> iterator = getStyles().iterator(); iterator.hasNext();) {
			SLDStyleInfo style = iterator.next();
			// The argument's equals is called, so a null layerName throws NullPointerException,
			// while styles whose layer name is null are just skipped.
			if(layerName.equals(style.getLayerName())) {
				cont.add(style);
			}
		}
		return cont;
	}

	public ExternalSLDStyleContainer getForName(final String styleName) {
		ExternalSLDStyleContainer cont = new ExternalSLDStyleContainer();
		for (Iterator<SLDStyleInfo> iterator = getStyles().iterator(); iterator.hasNext();) {
			SLDStyleInfo style = iterator.next();
			if(styleName.equals(style.getName())) {
				cont.add(style);
			}
		}
		return cont;
	}
}
