/* Stand-in for the host API (com.esri.arcgis.interop.Dispatch): the COM bridge, creating the stand-in objects registered for their CLSIDs and calling their members by name. */
package com.esri.arcgis.interop;

import com.esri.arcgis.standin.wfs.WFSEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class Dispatch {

    /** The COM classes installed on this machine: CLSID (without braces) to the stand-in class. */
    private static final Map<String, Class<?>> INSTALLED =
            Collections.<String, Class<?>>singletonMap(WFSEngine.CLSID, WFSEngine.class);

    private Object m_target;
    private String m_iid;

    public Dispatch() {
        
    }

    /** Views an object (or the object behind another Dispatch) through the interface iid. */
    public Dispatch(Object obj, String iid) throws java.io.IOException, AutomationException {
        m_target = obj instanceof Dispatch ? ((Dispatch) obj).m_target : obj;
        m_iid = iid;
        if (m_target == null) {
            throw new AutomationException(new NullPointerException("no object for interface " + iid));
        }
    }

    /** Creates an object of the COM class clsid; a class not installed here fails as an unregistered class does. */
    public Dispatch(String clsid, String iid, String host, AuthInfo authInfo) throws java.io.IOException, AutomationException {
        Class<?> type = INSTALLED.get(clsid.replace("{", "").replace("}", "").toLowerCase());
        if (type == null) {
            throw new AutomationException(new ClassNotFoundException("Class not registered: " + clsid));
        }
        try {
            m_target = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AutomationException(e);
        }
        m_iid = iid;
    }

    public void addListener(String iidStr, Object theListener, Object theSource) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Dispatch.addListener");
    }

    public void removeListener(String iidStr, Object theListener) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Dispatch.removeListener");
    }

    /**
     * Calls the member at slot of this interface's member table (InterfaceDesc) on the object: the
     * public method of that name and parameter types, with params less the trailing return slot.
     */
    protected void vtblInvoke(String name, int slot, Object[] params) throws java.io.IOException, AutomationException {
        MemberDesc[] members = InterfaceDesc.MEMBERS.get(m_iid);
        int index = members == null ? -1 : slot - InterfaceDesc.FIRST_SLOTS.get(m_iid);
        if (index < 0 || index >= members.length || !members[index].m_name.equals(name)) {
            throw new AutomationException(new NoSuchMethodException(name + " at slot " + slot + " of " + m_iid));
        }
        Class<?>[] types = members[index].m_paramTypes;
        try {
            Method method = m_target.getClass().getMethod(name, types);
            method.invoke(m_target, Arrays.copyOf(params, types.length));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof AutomationException) {
                throw (AutomationException) e.getCause();
            }
            throw new AutomationException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AutomationException(e);
        }
    }

}
