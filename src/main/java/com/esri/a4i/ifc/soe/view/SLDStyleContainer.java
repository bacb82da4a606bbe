/*
 * Holds SLD style entries in insertion order, with duplicates allowed, in an ArrayList that every
 * Collection method delegates to. Lookups by style name and by layer name scan the whole list.
 * getStyles returns the live list, so changes made through it show up in the container.
 */
package com.esri.a4i.ifc.soe.view;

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
    public SLDStyleInfo getItem()
    {
        return getStyles().size() > 0 ? getStyles().get(0) : null;
    }

    /**
     * LinkedHashSet keeps first-seen order and drops repeats, so styles named A, B, A give A, B.
     */
    public Iterable<String> getStyleNames() {
        Set<String> names = new LinkedHashSet<String>();
        
        for (SLDStyleInfo style : getStyles()) {
            names.add(style.getName());
        }
        
        return names;
    }

    public Iterable<String> getLayerNames() {
        Set<String> names = new LinkedHashSet<String>();
        
        for (SLDStyleInfo style : getStyles()) {
            names.add(style.getLayerName());
        }
        
        return names;
    }
    
    /**
     * Returns the first entry, in insertion order, whose style and layer names both match, or null
     * if none does. A null styleName or layerName fails on equals.
     */
    public SLDStyleInfo getForNameAndLayer(String styleName, String layerName) {
        
        for(SLDStyleInfo style : getStyles()) {
            if (styleName.equals(style.getName()) && layerName.equals(style.getLayerName())) {
                return style;
            }
        }
        
        return null;
    }
    
    /**
     * Matches by suffix, so the layer name "bu:Building" matches a style whose layer name is
     * "Building". Any layer name ending in that text matches as well.
     */
    public List<String> getStyleNamesForLayerName(String layerName) {
        List<String> stylesNames = new ArrayList<String>();
        for(SLDStyleInfo style : getStyles()){
            //Layer name uses full name.
            if(layerName.endsWith(style.getLayerName())){
                stylesNames.add(style.getName());
            }
        }

        return stylesNames;
    }

/**
 * @return the styles
 */
public List<SLDStyleInfo> getStyles() {
    return styles;
}

/**
 * @see java.util.List#add(java.lang.Object)
 */
public boolean add(SLDStyleInfo styleInfo) {
    return styles.add(styleInfo);
}

/**
 * @see java.util.List#addAll(java.util.Collection)
 */
public boolean addAll(Collection<? extends SLDStyleInfo> styleCol) {
    return styles.addAll(styleCol);
}

/**
 * @see java.util.Collection#clear()
 */
public void clear() {
    styles.clear();
}

/**
 * @see java.util.List#contains(java.lang.Object)
 */
public boolean contains(Object o) {
    return styles.contains(o);
}

/**
 * @see java.util.List#containsAll(java.util.Collection)
 */
public boolean containsAll(Collection<?> c) {
    return styles.containsAll(c);
}

/**
 * @see java.util.List#isEmpty()
 */
public boolean isEmpty() {
    return styles.isEmpty();
}

/**
 * @see java.util.List#iterator()
 */
public Iterator<SLDStyleInfo> iterator() {
    return styles.iterator();
}

/**
 * @see java.util.List#remove(java.lang.Object)
 */
public boolean remove(Object o) {
    return styles.remove(o);
}

/**
 * @see java.util.List#removeAll(java.util.Collection)
 */
public boolean removeAll(Collection<?> c) {
    return styles.removeAll(c);
}

/**
 * @see java.util.List#retainAll(java.util.Collection)
 */
public boolean retainAll(Collection<?> c) {
    return styles.retainAll(c);
}

/**
 * @see java.util.List#size()
 */
public int size() {
    return styles.size();
}

/**
 * @see java.util.List#toArray()
 */
public Object[] toArray() {
    return styles.toArray();
}

/**
 * @see java.util.List#toArray(Object[])
 */
public <T> T[] toArray(T[] a) {
    return styles.toArray(a);
}


}
