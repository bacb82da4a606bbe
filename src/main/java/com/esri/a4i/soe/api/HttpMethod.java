package com.esri.a4i.soe.api;

/**
 * RFC 2616 Methods.
 * 
 * DELETE
 * GET
 * HEAD
 * OPTIONS
 * POST
 * PUT
 * TRACE
 */
public enum HttpMethod {
	
	/** HTTP Post */
	POST,
	/** HTTP Get */
	GET,
	/** HTTP PUT */
	PUT,
	/** HTTP Delete */
	DELETE,
	/** HTPT Trace */
	TRACE;
	
	/**
	 * Parse a string to a method.
	 * 
	 * @param method the method which should be parsed.
	 * @return the method
	 */
	public static HttpMethod getMethod(String method) {
		// A null method throws NullPointerException. Only the five constants parse; any other
		// name, including HEAD or OPTIONS, throws IllegalArgumentException.
		String m = method.toUpperCase();
		if (m.equalsIgnoreCase("POST")) {
			return POST;
		} else if (m.equalsIgnoreCase("GET")) {
			return GET;
		} else if (m.equalsIgnoreCase("PUT")) {
			return PUT;
		} else if (m.equalsIgnoreCase("DELETE")) {
			return DELETE;
		} else if (m.equalsIgnoreCase("TRACE")) {
			return TRACE;
		} else {
			throw new IllegalArgumentException("method <"+method+"> not supported!");
		}
	}
}
