package com.esri.a4i.soe.api;

/**
 * As the name promises the context is the a map which is shared between SOEInstances.
 * It must not be shared between SOEs or between different Server instances. 
 * 
 */
public interface Context extends Disposable {

	/**
	 * Get an attribute.
	 * 
	 * @param <T> type type the result should be cast to; runtime error
	 * 		if you cast to a wrong class!
	 * @param key the key to the objekt.
	 * @return the object or null if the object can not be found.
	 */
	<T> T getAttribute(String key);
	
	/** 
	 * returns true if and only if context set a value for key.
	 * 
	 * This method is typically used if you don't know which type the stored value has.
	 * 
	 * @param key the key to look for.
	 * @return true if and only if 'context' references key.
	 */
	boolean isAttribute(String key);
	
	/**
	 * Set an object which will be removed after request.
	 * 
	 * @param <T> the type of the object
	 * @param key the key with which you can reference the object.
	 * @param value the object
	 */
	<T> void setAttribute(String key, T value);

	/**
	 * Set an object which holds the given key until the group release()
	 * will be caled.
	 * 
	 * @param <T> the type of the object
	 * @param key the key with which you can reference the object.
	 * @param value the object.
	 * @param group the group which holds that object.
	 */
	<T> void setAttribute(String key, T value, String group);
	
	/**
	 * Set an object which holds the given key until the group release()
	 * will be caled.
	 * 
	 * @param <T> the type of the object
	 * @param key the key with which you can reference the object.
	 * @param value the object.
	 * @param group the group which holds that object.
	 */
	<T> void setAttribute(String key, T value, Disposable group);
	
	/**
	 * Clena up.
	 * 
	 * @param key the attributes bound to this key will be removed.
	 */
	void removeAttribute(String key);
	
	/**
	 * Clean up.
	 * 
	 * @param key the attributes bound to this key will be removed.
	 * @param disposeAttributes true calle dispose method if atributes is instance of 
	 * 		Disposable before it will be removed;
	 * 		false calno disposal.
	 */
	void removeAttribute(String key, boolean disposeAttributes);
	
	/**
	 * Injects attributes configured by setAttribute() by looking up the target class 
	 * of the target object for the annotation @Inject.
	 * 
	 * @param o the objekt which will get injected
	 */
	void inject(Object o);
}
