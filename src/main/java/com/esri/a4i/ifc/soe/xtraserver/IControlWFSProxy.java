/*
 * Forwards each IControlWFS call to an external object through the Dispatch base class. A static
 * block registers a descriptor for the interface identifier that lists each method's name, Java
 * parameter types and parameter descriptors. Each method packs its arguments plus a one-element
 * result array into an Object[] and calls vtblInvoke with the method name and a slot number.
 * Constructors choose the target: a class identifier with a host, or an existing object. The
 * interface identifier is fixed unless a protected constructor supplies another. No method returns
 * a value; the result slot is built but never read.
 */
package com.esri.a4i.ifc.soe.xtraserver;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.IWorkspaceProxy;
import com.esri.arcgis.interop.AuthInfo;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Dispatch;
import com.esri.arcgis.interop.InterfaceDesc;
import com.esri.arcgis.interop.MemberDesc;
import com.esri.arcgis.interop.Param;
import com.esri.arcgis.system.ILog;
import com.esri.arcgis.system.ILogProxy;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;

/**
 * Proxy class for interface IControlWFS
 */
public class IControlWFSProxy extends Dispatch implements IControlWFS, Serializable {

    /**
     * Holds the interface type this proxy stands for.
     */
    public static final Class targetClass = IControlWFS.class;
    public boolean noncastable = false;
    
    static final int xxDummy = 0;

    static {
        // Registers a description with InterfaceDesc once, when the class loads, for the interface
        // whose identifier is the same string as IControlWFS.IID. Member order matters: each
        // method passes vtblInvoke a slot equal to its position in this list plus three, so
        // initStart (first) uses 3 and shutdown (tenth) uses 12. Inserting or reordering a member
        // without renumbering breaks that match. Every member ends with an unnamed Param that
        // pairs with the esri_retVal array appended by the methods below. Interface-typed
        // parameters also carry their own identifier and proxy class.
        InterfaceDesc.add(false, "287aa5c0-a4ba-499b-a85d-6ad9db8922c8", IControlWFSProxy.class, null, 3, 
            new MemberDesc[] {
                new MemberDesc(
                    "initStart",
                    new Class[] { String.class, String.class },
                    new Param[] {
                        new Param("serviceName", 8, 2, 8, null, null, false),
                        new Param("soeName", 8, 2, 8, null, null, false),
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "initSubstProperty",
                    new Class[] { String.class, String.class },
                    new Param[] {
                        new Param("key", 8, 2, 8, null, null, false),
                        new Param("value", 8, 2, 8, null, null, false),
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "initAddFeatureType",
                    new Class[] { String.class, String.class },
                    new Param[] {
                        new Param("ns", 8, 2, 8, null, null, false),
                        new Param("ftName", 8, 2, 8, null, null, false),
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "initAddCrs",
                    new Class[] { String.class, int[].class },
                    new Param[] {
                        new Param("crs", 8, 2, 8, null, null, false),
                        new Param("success", 16406, 4, 8, null, null, false),
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "initSetDefaultLanguage",
                    new Class[] { String.class },
                    new Param[] {
                        new Param("language", 8, 2, 8, null, null, false),
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "initSetWorkspace",
                    new Class[] { IWorkspace.class },
                    new Param[] {
                        new Param("workspace", 29, 2, 3, "d4803ee1-79f4-11d0-97fc-0080c7f79481", IWorkspaceProxy.class, false),
                        new Param("", 24, 8, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "initSetLogger",
                    new Class[] { ILog.class, int.class },
                    new Param[] {
                        new Param("logger", 29, 2, 3, "6f39c621-470b-4e6d-9033-a8598e286cab", ILogProxy.class, false),
                        new Param("errorCodeBase", 22, 2, 8, null, null, false),
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "initSetConfigFilePath",
                    new Class[] { String.class },
                    new Param[] {
                        new Param("configFilePath", 8, 2, 8, null, null, false),
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "initEnd",
                    new Class[] {  },
                    new Param[] {
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "shutdown",
                    new Class[] {  },
                    new Param[] {
                        new Param("", 24, 0, 8, null, null, false)
                    }
                )
            }
        );
    }

    /**
     * Hands the class identifier, this interface's identifier, the host and authinfo to Dispatch;
     * an unresolvable host surfaces as UnknownHostException.
     */
    public IControlWFSProxy(String CLSID, String host, AuthInfo authinfo) throws UnknownHostException, IOException {
        super(CLSID, "287aa5c0-a4ba-499b-a85d-6ad9db8922c8", host, authinfo);
    }

    /**
     * Leaves all setup to Dispatch's no-argument constructor, with no interface identifier given.
     */
    public IControlWFSProxy() {
        super();
    }

    /**
     * Wraps an existing object under this interface's identifier, so calls go through the
     * IControlWFS descriptor registered above.
     */
    public IControlWFSProxy(Object obj) throws IOException {
        super(obj, "287aa5c0-a4ba-499b-a85d-6ad9db8922c8");
    }

    /**
     * Lets subclasses wrap an object under a different interface identifier.
     */
    protected IControlWFSProxy(Object obj, String iid) throws IOException {
        super(obj, iid);
    }

    /**
     * Lets subclasses create by class identifier and host under a different interface identifier.
     */
    protected IControlWFSProxy(String CLSID, String iid, String host, AuthInfo authinfo) throws IOException {
        super(CLSID, iid, host, authinfo);
    }

    public void addListener(String iidStr, Object theListener, Object theSource) throws IOException {
        super.addListener(iidStr, theListener, theSource);
    }

    public void removeListener(String iidStr, Object theListener) throws IOException {
        super.removeListener(iidStr, theListener);
    }

    public void initStart(String serviceName, String soeName)
            throws IOException, AutomationException {
        // Every method builds the same shape: a one-element result array, left null, is appended
        // after the real arguments so the array length matches the member's Param list. For
        // example, two strings plus the slot give three entries against initStart's three Params.
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        Object[] esri_parameters = new Object[] { serviceName, soeName, esri_retVal };
        // Slot 3 is initStart's position in the static descriptor list plus three; the result slot
        // is not read afterward.
        vtblInvoke("initStart", 3, esri_parameters);

        return;
    }
    public void initSubstProperty(String key, String value)
            throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        Object[] esri_parameters = new Object[] { key, value, esri_retVal };
        // Slot 4 matches initSubstProperty as the second descriptor.
        vtblInvoke("initSubstProperty", 4, esri_parameters);

        return;
    }
    public void initAddFeatureType(String ns, String ftName)
            throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        Object[] esri_parameters = new Object[] { ns, ftName, esri_retVal };
        vtblInvoke("initAddFeatureType", 5, esri_parameters);

        return;
    }
    public void initAddCrs(String crs, int[] success)
            throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        // success goes into the parameter array as the caller's own int[], not a copy, which
        // matches its distinct descriptor in the static list.
        Object[] esri_parameters = new Object[] { crs, success, esri_retVal };
        vtblInvoke("initAddCrs", 6, esri_parameters);

        return;
    }
    public void initSetDefaultLanguage(String language)
            throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        Object[] esri_parameters = new Object[] { language, esri_retVal };
        vtblInvoke("initSetDefaultLanguage", 7, esri_parameters);

        return;
    }
    public void initSetWorkspace(IWorkspace workspace)
            throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        // workspace is passed as the interface reference; its descriptor in the static list names
        // IWorkspaceProxy as its proxy type.
        Object[] esri_parameters = new Object[] { workspace, esri_retVal };
        vtblInvoke("initSetWorkspace", 8, esri_parameters);

        return;
    }
    public void initSetLogger(ILog logger, int errorCodeBase)
            throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        // errorCodeBase is boxed as an Integer because the parameter array holds only Objects.
        Object[] esri_parameters = new Object[] { logger, new Integer(errorCodeBase), esri_retVal };
        vtblInvoke("initSetLogger", 9, esri_parameters);

        return;
    }
    public void initSetConfigFilePath(String configFilePath)
            throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        Object[] esri_parameters = new Object[] { configFilePath, esri_retVal };
        vtblInvoke("initSetConfigFilePath", 10, esri_parameters);

        return;
    }
    public void initEnd() throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        Object[] esri_parameters = new Object[] { esri_retVal };
        // With no arguments the array holds only the result slot, matching initEnd's single Param.
        vtblInvoke("initEnd", 11, esri_parameters);

        return;
    }
    public void shutdown() throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        Object[] esri_parameters = new Object[] { esri_retVal };
        // Slot 12 belongs to the tenth and last descriptor.
        vtblInvoke("shutdown", 12, esri_parameters);

        return;
    }
}
