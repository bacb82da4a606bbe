/*
 * Presents one object that implements both IControlWFS and IExecuteWFS by holding a proxy for each
 * and forwarding every call to the matching one. The control proxy is the object's identity:
 * getJintegraDispatch returns it, and equals and hashCode delegate to it. Constructing from a host
 * creates only the control proxy, and the first IExecuteWFS call then creates the execute proxy
 * from it. Constructing from an existing object creates both proxies up front. Each forwarding
 * method catches AutomationException only to refresh its stack trace and rethrow, while
 * IOException passes through untouched.
 */
package com.esri.a4i.soe.xtraserver;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AuthInfo;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.Cleaner;
import com.esri.arcgis.interop.Dispatch;
import com.esri.arcgis.interop.RemoteObjRef;
import com.esri.arcgis.system.ILog;

import java.beans.Beans;
import java.io.IOException;
import java.net.UnknownHostException;

/**
 * ArcGIS extension coclass
 */
public class XtraServer implements RemoteObjRef, IControlWFS, IExecuteWFS {

    /**
     * The bare class identifier without braces; getClsid adds them, and the host constructor
     * passes this form to the proxy.
     */
    private static final String CLSID = "efadb181-abf1-4871-bc27-319bbe4544af";

    /**
     * Get the CLSID for this class
     * @return The CLSID
     */
    public static String getClsid() {
        // A char plus a String concatenates, so the result is the identifier wrapped in braces:
        // {efadb181-abf1-4871-bc27-319bbe4544af}.
        return '{' + CLSID + '}';
    }

    /**
     * Set by every constructor, and also the dispatch used for equality and hashing.
     */
    private IControlWFSProxy d_IControlWFSProxy = null;
    /**
     * Stays null after the host constructor until the first IExecuteWFS call creates it.
     */
    private IExecuteWFSProxy d_IExecuteWFSProxy = null;

    public boolean equals(Object o) {
        // At design time plain identity equality applies. Otherwise the result is whatever the
        // control proxy's equals returns, and a missing control proxy makes this object unequal to
        // everything.
        if (Beans.isDesignTime())
            return super.equals(o);
        else
            return getJintegraDispatch() == null ? false : getJintegraDispatch().equals(o);
    }

    public int hashCode() {
        // Hashes through the same control proxy that equals uses, giving 0 when it is null.
        return getJintegraDispatch() == null ? 0 : getJintegraDispatch().hashCode();
    }

    public Dispatch getJintegraDispatch() {
        return d_IControlWFSProxy;
    }

    /**
     * Public entry for a new instance on a host, with authinfo fixed to null.
     */
    public XtraServer(String host)
            throws IOException, UnknownHostException {
        this(host, null);
    }

    /**
     * Builds only the control proxy, for a new instance of CLSID on host.
     */
    private XtraServer(String host, AuthInfo authinfo) throws IOException, UnknownHostException {
        d_IControlWFSProxy = new IControlWFSProxy(CLSID, host, authinfo);
    }

    /**
     * Wraps obj twice, once per interface, so both proxies exist before any call.
     */
    public XtraServer(Object obj) throws IOException {
        d_IControlWFSProxy = new IControlWFSProxy(obj);

        d_IExecuteWFSProxy = new IExecuteWFSProxy(obj);
    }

    public void release() {
        // The execute proxy is still null here if the host constructor was used and no IExecuteWFS
        // call was made.
        Cleaner.release(d_IControlWFSProxy);

        Cleaner.release(d_IExecuteWFSProxy);
    }

    public void initStart(String serviceName, String soeName)
            throws IOException, AutomationException {
        // The null check creates a control proxy only when the field is empty; every control
        // method below follows this same forwarding path.
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.initStart(serviceName, soeName);
        } catch (AutomationException e) {
            // fillInStackTrace resets the exception's recorded trace to this point, so the
            // rethrown exception shows this wrapper as its origin.
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void initSubstProperty(String key, String value)
            throws IOException, AutomationException {
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.initSubstProperty(key, value);
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void initAddFeatureType(String ns, String ftName)
            throws IOException, AutomationException {
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.initAddFeatureType(ns, ftName);
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void initAddCrs(String crs, int[] success)
            throws IOException, AutomationException {
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.initAddCrs(crs, success);
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void initSetDefaultLanguage(String language)
            throws IOException, AutomationException {
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.initSetDefaultLanguage(language);
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void initSetWorkspace(IWorkspace workspace)
            throws IOException, AutomationException {
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.initSetWorkspace(workspace);
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void initSetLogger(ILog logger, int errorCodeBase)
            throws IOException, AutomationException {
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.initSetLogger(logger, errorCodeBase);
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void initSetConfigFilePath(String configFilePath)
            throws IOException, AutomationException {
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.initSetConfigFilePath(configFilePath);
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void initEnd() throws IOException, AutomationException {
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.initEnd();
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void shutdown() throws IOException, AutomationException {
        try {
            if (d_IControlWFSProxy == null)
                d_IControlWFSProxy = new IControlWFSProxy(d_IControlWFSProxy);

            d_IControlWFSProxy.shutdown();
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    /**
     * Forwards all seven arguments unchanged; errorCode, errorMessage and errorLocator reach the
     * proxy as the caller's own arrays.
     */
    public void processRequest(String request, String requestMethod, String responseFormat,
            String[] errorCode, String[] errorMessage, String[] errorLocator, String soeName)
            throws IOException, AutomationException {
        try {
            if (d_IExecuteWFSProxy == null)
                d_IExecuteWFSProxy = new IExecuteWFSProxy(d_IControlWFSProxy);

            d_IExecuteWFSProxy.processRequest(request, requestMethod, responseFormat, errorCode, errorMessage, errorLocator, soeName);
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void getNextChunkFromResponse(int maxChar, int[] nChar, String[] chunk)
            throws IOException, AutomationException {
        try {
            if (d_IExecuteWFSProxy == null)
                d_IExecuteWFSProxy = new IExecuteWFSProxy(d_IControlWFSProxy);

            // nChar and chunk are handed to the proxy as the caller's own arrays.
            d_IExecuteWFSProxy.getNextChunkFromResponse(maxChar, nChar, chunk);
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }

    public void dumpLogBuffer() throws IOException, AutomationException {
        try {
            if (d_IExecuteWFSProxy == null)
                d_IExecuteWFSProxy = new IExecuteWFSProxy(d_IControlWFSProxy);

            d_IExecuteWFSProxy.dumpLogBuffer();
        } catch (AutomationException e) {
            e.fillInStackTrace();
            throw e;
        }

        return;
    }
}
