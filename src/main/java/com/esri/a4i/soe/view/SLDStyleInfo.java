package com.esri.a4i.soe.view;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A named SLD user style of one layer.
 */
public abstract class SLDStyleInfo {

    private static final String SLD_NS = "http://www.opengis.net/sld";

    private String name;
    private String title;
    private String layerName;
    private Node userStyleNode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    /**
     * The sld:UserStyle element.
     */
    public Node getUserStyleNode() {
        return userStyleNode;
    }

    public void setUserStyleNode(Node userStyleNode) {
        this.userStyleNode = userStyleNode;
    }

    /**
     * Builds a new sld:NamedLayer element for this style, in the document of the user style:
     * its first child is sld:Name holding the layer name, followed by a copy of the user style.
     * The user style itself stays where it is.
     */
    public Node getNamedLayerNode() {
        Document doc = userStyleNode.getOwnerDocument();
        Element namedLayer = doc.createElementNS(SLD_NS, "sld:NamedLayer");
        Element nameElement = doc.createElementNS(SLD_NS, "sld:Name");
        nameElement.setTextContent(layerName);
        namedLayer.appendChild(nameElement);
        namedLayer.appendChild(userStyleNode.cloneNode(true));
        return namedLayer;
    }
}
