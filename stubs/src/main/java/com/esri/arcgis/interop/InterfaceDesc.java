/* Stand-in for the host API (com.esri.arcgis.interop.InterfaceDesc): the registry of COM interface member tables. */
package com.esri.arcgis.interop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InterfaceDesc {

    /** Member tables by interface id; a member's vtable slot is firstSlot plus its index. */
    static final Map<String, MemberDesc[]> MEMBERS = new ConcurrentHashMap<String, MemberDesc[]>();
    static final Map<String, Integer> FIRST_SLOTS = new ConcurrentHashMap<String, Integer>();

    public static void add(boolean b, String iid, Class<?> proxyClass, Object unknown, int firstSlot, MemberDesc[] members) {
        MEMBERS.put(iid, members);
        FIRST_SLOTS.put(iid, firstSlot);
    }
}
