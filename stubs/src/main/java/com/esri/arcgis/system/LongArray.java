/* Stand-in for the host API (com.esri.arcgis.system.LongArray): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class LongArray implements ILongArray {

    public LongArray() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("LongArray.<init>");
    }

    public void add(int value) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("LongArray.add");
    }

    public int getCount() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("LongArray.getCount");
    }

    public int getElement(int index) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("LongArray.getElement");
    }

}
