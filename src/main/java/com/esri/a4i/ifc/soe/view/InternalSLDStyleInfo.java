/*
 * Holds an internally defined SLD user style with its text labels stripped. The constructor stores
 * a deep copy of the given node and then detaches each sld:TextSymbolizer found in it, so the
 * caller's node is not modified.
 */
package com.esri.a4i.ifc.soe.view;

import com.esri.a4i.ifc.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.ifc.soe.common.xml.XMLUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InternalSLDStyleInfo extends SLDStyleInfo {
	public InternalSLDStyleInfo(final String name, final String title, final String layerName, final Node userStyle) {
		super();
		setName(name);
		setTitle(title);
		setLayerName(layerName);
		// The copy must be stored before removeTextSymbolizer runs, because the removal reads the
		// stored node back through getUserStyleNode.
		setUserStyleNode(userStyle.cloneNode(true));
		removeTextSymbolizer();
	}

	private void removeTextSymbolizer() {
		SimpleNamespaceContext nsCtx = new SimpleNamespaceContext();
		nsCtx.add("sld", "http://www.opengis.net/sld");
		nsCtx.add("ogc", "http://www.opengis.net/ogc");
		removeRuleNodesWithTextSymbolizer(nsCtx);
	}

	private void removeRuleNodesWithTextSymbolizer(final SimpleNamespaceContext nsCtx) {
		NodeList textSymbolizer = XMLUtil.findNodes(getUserStyleNode(), "//sld:TextSymbolizer", nsCtx);
		for (int i = 0; i < textSymbolizer.getLength(); i++) {
			Node textSymbolizerNode = textSymbolizer.item(i);
			// Only the TextSymbolizer element is detached; the rule that contains it stays in the
			// style.
			textSymbolizerNode.getParentNode().removeChild(textSymbolizerNode);
		}
	}
}
