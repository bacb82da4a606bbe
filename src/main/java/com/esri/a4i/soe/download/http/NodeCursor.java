/*
 * Steps through a DOM NodeList one node at a time, keeping the position in cursor.
 */
package com.esri.a4i.soe.download.http;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simple class for iterating over an NodeList.
 * 
 */
public class NodeCursor {
	private NodeList nodeList;
	private int cursor = 0;
	
	public NodeCursor(NodeList nodeList) {
		this.nodeList = nodeList;
	}
	
	/**
	 * Returns the next node and advances; once every node has been returned, each further call
	 * returns null.
	 */
	public Node nextNode() {
		Node currentNode = null;
		
		if (cursor < nodeList.getLength()) {
			currentNode = nodeList.item(cursor);
			cursor++;
		}
		
		return currentNode;
	}
}
