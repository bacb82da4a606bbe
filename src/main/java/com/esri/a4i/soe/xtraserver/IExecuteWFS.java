package com.esri.a4i.soe.xtraserver;

import com.esri.arcgis.interop.AutomationException;

/**
 *
 * CoClass: none
 * Interface: IExecuteWFS (33c66ec2-1203-4afa-92cc-69c32a09b433)
 */
public interface IExecuteWFS extends java.io.Serializable
{
	/**
	 * errorCode, errorMessage and errorLocator are arrays so the call can fill them; the response
	 * itself is read afterwards with getNextChunkFromResponse.
	 */
	public void processRequest(String request, String requestMethod, String responseFormat, String[] errorCode, String[] errorMessage, String[] errorLocator, String soeName) throws java.io.IOException, AutomationException;
	/**
	 * chunkLength and chunk are filled the same way.
	 */
	public void getNextChunkFromResponse(int chunkSize, int[] chunkLength, String[] chunk) throws java.io.IOException, AutomationException;
	public void dumpLogBuffer() throws java.io.IOException, AutomationException;

	static final int xxDummy = 0;
	public static final String IID = "33c66ec2-1203-4afa-92cc-69c32a09b433";
	static final int IID33c66ec2_1203_4afa_92cc_69c32a09b433 = 1;
}
