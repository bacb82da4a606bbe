/*
 * Resolves an href by asking a list of URIResolver delegates in order and returning the first
 * non-null Source. setDelegates copies the given list and swaps it in whole through a volatile
 * field, and getDelegates hands out a read-only view, so callers cannot edit the chain in place.
 */
package com.esri.a4i.soe.common.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * {@link URIResolver} implementation that delegates to multiple other
 * {@link URIResolver}s.
 *
 */
public class ChainingURIResolver implements URIResolver {

    private volatile List<URIResolver> m_delegates = new ArrayList<URIResolver>();

    public ChainingURIResolver(List<URIResolver> delegates) {
        setDelegates(delegates);
    }

    public ChainingURIResolver(URIResolver... delegates) {
        setDelegates(Arrays.asList(delegates));
    }

    public ChainingURIResolver() {
    }

    public List<URIResolver> getDelegates() {
        return Collections.unmodifiableList(m_delegates);
    }

    public void setDelegates(List<URIResolver> delegates) {
        if (delegates != null) {
            m_delegates = new ArrayList<URIResolver>(delegates);
        } else {
            // A null list becomes an empty one, so resolve can iterate without a null check.
            m_delegates = new ArrayList<URIResolver>();
        }
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        // List order sets precedence. A TransformerException from any delegate stops the loop and
        // reaches the caller. A null from every delegate, or an empty list, yields null, which
        // lets the transformer fall back to its own resolution.
        for (URIResolver r : m_delegates) {
            final Source source = r.resolve(href, base);
            if (source != null) {
                return source;
            }
        }
        return null;
    }
}
