/*
 * Declares the serializable contract for configuring and stopping a service extension: a start
 * call naming the service and extension, then calls that substitute properties, add feature types
 * and coordinate reference systems, and set the language, workspace, logger and configuration file
 * path, then an end call and a shutdown. Every method returns void and may throw IOException or
 * AutomationException.
 */
package com.esri.a4i.ifc.soe.xtraserver;

import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.ILog;

import java.io.IOException;
import java.io.Serializable;

/**
 * ArcGIS extension interface
 */
public interface IControlWFS extends Serializable {
    /** The interface identifier */
    public static final int IID287aa5c0_a4ba_499b_a85d_6ad9db8922c8 = 1;
    public static final int xxDummy = 0;
    /**
     * The same identifier string that IControlWFSProxy passes to Dispatch for this interface.
     */
    static final String IID = "287aa5c0-a4ba-499b-a85d-6ad9db8922c8";

    public void initStart(String serviceName, String soeName)
            throws IOException, AutomationException;
    public void initSubstProperty(String key, String value)
            throws IOException, AutomationException;
    public void initAddFeatureType(String ns, String ftName)
            throws IOException, AutomationException;
    /**
     * success is an int array rather than a return value, and the proxy passes it on as the same
     * array object.
     */
    public void initAddCrs(String crs, int[] success)
            throws IOException, AutomationException;
    public void initSetDefaultLanguage(String language)
            throws IOException, AutomationException;
    public void initSetWorkspace(IWorkspace workspace)
            throws IOException, AutomationException;
    public void initSetLogger(ILog logger, int errorCodeBase)
            throws IOException, AutomationException;
    public void initSetConfigFilePath(String configFilePath)
            throws IOException, AutomationException;
    public void initEnd() throws IOException, AutomationException;
    public void shutdown() throws IOException, AutomationException;
}
