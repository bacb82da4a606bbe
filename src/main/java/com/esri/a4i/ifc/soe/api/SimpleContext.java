/*
 * String-keyed attribute store in which values can be released when they are removed, replaced or
 * when the whole context is released. A value either implements Disposable itself or gets a
 * separate disposer, stored in the same map under the key with s_disposablePrefix prepended.
 * Removal prefers that disposer over the value's own release. inject() copies attributes into a
 * bean's writable properties whose names equal attribute keys. The map is an unsynchronised
 * HashMap, so concurrent use needs outside locking.
 */
package com.esri.a4i.ifc.soe.api;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SimpleContext implements Context {

    // key prefix under which a disposer for an attribute is stored
    private static final String s_disposablePrefix = "_$disposable$_";

    private Map<String, Object> m_attributes;

    public SimpleContext() {
        m_attributes = new HashMap<String, Object>(); // not threadsafe
    }

    @Override
	public boolean isAttribute(String key) {

        // Every public accessor rejects null and empty keys in the same way.
        if (key == null || key.length() == 0) throw new IllegalArgumentException("'key' must not be null or empty");

        return m_attributes.containsKey(key);

    }

    @Override
	public <T> T getAttribute(String key) {

        if (key == null || key.length() == 0) throw new IllegalArgumentException("'key' must not be null or empty");

        // The cast is unchecked; a mismatched T shows up as ClassCastException at the caller.
        return (T)m_attributes.get(key);
    }

    @Override
	public <T> void setAttribute(String key, T value) {
        if (key == null || key.length() == 0) throw new IllegalArgumentException("'key' must not be null or empty");
        // A null value means remove, releasing the previous value or its disposer.
        if (value == null) removeAttribute(key, true);
        else {
            // A different previous value, or its disposer, is released first.
            if (m_attributes.get(key) != value) removeAttribute(key, true);
            // If the same instance is set again nothing is removed, so a disposer registered
            // earlier stays in effect.
            m_attributes.put(key, value);
        }
    }

    @Override
	public <T> void setAttribute(String key, T value, String releaseMethod) {
        // The wrapper later calls the named public no-argument method on the value by reflection.
        setAttribute(key, value, new DisposableWrapper(value, releaseMethod));
    }

    @Override
	public <T> void setAttribute(String key, T value, Disposable disposer) {

        setAttribute(key, value);
        // The disposer is stored after setAttribute because replacing a different value deletes
        // the old disposer entry. A null value or null disposer stores none.
        if (disposer != null && value != null) {
            m_attributes.put(s_disposablePrefix + key, disposer);
        }
    }

    @Override
	public void removeAttribute(String key) {
        removeAttribute(key, true);
    }

    /**
     * attribute is removed from context. 
     *
     * @param key    attribute name (may not be null or empty)
     * @param release shall attribute be released (if applicable). If a disposer was
     *                registered for the attribute, the disposer is used.
     */
    @Override
	public void removeAttribute(String key, boolean release) {

        if (key == null || key.length() == 0) throw new IllegalArgumentException("'key' must not be null or empty");

        // Both the value and its disposer entry are removed even when release is false.
        Object o = m_attributes.remove(key);
        Object d = m_attributes.remove(s_disposablePrefix + key);

        // The context itself is never released. A registered disposer takes precedence, so a value
        // that is also Disposable is released only once. An exception from release propagates
        // after both entries are gone.
        if (release && o != this) {
            if (d != null) ((Disposable) d).release();
            else {
                if (o != null && o instanceof Disposable) ((Disposable) o).release();
            }
        }
    }

    @Override
	public void release() {
        StringBuffer errorMsgs = new StringBuffer();
        for (Map.Entry<String, Object> entry : m_attributes.entrySet()) {
            Object val = entry.getValue();
            // Values that have a disposer entry are skipped here because the disposer is itself a
            // Disposable entry in the map and gets released in its own iteration. Failures are
            // collected so every entry is attempted. The map is cleared before a single combined
            // exception is thrown.
            if (val instanceof Disposable && val != this && !m_attributes.containsKey(s_disposablePrefix + entry.getKey())) {
                try {
                    ((Disposable) val).release();
                } catch (Exception e) {
                    errorMsgs.append(e).append("\n");
                }
            }
        }
        m_attributes.clear();
        if (errorMsgs.length() > 0) {
            throw new IllegalStateException("unexpected exception during context release: Messages are: " + errorMsgs);
        }
    }

    private static class DisposableWrapper implements Disposable {

        /**
         * A weak reference, so the wrapper does not keep the value alive. If the value has been
         * collected, release does nothing.
         */
        private WeakReference<Object> m_ref;
        private String m_releaseMethod;

        public DisposableWrapper(Object wrappedInstance, String releaseMethod) {
            m_ref = new WeakReference<Object>(wrappedInstance);
            m_releaseMethod = releaseMethod;
        }

        @Override
		public void release() throws RuntimeException {
            Object o = m_ref != null ? m_ref.get() : null;
            if (o != null && m_releaseMethod != null && m_releaseMethod.length() > 0) {
                try {
                    // getMethod finds only public methods, inherited ones included, with no
                    // parameters.
                    Method method = o.getClass().getMethod(m_releaseMethod);
                    method.invoke(o);
                } catch (Exception e) {
                    throw new IllegalStateException("can't release instance of class <" + o.getClass() + "> by calling method <" + m_releaseMethod + ">! Msg:" + e, e);
                }
            }
            // Both fields are cleared, so a second release is a no-op.
            m_ref = null;
            m_releaseMethod = null;
        }
    }

    @Override
	public void inject(Object instance) {
        if (instance == null) return;
        try {
            // Each property with a setter whose name equals an attribute key receives that value.
            // For example, setLogger gets the value stored under "logger". A type mismatch or a
            // setter failure stops injection with IllegalStateException, and properties already
            // set stay set.
            PropertyDescriptor[] properties = Introspector.getBeanInfo(instance.getClass()).getPropertyDescriptors();
            for (PropertyDescriptor p : properties) {
                String attributeName = p.getName();
                if (p.getWriteMethod() != null) {
                    if (isAttribute(attributeName)) {
                        try {
                            Object ctxValue = getAttribute(attributeName);
                            p.getWriteMethod().invoke(instance, ctxValue);
                        } catch (Exception e) {
                            throw new IllegalStateException("can't inject property <" + attributeName + "> of instance <" + instance.getClass() + "> Msg:" + e, e);
                        }
                    }
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException("can't inject properties of instance <" + instance.getClass() + "> Msg:" + e, e);
        }
    }
}
