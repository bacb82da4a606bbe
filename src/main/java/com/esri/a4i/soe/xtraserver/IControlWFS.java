/*
 * Declares the ten IControlWFS COM calls that IControlWFSProxy implements. These are setup methods
 * named init* plus shutdown, none of them returning a value, and each one able to throw
 * IOException or AutomationException.
 */
package com.esri.a4i.soe.xtraserver;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.ILog;

/**
 *
 * CoClass: none
 * Interface: IControlWFS (287aa5c0-a4ba-499b-a85d-6ad9db8922c8)
 */
public interface IControlWFS extends java.io.Serializable
{
	public void initStart(String serviceName, String soeName) throws java.io.IOException, AutomationException;
	public void initSubstProperty(String key, String value) throws java.io.IOException, AutomationException;
	public void initAddFeatureType(String ns, String ftName) throws java.io.IOException, AutomationException;
	/**
	 * success is the only array parameter in an interface whose methods all return void.
	 */
	public void initAddCrs(String crs, int[] success) throws java.io.IOException, AutomationException;
	public void initSetDefaultLanguage(String language) throws java.io.IOException, AutomationException;
	public void initSetWorkspace(IWorkspace workspace) throws java.io.IOException, AutomationException;
	public void initSetLogger(ILog logger, int errorCodeBase) throws java.io.IOException, AutomationException;
	public void initSetConfigFilePath(String configFilePath) throws java.io.IOException, AutomationException;
	public void initEnd() throws java.io.IOException, AutomationException;
	public void shutdown() throws java.io.IOException, AutomationException;

	static final int xxDummy = 0;
	/**
	 * This is the same GUID string that IControlWFSProxy passes to InterfaceDesc and to Dispatch.
	 */
	public static final String IID = "287aa5c0-a4ba-499b-a85d-6ad9db8922c8";
	static final int IID287aa5c0_a4ba_499b_a85d_6ad9db8922c8 = 1;
}
