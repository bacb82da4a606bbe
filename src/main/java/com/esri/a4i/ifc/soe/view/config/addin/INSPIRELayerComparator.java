/*
 * Orders layer-info rows by theme, then application schema, then one attribute chosen at
 * construction: the layer name by default, the layer title, or the title translated through the
 * given message resources. Both arguments are cast to LayerInfoRow, so the type parameter must
 * hold such rows.
 */
package com.esri.a4i.ifc.soe.view.config.addin;

import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.common.LayerInfoRow;

import java.util.Comparator;

public class INSPIRELayerComparator<T> implements Comparator<T> {
	
	public static final int DEC_TITLE = 0;
	public static final int DEC_NAME = 1;
	public static final int DEC_TITLE_TRANSLATED = 2;	

	private int finalDecision = DEC_NAME;
	private MessageResources messages;
	
	public INSPIRELayerComparator() {
	}
	
	/**
	 * An unknown decision type leaves rows tied once theme and schema match; messages is read only
	 * for the translated title.
	 */
	public INSPIRELayerComparator( int decisionType , MessageResources messages) {
		this.finalDecision = decisionType;
		this.messages = messages;
	}
	
	@Override
	public int compare(T o1, T o2) {
		final LayerInfoRow a = (LayerInfoRow) o1;
		final LayerInfoRow b = (LayerInfoRow) o2;
		int c;
		c = a.getTheme().compareTo(b.getTheme());
		if (c != 0)
			return c;
		c = a.getAppSchema().compareTo(b.getAppSchema());
		if (c != 0)
			return c;
		// final decision by the configured attribute
		if ( finalDecision == DEC_NAME ) return a.getLayerName().compareTo(b.getLayerName());
		if (   finalDecision== DEC_TITLE ) return a.getLayerTitle().compareTo(b.getLayerTitle());
		if (   finalDecision== DEC_TITLE_TRANSLATED )	  return a.getLayerTitleTranslated(messages).compareTo(b.getLayerTitleTranslated(messages));
		return 0;
	}

}
