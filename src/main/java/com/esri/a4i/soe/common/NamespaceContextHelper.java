package com.esri.a4i.soe.common;

import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;

/**
 * A {@link javax.xml.namespace.NamespaceContext} built by chained {@link #add} calls, e.g.
 * {@code new NamespaceContextHelper().add("wfs", "http://www.opengis.net/wfs")}.
 */
public class NamespaceContextHelper extends SimpleNamespaceContext {

    /**
     * Binds the prefix to the namespace URI. Returns this so calls can be chained.
     */
    @Override
    public NamespaceContextHelper add(String prefix, String namespaceURI) {
        super.add(prefix, namespaceURI);
        return this;
    }
}
