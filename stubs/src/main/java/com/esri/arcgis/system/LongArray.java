/* Stand-in for the host API (com.esri.arcgis.system.LongArray): a growable list of ints. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.util.ArrayList;
import java.util.List;

public class LongArray implements ILongArray {

    private final List<Integer> m_values = new ArrayList<Integer>();

    /**
     * The constructor is empty here, whereas the real one creates the array in the ArcObjects
     * runtime.
     */
    public LongArray() throws java.io.IOException, AutomationException {
    }

    public void add(int value) throws java.io.IOException, AutomationException {
        m_values.add(value);
    }

    public int getCount() throws java.io.IOException, AutomationException {
        return m_values.size();
    }

    public int getElement(int index) throws java.io.IOException, AutomationException {
        if (index < 0 || index >= m_values.size()) {
            throw new AutomationException(new IndexOutOfBoundsException("no element " + index));
        }
        return m_values.get(index);
    }

}
