/*
 * Forwards the three calls of the IExecuteWFS interface to a remote or wrapped object through the
 * interop dispatch layer. The static block registers the interface identifier and a member table
 * before any instance exists. Each method packs its arguments into an object array that ends with
 * a one-element holder, then calls vtblInvoke with the member's name and slot. The constructors
 * bind the proxy either to a class ID on a host or to an existing object, using this interface's
 * identifier unless a subclass supplies another.
 */
package com.esri.a4i.soe.xtraserver;

import com.esri.arcgis.interop.AuthInfo;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Dispatch;
import com.esri.arcgis.interop.InterfaceDesc;
import com.esri.arcgis.interop.MemberDesc;
import com.esri.arcgis.interop.Param;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;

/**
 * Proxy class for interface IExecuteWFS
 */
public class IExecuteWFSProxy extends Dispatch implements IExecuteWFS, Serializable {

    public static final Class targetClass = IExecuteWFS.class;
    public boolean noncastable = false;
    
    static final int xxDummy = 0;

    static {
        // Member order fixes the slots used by vtblInvoke below: processRequest 3,
        // getNextChunkFromResponse 4, dumpLogBuffer 5. The identifier must match IExecuteWFS.IID
        // and the constructors.
        InterfaceDesc.add(false, "33c66ec2-1203-4afa-92cc-69c32a09b433", IExecuteWFSProxy.class, null, 3, 
            new MemberDesc[] {
                new MemberDesc(
                    "processRequest",
                    new Class[] { String.class, String.class, String.class, String[].class, String[].class, String[].class, String.class },
                    new Param[] {
                        new Param("request", 8, 2, 8, null, null, false),
                        new Param("requestMethod", 8, 2, 8, null, null, false),
                        new Param("responseFormat", 8, 2, 8, null, null, false),
                        new Param("errorCode", 16392, 4, 8, null, null, false),
                        new Param("errorMessage", 16392, 4, 8, null, null, false),
                        new Param("errorLocator", 16392, 4, 8, null, null, false),
                        new Param("soeName", 8, 2, 8, null, null, false),
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "getNextChunkFromResponse",
                    new Class[] { int.class, int[].class, String[].class },
                    new Param[] {
                        new Param("maxChar", 22, 2, 8, null, null, false),
                        new Param("nChar", 16406, 4, 8, null, null, false),
                        new Param("chunk", 16392, 4, 8, null, null, false),
                        new Param("", 24, 0, 8, null, null, false)
                    }
                ),
                new MemberDesc(
                    "dumpLogBuffer",
                    new Class[] {  },
                    new Param[] {
                        new Param("", 24, 0, 8, null, null, false)
                    }
                )
            }
        );
    }

    /**
     * Connects to the class on the host under this interface's identifier.
     */
    public IExecuteWFSProxy(String CLSID, String host, AuthInfo authinfo) throws UnknownHostException, IOException {
        // The identifier passed here is the same literal registered in the static block, so the
        // connection and the member table describe one interface.
        super(CLSID, "33c66ec2-1203-4afa-92cc-69c32a09b433", host, authinfo);
    }

    public IExecuteWFSProxy() {
        super();
    }

    public IExecuteWFSProxy(Object obj) throws IOException {
        // Wraps an existing object under this interface. XtraServer uses this form to get the
        // execute interface from its control proxy or from the object it was built with.
        super(obj, "33c66ec2-1203-4afa-92cc-69c32a09b433");
    }

    /**
     * The protected constructors take the interface identifier as an argument instead of the fixed
     * literal, so a subclass can bind a different identifier while reusing this dispatch code.
     */
    protected IExecuteWFSProxy(Object obj, String iid) throws IOException {
        super(obj, iid);
    }

    protected IExecuteWFSProxy(String CLSID, String iid, String host, AuthInfo authinfo) throws IOException {
        super(CLSID, iid, host, authinfo);
    }

    /**
     * Listener registration goes straight to Dispatch; this class adds nothing to it.
     */
    public void addListener(String iidStr, Object theListener, Object theSource) throws IOException {
        super.addListener(iidStr, theListener, theSource);
    }

    public void removeListener(String iidStr, Object theListener) throws IOException {
        super.removeListener(iidStr, theListener);
    }

    public void processRequest(String request, String requestMethod, String responseFormat,
            String[] errorCode, String[] errorMessage, String[] errorLocator, String soeName)
            throws IOException, AutomationException {
        // Trailing holder matching the unnamed last entry of each member. It is never read, since
        // every method here returns void.
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        // Argument order must follow the member table, so soeName comes after the error holders, not
        // beside request.
        Object[] esri_parameters = new Object[] { request, requestMethod, responseFormat, errorCode, errorMessage, errorLocator, soeName, esri_retVal };
        // errorCode, errorMessage and errorLocator go in as the caller's own arrays, just as nChar
        // and chunk do below. Their first elements are how error details can reach the caller,
        // since the method itself returns nothing.
        vtblInvoke("processRequest", 3, esri_parameters);

        return;
    }
    public void getNextChunkFromResponse(int maxChar, int[] nChar, String[] chunk)
            throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        // maxChar is boxed because the parameter array holds objects. nChar and chunk are passed
        // as the same arrays, so the callee's writes reach the caller.
        Object[] esri_parameters = new Object[] { new Integer(maxChar), nChar, chunk, esri_retVal };
        // For example, a caller passes new int[1] and new String[1] and reads nChar[0] and
        // chunk[0] once this returns.
        vtblInvoke("getNextChunkFromResponse", 4, esri_parameters);

        return;
    }
    public void dumpLogBuffer() throws IOException, AutomationException {
        Object[] esri_retVal = new Object[1];
        esri_retVal[0] = null;
        // With no arguments, the array holds only the trailing holder, matching the single unnamed
        // entry in this member's table.
        Object[] esri_parameters = new Object[] { esri_retVal };
        // Slot 5 is the last entry of the member table, so it follows the two request methods at 3
        // and 4.
        vtblInvoke("dumpLogBuffer", 5, esri_parameters);

        return;
    }
}
