/*
 * Keeps two raw maps in step: prefix to namespace URI, and namespace URI to the set of prefixes
 * bound to it. add maintains both directions, moving a rebound prefix out of its old namespace's
 * set. The NamespaceContext lookups read whichever map answers the query and fall back to the
 * fixed xml and xmlns bindings.
 */
package com.esri.a4i.soe.common.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * <p>
 * A simple helper implementation of {@link NamespaceContext} that maps
 * namespace prefixes to namespace URIs.
 *
 */
public class SimpleNamespaceContext implements NamespaceContext {

    /**
     * Maps a namespace URI to a HashSet of prefixes; add keeps a URI here only while its set is
     * non-empty.
     */
    private Map m_namespacePrefixMap = new HashMap();
    /**
     * Maps a prefix to its namespace URI; each prefix has exactly one binding, the one added most
     * recently.
     */
    private Map m_prefixNamespaceMap = new HashMap();

    @Override
    public String getNamespaceURI(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix must not be null");
        }
        String nsuri = (String) m_prefixNamespaceMap.get(prefix);
        // Explicit bindings are checked first, so adding the xml prefix overrides its built-in
        // mapping. An unknown prefix gets an empty string, the same as the default namespace.
        if (nsuri == null) {
            if ("".equals(prefix)) {
                nsuri = XMLConstants.NULL_NS_URI;
            } else if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
                nsuri = XMLConstants.XML_NS_URI;
            } else if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
                nsuri = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
            } else {
                // undeclared prefix: return an empty value rather than null
                nsuri = XMLConstants.NULL_NS_URI;
            }
        }
        return nsuri;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        // When several prefixes share one URI, which prefix comes back depends on HashSet
        // iteration order.
        Iterator prefixes = getPrefixes(namespaceURI);
        if (prefixes.hasNext()) {
            return (String) prefixes.next();
        }
        return null;
    }

    @Override
    public Iterator getPrefixes(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespaceURI must be not null");
        }
        Set prefixes = (Set) m_namespacePrefixMap.get(namespaceURI);
        // Only URIs with no explicit prefixes fall back to the xml and xmlns bindings. An unknown
        // URI yields an empty iterator, so getPrefix returns null for it.
        if (prefixes == null) {
            if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
                return Collections.singleton(XMLConstants.XML_NS_PREFIX).iterator();
            } else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
                return Collections.singleton(XMLConstants.XMLNS_ATTRIBUTE).iterator();
            }
            return Collections.EMPTY_SET.iterator();
        } else {
            // The iterator runs over the stored set itself, not over a copy.
            return prefixes.iterator();
        }
    }

    public Iterator getPrefixes() {
        return m_prefixNamespaceMap.keySet().iterator();
    }

    public Iterator getNamespaceURIs() {
        return m_namespacePrefixMap.keySet().iterator();
    }

    public SimpleNamespaceContext add(String prefix, String namespace) {
        String oldNamespace = (String) m_prefixNamespaceMap.put(prefix, namespace);
        // Rebinding a prefix to a different URI removes the prefix from the old URI's set and
        // drops that set once it is empty. Rebinding to the same URI skips this step.
        if (oldNamespace != null && !oldNamespace.equals(namespace)) {
            Set oldPrefixes = (Set) m_namespacePrefixMap.get(oldNamespace);
            oldPrefixes.remove(prefix);
            if (oldPrefixes.isEmpty()) {
                m_namespacePrefixMap.remove(oldNamespace);
            }
        }
        if (!m_namespacePrefixMap.containsKey(namespace)) {
            m_namespacePrefixMap.put(namespace, new HashSet());
        }
        ((Set) m_namespacePrefixMap.get(namespace)).add(prefix);
        return this;
    }

    public SimpleNamespaceContext addAll(SimpleNamespaceContext ctx) {
        for (Iterator it = ctx.getPrefixes(); it.hasNext();) {
            String prefix = (String) it.next();
            // Copies only the prefixes added to ctx, because getPrefixes() lists explicit bindings
            // and not the built-in xml and xmlns fallbacks.
            add(prefix, ctx.getNamespaceURI(prefix));
        }
        return this;
    }

    public SimpleNamespaceContext addAll(Map prefixNamespaceMap) {
        for (Iterator it = prefixNamespaceMap.keySet().iterator(); it.hasNext();) {
            String prefix = (String) it.next();
            add(prefix, (String) prefixNamespaceMap.get(prefix));
        }
        return this;
    }
}
