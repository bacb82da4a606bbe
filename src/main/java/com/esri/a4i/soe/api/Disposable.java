package com.esri.a4i.soe.api;

/**
 * The get a notice if the hosting request will release this object.
 * This message will be send to you if a release() method was called.
 */
public interface Disposable {

	/**
	 * Release is been called if the Server released the wrapping object.
	 */
	void release();
}
