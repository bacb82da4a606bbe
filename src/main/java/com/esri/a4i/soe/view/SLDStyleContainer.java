/*
 * Holds SLD style entries in an ordered list and exposes it as a Collection, adding lookups by
 * style name and layer name. The Collection methods pass straight to the backing list, so
 * insertion order, duplicates and list semantics carry through. Each lookup scans the whole list
 * in order, returning either the first match or the collected names.
 */
package com.esri.a4i.soe.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SLDStyleContainer implements Collection<SLDStyleInfo> {

    private List<SLDStyleInfo> styles = new ArrayList<SLDStyleInfo>();

    /**
     * Returns the first style added, or null when the container is empty.
     */
    public SLDStyleInfo getItem() {
        return getStyles().size() > 0 ? getStyles().get(0) : null;
    }

    public Iterable<String> getStyleNames() {
        // LinkedHashSet drops repeated names but keeps first-seen order, so styles named A, B, A
        // yield A, B.
        Set<String> names = new LinkedHashSet<String>();
        for (final SLDStyleInfo style : getStyles()) {
            names.add(style.getName());
        }
        return names;
    }

    public Iterable<String> getLayerNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (final SLDStyleInfo style : getStyles()) {
            names.add(style.getLayerName());
        }
        return names;
    }

    /**
     * Returns the first entry matching both names; a null argument throws NullPointerException
     * because equals is called on it.
     */
    public SLDStyleInfo getForNameAndLayer(final String styleName, final String layerName) {
        for (final SLDStyleInfo style : getStyles()) {
            if (styleName.equals(style.getName()) && layerName.equals(style.getLayerName())) {
                return style;
            }
        }
        return null;
    }

    public List<String> getStyleNamesForLayerName(final String layerName) {
        List<String> stylesNames = new ArrayList<String>();
        for (final SLDStyleInfo style : getStyles()) {
            // This is a suffix test, not equality: a requested layer "map:roads" matches a style
            // whose layer name is "roads".
            if (layerName.endsWith(style.getLayerName())) {
                stylesNames.add(style.getName());
            }
        }
        return stylesNames;
    }

    /**
     * Returns the live backing list, so changes made through it show up in every other method
     * here.
     */
    public List<SLDStyleInfo> getStyles() {
        return styles;
    }

    public boolean add(SLDStyleInfo style) {
        return styles.add(style);
    }

    public boolean addAll(Collection<? extends SLDStyleInfo> c) {
        return styles.addAll(c);
    }

    public void clear() {
        styles.clear();
    }

    public boolean contains(Object o) {
        return styles.contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        return styles.containsAll(c);
    }

    public boolean isEmpty() {
        return styles.isEmpty();
    }

    public Iterator<SLDStyleInfo> iterator() {
        return styles.iterator();
    }

    public boolean remove(Object o) {
        return styles.remove(o);
    }

    public boolean removeAll(Collection<?> c) {
        return styles.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return styles.retainAll(c);
    }

    public int size() {
        return styles.size();
    }

    public Object[] toArray() {
        return styles.toArray();
    }

    public <T> T[] toArray(T[] array) {
        return styles.toArray(array);
    }

}
