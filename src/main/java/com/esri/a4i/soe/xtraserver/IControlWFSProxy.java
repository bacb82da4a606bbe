/*
 * Java proxy for the IControlWFS COM interface, built on the ArcGIS interop Dispatch class. When
 * the class loads, a static block registers one description with InterfaceDesc for each of the ten
 * methods. Each method then packs its arguments plus an empty return slot into an Object array and
 * passes that array to vtblInvoke with the method's name and index. The argument-taking public
 * constructors bind to this interface's IID, and the protected ones let a subclass supply another
 * IID.
 */
package com.esri.a4i.soe.xtraserver;

/**
 *
 * CoClass: none
 * Interface: IControlWFS (287aa5c0-a4ba-499b-a85d-6ad9db8922c8)
 */
public class IControlWFSProxy extends com.esri.arcgis.interop.Dispatch implements IControlWFS, java.io.Serializable
{
	
	public final static Class targetClass = IControlWFS.class;
	public boolean noncastable = false;
	static final int xxDummy = 0;
  
	/**
	 * A static initializer runs once per class load and before any instance exists, so the
	 * descriptions are registered before the first vtblInvoke call. The entries follow the
	 * interface's method order. Each one lists the Java parameter types and one Param per
	 * argument, plus a final unnamed Param that pairs with the esri_retVal slot each method
	 * appends.
	 */
	static
	{
		// The GUID here is the same string as IControlWFS.IID and the one the constructors pass.
		// The 3 given here equals the first vtblInvoke index used below.
		com.esri.arcgis.interop.InterfaceDesc.add(
			false,
			"287aa5c0-a4ba-499b-a85d-6ad9db8922c8",
			IControlWFSProxy.class,
			null,
			3,
			new com.esri.arcgis.interop.MemberDesc []
			{
				new com.esri.arcgis.interop.MemberDesc (		
					"initStart",
					new Class [] {java.lang.String.class, java.lang.String.class},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("serviceName", 8, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("soeName", 8, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("", 24, 0, 8, null, null, false)
					}
				),
				new com.esri.arcgis.interop.MemberDesc (		
					"initSubstProperty",
					new Class [] {java.lang.String.class, java.lang.String.class},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("key", 8, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("value", 8, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("", 24, 0, 8, null, null, false)
					}
				),
				new com.esri.arcgis.interop.MemberDesc (		
					"initAddFeatureType",
					new Class [] {java.lang.String.class, java.lang.String.class},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("ns", 8, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("ftName", 8, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("", 24, 0, 8, null, null, false)
					}
				),
				new com.esri.arcgis.interop.MemberDesc (		
					"initAddCrs",
					new Class [] {java.lang.String.class, int[].class},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("crs", 8, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("success", 16406, 4, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("", 24, 0, 8, null, null, false)
					}
				),
				new com.esri.arcgis.interop.MemberDesc (		
					"initSetDefaultLanguage",
					new Class [] {java.lang.String.class},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("language", 8, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("", 24, 0, 8, null, null, false)
					}
				),
				new com.esri.arcgis.interop.MemberDesc (		
					"initSetWorkspace",
					new Class [] {com.esri.arcgis.geodatabase.IWorkspace.class},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("workspace", 29, 2, 3, "d4803ee1-79f4-11d0-97fc-0080c7f79481", com.esri.arcgis.geodatabase.IWorkspaceProxy.class, false),
						new com.esri.arcgis.interop.Param ("", 24, 8, 8, null, null, false)
					}
				),
				new com.esri.arcgis.interop.MemberDesc (		
					"initSetLogger",
					new Class [] {com.esri.arcgis.system.ILog.class, int.class},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("logger", 29, 2, 3, "6f39c621-470b-4e6d-9033-a8598e286cab", com.esri.arcgis.system.ILogProxy.class, false),
						new com.esri.arcgis.interop.Param ("errorCodeBase", 22, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("", 24, 0, 8, null, null, false)
					}
				),
				new com.esri.arcgis.interop.MemberDesc (		
					"initSetConfigFilePath",
					new Class [] {java.lang.String.class},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("configFilePath", 8, 2, 8, null, null, false),
						new com.esri.arcgis.interop.Param ("", 24, 0, 8, null, null, false)
					}
				),
				new com.esri.arcgis.interop.MemberDesc (		
					"initEnd",
					new Class [] {},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("", 24, 0, 8, null, null, false)
					}
				),
				new com.esri.arcgis.interop.MemberDesc (		
					"shutdown",
					new Class [] {},
					new com.esri.arcgis.interop.Param []
					{
						new com.esri.arcgis.interop.Param ("", 24, 0, 8, null, null, false)
					}
				)
			}
		);
	}

	/**
	 * Creates the object named by CLSID on host through Dispatch, bound to this interface's IID,
	 * and hands authInfo to Dispatch unchanged.
	 */
	public IControlWFSProxy(String CLSID, String host, com.esri.arcgis.interop.AuthInfo authInfo) throws java.net.UnknownHostException, java.io.IOException
	{	
	super(CLSID, "287aa5c0-a4ba-499b-a85d-6ad9db8922c8", host, authInfo);
	}
	/**
	 * Calls only the no-argument Dispatch constructor; no CLSID, object or IID is given.
	 */
	public IControlWFSProxy()
	{	
	}
	/**
	 * Wraps the existing object obj under this interface's IID.
	 */
	public IControlWFSProxy(Object obj) throws java.io.IOException
	{	
	super(obj, "287aa5c0-a4ba-499b-a85d-6ad9db8922c8");
	}
	/**
	 * Protected variants let a subclass bind to an IID other than this interface's.
	 */
	protected IControlWFSProxy(Object obj, String iid) throws java.io.IOException
	{	
	super(obj, iid);
	}
	protected IControlWFSProxy(String CLSID, String iid, String host, com.esri.arcgis.interop.AuthInfo authInfo) throws java.io.IOException
	{	
	super(CLSID, iid, host, authInfo);
	}

	/**
	 * Both listener methods forward their arguments to Dispatch unchanged.
	 */
	public void addListener(String iidStr, Object theListener, Object theSource) throws java.io.IOException
	{
		super.addListener(iidStr, theListener, theSource);
	}

	public void removeListener(String iidStr, Object theListener) throws java.io.IOException
	{
		super.removeListener(iidStr, theListener);
	}


/**
 * Every method follows this pattern. A one-element esri_retVal array is appended after the
 * arguments, and the index equals the method's position among the MemberDesc entries plus 3:
 * initStart is first and gets 3, and shutdown is tenth and gets 12. esri_retVal is never read
 * afterwards.
 */
public void initStart(String serviceName, String soeName) throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{serviceName, soeName, esri_retVal};
	vtblInvoke("initStart", 3, esri_parameters);
}

public void initSubstProperty(String key, String value) throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{key, value, esri_retVal};
	vtblInvoke("initSubstProperty", 4, esri_parameters);
}

public void initAddFeatureType(String ns, String ftName) throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{ns, ftName, esri_retVal};
	vtblInvoke("initAddFeatureType", 5, esri_parameters);
}

/**
 * The caller's success array is put into esri_parameters as it is; no element is read or set here.
 */
public void initAddCrs(String crs, int[] success) throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{crs, success, esri_retVal};
	vtblInvoke("initAddCrs", 6, esri_parameters);
}

public void initSetDefaultLanguage(String language) throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{language, esri_retVal};
	vtblInvoke("initSetDefaultLanguage", 7, esri_parameters);
}

/**
 * The MemberDesc entry for workspace names IWorkspaceProxy together with that interface's GUID.
 */
public void initSetWorkspace(com.esri.arcgis.geodatabase.IWorkspace workspace) throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{workspace, esri_retVal};
	vtblInvoke("initSetWorkspace", 8, esri_parameters);
}

/**
 * errorCodeBase is boxed explicitly because esri_parameters holds Objects; the MemberDesc entry
 * for logger names ILogProxy.
 */
public void initSetLogger(com.esri.arcgis.system.ILog logger, int errorCodeBase) throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{logger, new Integer(errorCodeBase), esri_retVal};
	vtblInvoke("initSetLogger", 9, esri_parameters);
}

public void initSetConfigFilePath(String configFilePath) throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{configFilePath, esri_retVal};
	vtblInvoke("initSetConfigFilePath", 10, esri_parameters);
}

/**
 * Takes no arguments, so esri_parameters holds only the return slot; shutdown below works the same
 * way.
 */
public void initEnd() throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{esri_retVal};
	vtblInvoke("initEnd", 11, esri_parameters);
}

public void shutdown() throws java.io.IOException, com.esri.arcgis.interop.AutomationException
{
	Object[] esri_retVal = new Object[]{null};
	Object[] esri_parameters = new Object[]{esri_retVal};
	vtblInvoke("shutdown", 12, esri_parameters);
}


}
