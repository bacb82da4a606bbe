package com.esri.a4i.soe.api;

/**
 * Callback.
 * 
 * @param <IN>
 */
public interface Callback<IN> {

	/**
	 * To be implemented by the caller
	 * 
	 * @param objectInput da objekt.
	 * @throws Exception da error.
	 */
	void doWith(IN objectInput) throws Exception;
}
