package com.esri.a4i.soe.api;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>description:</b><br> 
 * Messaging context for holding an arbitrary amount of key-value pairs for storing informations which should be passed
 * along an entire processing chain. In addition this class contains several methods to simplify the pattern
 * how to handle context objects.
 */
public class SimpleContext implements Context 
{
   // Single message map for holding all attributes.
   private Map<String, Object> m_attributes = new HashMap<String, Object>();

   /**
    * Returns true if an attribute exists with given key.
    * @param key the key.
    */
   public boolean isAttribute(String key)
   {
      // Null and empty keys are rejected the same way in every accessor, so no attribute can ever
      // be stored or looked up under one.
      if(key==null || key.length()==0) throw new IllegalArgumentException("'key' must not be null or empty");
      // Values are only ever stored non-null, so true means a real value is present. Disposer
      // entries share this map, so a key starting with PREFIX_DISPOSABLES also reports true.
      return m_attributes.containsKey(key);
   }

   /**
    * Return the object which is identified by given key.
    * @param <T> type parameter.
    * @param key the key of the attribute.
    * @return the attribute value.
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T> T getAttribute(String key)
   {
      if(key==null || key.length()==0) throw new IllegalArgumentException("'key' must not be null or empty");
      // The cast is unchecked. A wrong type parameter fails with ClassCastException at the
      // caller's assignment, not here. Absent keys give null.
      return (T)m_attributes.get(key);
   }

   /**
    * Sets the value 'value' with the key 'key'. If value is null, the attribute will be removed
    * and releases (if possible).
    * <br>Additional Rules:
    * <ul>
    *    <li>If <tt>value</tt> is a <tt>Disposable</tt> it is released if <code>release</code> method of
    *    context is called (or if it is removed from context by calling <code>setAttribute</code> with <code>value==null</code>).
    *    </li>
    * </ul>
    * @param key the key.
    * @param value the value.
    * @see #setAttribute(String, Object, String)
    * @see #setAttribute(String, Object, Disposable)
    */
   @Override
   public <T> void setAttribute(String key, T value)
   {
      if(key==null || key.length()==0) throw new IllegalArgumentException("'key' must not be null or empty");
      // Null means removal with release, which keeps the map free of null values.
      if(value==null) 
      {
         /* Use method responsible for releasing ... */
         this.removeAttribute(key, true);
      }
      else
      {  
         /* Release a different previous value or its disposer first ... */
         if(m_attributes.get(key)!=value) this.removeAttribute(key, true);
         /* Add value to map ... */
         m_attributes.put(key, value);
      }
   }


   /**
    * This method is a convenience method for the case where a release method should be called, but interface disposable
    * is not implemented.
    * Set a new attribute value.
    * @param key the key.
    * @param value the value. 
    * @param releaseMethod a release method name (an object (key,value) will be registered, which will be released by this 
    *          passed method ... or null if not dispose method (or otherwise released).
    * @see Disposable
    * @see #setAttribute(String, Object) 
    * @see #setAttribute(String, Object, Disposable)
    */
   public <T> void setAttribute(String key, T value, String releaseMethod)
   {
      // The wrapper is built even for a null value. The three-argument overload then only removes
      // the key and does not register the wrapper.
      this.setAttribute(key, value, new DisposableWrapper((Object)value, releaseMethod));
   }

   /**
    * Set a new attribute value - with additional disposer (can be used to hide calls to destroy methods).
    * 
    * @param key the key.
    * @param value the value. 
    * @param disposer a instance responsible for cleaning tuple value (can be used to hide calls to destroy methods).
    * @see #setAttribute(String, Object) 
    * @see #setAttribute(String, Object, String)
    */
   public <T> void setAttribute(String key, T value, Disposable disposer)
   {
      /* Add value to map ... */
      this.setAttribute(key, value);

      /* Set disposable */
      if(disposer!=null && value!=null) m_attributes.put(SimpleContext.PREFIX_DISPOSABLES+key, disposer);
   }

   /**
    * Remove the attribute with given key and call release method if object stored under the key
    * is of type 'Disposable'.
    * @param key the key.
    */
   public void removeAttribute(String key) 
   {
      // This always releases. Use removeAttribute(key, false) to take a value out without
      // disposing it.
      removeAttribute(key, true);
   }

   /** Prefix for disposable keys. */
   private static final String PREFIX_DISPOSABLES = "_$disposable$_";      

   /**
    * Remove the attribute with given key and call release method if object stored under the key
    * is of type 'Disposable'.
    * @param key the key.
    * @param release if set to true, selected attribute is disposed if indicated.
    */
   public void removeAttribute(String key, boolean release) 
   {
      if(key==null || key.length()==0) throw new IllegalArgumentException("'key' must not be null or empty");
      // The o!=this check below stops a context stored under one of its own keys from releasing
      // itself.
      Object o = m_attributes.remove(key);  /* Remove attribute value */
      // The disposer entry is dropped together with the value, so setting the key again later does
      // not reuse the old disposer.
      Object d = m_attributes.remove(SimpleContext.PREFIX_DISPOSABLES+key);

      /* Dispose?? */
      if(release && o!=this)
      {
         // A registered disposer takes precedence, and the value's own release() is then not
         // called by this method.
         if(d!=null) 
         { 
            ((Disposable)d).release();
         }
         else if (o instanceof Disposable)
         {
            ((Disposable)o).release();
         }
      }
   }

   /**
    * Release complete context content as it is not to use anymore!
    * <br>After this step the context is also be cleared.
    * @see Disposable
    */
   @Override
   public void release() 
   {
      // Errors are collected instead of thrown at once, so every Disposable gets its release call
      // before the map is cleared.
      StringBuffer errorMsgs = new StringBuffer();

      /* Remove all attributes ... */
      for(Map.Entry<String, Object> entry : m_attributes.entrySet()) 
      {
         Object val = entry.getValue();
         // A value with a registered disposer is released by that disposer only. The self-check
         // avoids recursion when the context is stored inside itself.
         if(val instanceof Disposable && val!=this && !m_attributes.containsKey(SimpleContext.PREFIX_DISPOSABLES+entry.getKey())) 
         {
            try 
            {
               ((Disposable)val).release();
            }
            catch (Exception e) 
            {
               errorMsgs.append(e).append("\n");
            }
         }
      }
      // The map is cleared even when some releases failed, so the context is empty when the
      // IllegalStateException below is thrown.
      m_attributes.clear();

      /* Check if all went alright ... */
      if(errorMsgs.length()>0) throw new IllegalStateException("unexpected exception during context release: Messages are: "+errorMsgs);      
   }

   /**
    * Inject properties which are available as attributes at the given instance.
    * @param instance the instance to inject into.
    * @throws IllegalStateException in case of errors.
    */
   public void inject(Object instance)
   {
      // A null instance is silently ignored.
      if(instance==null) return;

      try
      {
         // Only bean properties that have a setter and a same-named attribute are injected.
         // Inherited properties are included.
         PropertyDescriptor[] properties = Introspector.getBeanInfo(instance.getClass()).getPropertyDescriptors();
         for(PropertyDescriptor p : properties)
         {
            String attributeName = p.getName();
            /* Is property writable and available as attribute ... */
            if(p.getWriteMethod()!=null && isAttribute(attributeName))
            {
               try
               {
                  Object ctxValue = this.getAttribute(attributeName);
                  // The stored value is passed as is. A type that does not fit the setter
                  // parameter fails inside invoke and is wrapped below.
                  p.getWriteMethod().invoke(instance, ctxValue);
               }
               catch (Exception e) 
               {
                  // The first failing property aborts injection. Properties set before it keep
                  // their new values.
                  throw new IllegalStateException("can't inject property <"+attributeName+"> of instance <"+instance.getClass()+"> Msg:"+e, e);
               }
            }
         }
      }
      catch (IntrospectionException e) 
      {
         throw new IllegalStateException("can't inject properties of instance <"+instance.getClass()+"> Msg:"+e, e);
      }
   }

   /**
    * <b>description:</b><br>
    * Weakly holds a value and releases it by calling the named method per reflection.
    * After <code>release()</code> has been called, the wrapper holds no reference anymore.
    */
   private static class DisposableWrapper implements Disposable
   {
      /** Blind weak reference to object.*/
      private WeakReference<Object> m_ref;

      /** Release method.*/
      private String m_releaseMethod;

      /**
       * Constructor ... a name of a release method could be added to facade a release call.
       * @param wrappedInstance the value to wrap.
       * @param releaseMethod the method to call on object to release it ...
       */
      public DisposableWrapper(Object wrappedInstance, String releaseMethod)
      {
         // Only a weak reference is held, so the wrapper does not extend the value's lifetime. If
         // the value has been collected, release() does nothing.
         m_ref = new WeakReference<Object>(wrappedInstance);
         m_releaseMethod = releaseMethod;
      }     

      /** 
       * Release all references to reference object.
       */
      @Override
      public void release() throws RuntimeException 
      {
         /* Get instance referenced by weak reference !!!*/
         Object o = m_ref!=null ? m_ref.get()  : null;

         /* Release object */
         if(o!=null && m_releaseMethod!=null && m_releaseMethod.length()>0)
         {
            try 
            {
               // getMethod finds only public methods without parameters, including inherited ones.
               Method method = o.getClass().getMethod(m_releaseMethod);
               method.invoke(o);
            }
            catch (Exception e) 
            {
               throw new IllegalStateException("can't release instance of class <"+o.getClass()+"> by calling method <"+m_releaseMethod+">"+"! Msg:"+e, e);
            }
         }

         /* Release reference object */
         m_ref = null;
         // With both fields cleared, a second release() is a no-op.
         m_releaseMethod = null;
      }    
   } /* End of DisposableWrapper */


} /* end 'class SimpleContext' */
