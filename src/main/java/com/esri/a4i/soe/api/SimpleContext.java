package com.esri.a4i.soe.api;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * An context is a storage place for shared objects or objects used most often.
 * This mechanism avoids re-instantiation of objects. 
 * <br/>
 * <br/>Values are stored by mapping an unique identifiers (keys) to individual objects.
 * Instances of contextt are not thread save!
 * <br/>
 * <br/>The storage supports objects implementing {@link Disposable} and release
 * all held resources before it gets "released."
 *
 */
public class SimpleContext implements Context {

/*
 * Members/Variablen/Konstanten
 */

  /** Storage of context values mapped by a unique identifier. */
  private Map<String, Object> m_attributes = new HashMap<String, Object>();



/*
 * Constructor
 */

  public SimpleContext() {
    super();
  }


/*
 * public methods
 */

  /**
   * Checks if this context contains a value for <code>key</code>.
   *
   * @param key The key (attribute) to check for existence.
   *
   * @return <code>true</code> if there value can get found for key <code>key</code>,
   *         otherwise <code>false</code>.
   */
  public boolean isAttribute(String key) {
    // setAttribute never stores null, so true means a non-null value is present.
    if ((key == null) || (key.length() == 0)) {
      throw new IllegalArgumentException("'key' must not be null or empty");
    }

    return m_attributes.containsKey(key);
  }


  /**
   * Gets the attribute value of attribute with key <code>key</code>.
   *
   * @param key The key (attribute) to return the value for.
   *
   * @return The attribute value associated with <code>key</code> or <code>null</code>.
   */
  public <T> T getAttribute(String key) {
    if ((key == null) || (key.length() == 0)) {
      throw new IllegalArgumentException("'key' must not be null or empty");
    }

    // The cast is unchecked; a type mismatch fails at the caller's assignment.
    return (T) m_attributes.get(key);
  }


  /**
   * Sets a context attribute.
   * If <code>value</code> is of type {@link Disposable}, it will get cleaned up upon call of {@link #release()}.
   *
   * @param key The attribute key.
   * @param value The attribute value.
   */
  public <T> void setAttribute(String key, T value) {
    if ((key == null) || (key.length() == 0)) {
      throw new IllegalArgumentException("'key' must not be null or empty");
    }

    if (value == null) {
      // A null value removes the key and releases the previous value or its disposer.
      removeAttribute(key, true);
    } else {
      // Overwriting with a different value releases the previous value or its disposer first.
      if (m_attributes.get(key) != value) {
        removeAttribute(key, true);
      }
      m_attributes.put(key, value);
    }
  }


  /**
   * Sets an context attribute wrapping it by an {@link Disposable}.
   * If <code>value</code> is of type {@link Disposable}, it will get cleaned up upon call of {@link #release()}.
   *
   * @param key The attribute key.
   * @param value The attribute value (and also the releaser object).
   * @param releaseMethod The name of the member method without parameters to invoke on <code>value</code> upon release.
   */
  public <T> void setAttribute(String key, T value, String releaseMethod) {
    // The wrapper holds only a weak reference, but the value stays reachable through the attribute
    // map while the attribute is set.
    setAttribute(key, value, new DisposableWrapper(value, releaseMethod));
  }


  /**
   * Sets an context attribute storing it using a {@link Disposable}.
   * If <code>disposer</code> is of type {@link Disposable}, it will get cleaned up upon call of {@link #release()}.
   * 
   * @param key The attribute key.
   * @param value The attribute value.
   * @param disposer The value to release.
   */
  public <T> void setAttribute(String key, T value, Disposable disposer) {
    setAttribute(key, value);

    if ((disposer != null) && (value != null)) {
      // The disposer shares the same map under a prefixed key, so release() also reaches it. A
      // Disposable value that also has a disposer is released only through the disposer there.
      m_attributes.put("_$disposable$_" + key, disposer);
    }
  }


  /**
   * Removes a context attribute.
   *
   * @param key The attribute key.
   */
  public void removeAttribute(String key) {
    removeAttribute(key, true);
  }


  /**
   * Removes a context attribute.
   * If <code>release</code> is <code>true</code>, the <code>release</code> method
   * will get invoked if the value is of type {@link Disposable}.
   * 
   * @param key The attribute key.
   * @param release <code>true</code> if it releases resources of the attribute value.
   */
  public void removeAttribute(String key, boolean release) {
    if ((key == null) || (key.length() == 0)) {
      throw new IllegalArgumentException("'key' must not be null or empty");
    }

    // Both entries are removed even when release is false.
    final Object value = m_attributes.remove(key);
    final Object disposer = m_attributes.remove("_$disposable$_" + key);
    if (release) {
      // The context itself is never released. A registered disposer takes precedence over the
      // value's own release; only one of them is called.
      if (value != this) {
        if (disposer != null) {
          ((Disposable) disposer).release();
        } else if (value instanceof Disposable) {
          ((Disposable) value).release();
        }
      }
    }
  }


  /**
   * Release this context by invoking {@link #release()} on all values of type
   * {@link Disposable} and removes all values from this context.
   */
  public void release() {
    StringBuffer errorMsgs = new StringBuffer();
    // Failures are collected so every Disposable is still released; a single exception is thrown
    // after clearing.
    for (Map.Entry<String, Object> entry : m_attributes.entrySet()) {
      Object val = entry.getValue();
      if ((val instanceof Disposable) && (val != this)
          && !m_attributes.containsKey("_$disposable$_" + entry.getKey())) {
        try {
          ((Disposable) val).release();
        } catch (Exception e) {
          errorMsgs.append(e).append("\n");
        }
      }
    }
    // The map is cleared even if some releases failed.
    m_attributes.clear();

    if (errorMsgs.length() > 0) {
      throw new IllegalStateException("unexpected exception during context release: Messages are: " + errorMsgs);
    }
  }


  /**
   * Tries to inject automatically all attribute values whose key matches a property name
   * of bean based instances.
   * <br/>Only properties having a setter will be injected.
   *
   * @param instance An instance to inject with context attribute values of being Java beans.
   */
  public void inject(Object instance) {
    if (instance == null) {
      return;
    }
    try {
      // Bean names are decapitalized: setLogger maps to "logger" and setMessageResources to
      // "messageResources", matching the SOEProcessContext keys.
      PropertyDescriptor[] properties = Introspector.getBeanInfo(instance.getClass()).getPropertyDescriptors();
      for (PropertyDescriptor p : properties) {
        String attributeName = p.getName();
        if ((p.getWriteMethod() != null) && isAttribute(attributeName)) {
          try {
            Object ctxValue = getAttribute(attributeName);
            // A type mismatch aborts injection at this property; properties injected earlier stay
            // set.
            p.getWriteMethod().invoke(instance, ctxValue);
          } catch (Exception e) {
            throw new IllegalStateException("can't inject property <"+ attributeName + "> of instance <"+ instance.getClass() + "> Msg:"+ e, e);
          }
        }
      }
    } catch (IntrospectionException e) {
      throw new IllegalStateException("can't inject properties of instance <"+ instance.getClass() + "> Msg:"+ e, e);
    }
  }




/*
 * "inner" classes
 */

  /**
   * A wrapper implementing the {@link Disposable} interface
   * for instances not implementing this interface by default.
   *
   */
  private static class DisposableWrapper implements Disposable {

  /*
   * Members/Variablen/Konstanten
   */

    /** A reference to the wrapped object. */
    private WeakReference<Object> m_ref;

    /**
     * The name of the member method without parameters to invoke on <code>value</code> upon release.
     * */
    private String m_releaseMethod;


    /**
     * Constructor.
     * Wraps the given instance within an {@link Disposable} class.
     *
     * @param wrappedInstance The object to wrap.
     * @param releaseMethod The name of the member method without parameters to invoke on <code>value</code> upon release.
     */
    public DisposableWrapper(Object wrappedInstance, String releaseMethod) {
      m_ref = new WeakReference<Object>(wrappedInstance);
      m_releaseMethod = releaseMethod;
    }



  /*
   * public methods
   */

    /**
     * Releases resources.
     * 
     * @throws RuntimeException If an unexpected error occurs.
     */
    public void release() throws RuntimeException {
      // If the weak reference was cleared, nothing is invoked.
      final Object o = m_ref != null ? m_ref.get() : null;
      if ((o != null) && (m_releaseMethod != null) && (m_releaseMethod.length() > 0)) {
        try {
          // getMethod finds only public, parameterless methods, including inherited ones.
          Method method = o.getClass().getMethod(m_releaseMethod);
          method.invoke(o);
        } catch (Exception e) {
          // The fields are not cleared on failure, so a later call tries again.
          throw new IllegalStateException("can't release instance of class <" + o.getClass() + "> by calling method <" + m_releaseMethod + ">! Msg:" + e, e);
        }
      }
      // Clearing both fields makes any further release a no-op.
      m_ref = null;
      m_releaseMethod = null;
    }

  }

}
