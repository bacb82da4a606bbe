/*
 * Makes a style entry from an SLD UserStyle node with its text symbolizers stripped, so rendering
 * with this style draws no labels. The constructor deep-copies the node and then removes each
 * TextSymbolizer element that the XPath search finds in that copy.
 */
package com.esri.a4i.soe.view;

import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.XMLUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an internal SLD style info.
 * <p>
 * This class removes the TextSymbolizer elements from a copy of the contained user style.
 */
public class InternalSLDStyleInfo extends SLDStyleInfo {

    public InternalSLDStyleInfo(String name, String title, String layerName, Node userStyleNode) {
        this.setName(name);
        this.setTitle(title);
        this.setLayerName(layerName);
        // The clone must come before removeTextSymbolizer, which edits getUserStyleNode() in
        // place; the caller's node is left unchanged.
        this.setUserStyleNode(userStyleNode.cloneNode(true));

        removeTextSymbolizer();
    }

    private void removeTextSymbolizer() {
        SimpleNamespaceContext nsCtx = new SimpleNamespaceContext();
        nsCtx.add("sld", "http://www.opengis.net/sld");
        nsCtx.add("ogc", "http://www.opengis.net/ogc");

        removeRuleNodesWithTextSymbolizer(nsCtx);
    }

    private void removeRuleNodesWithTextSymbolizer(SimpleNamespaceContext nsCtx) {
        NodeList textSymbolizer = XMLUtil.findNodes(getUserStyleNode(), "//sld:TextSymbolizer", nsCtx);
        for (int i=0; i<textSymbolizer.getLength(); i++) {
            Node textSymbolizerNode = textSymbolizer.item(i);
            // Only the TextSymbolizer element itself is detached; its enclosing Rule stays in the
            // style.
            textSymbolizerNode.getParentNode().removeChild(textSymbolizerNode);
        }
    }

}
