/*
 * Typed accessors over the SimpleContext attribute map for code running in an ArcGIS server object
 * extension. They cover the logger, server object helper, message resources, installation home,
 * SDE schema name and an untyped workspace analyzer. Each server-dependent call goes through the
 * helper, so setServerObjectHelper must be called first. Otherwise the helper is null and the
 * resulting failure surfaces as an IllegalStateException. Output directories come from either a
 * map server or a geodata server object and are normalised to end in "/". The IFC variants then
 * append the "ifc/" subfolder.
 */
package com.esri.a4i.ifc.soe.api;

import com.esri.arcgis.carto.IMapServerInit;
import com.esri.arcgis.geodatabasedistributed.IGeoDataServerInit;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.IServerObjectHelper;

public class SOEProcessContext extends SimpleContext {

	private static final String ATTRIBUTE_NAME_LOG = "logger";
	private static final String ATTRIBUTE_NAME_SOE_HELPER = "serverObjectHelper";
 	private static final String ATTRIBUTE_NAME_MESSAGE_RESOURCES = "messageResources";
 	private static final String ATTRIBUTE_NAME_SOEPROCESSContext = "SOEProcessContext";
    private static final String ATTRIBUTE_NAME_INSTALLATION_HOME = "InstallationHome";
    private static final String ATTRIBUTE_NAME_SDE_SCHEMA_NAME = "SdeSchemaName";
    private static final String ATTRIBUTE_NAME_WORKSPACEANALYZER = "WorkspaceAnalyzer";
	
	public SOEProcessContext() {
		// The context registers itself so that inject() can hand it to any bean with a matching
		// writable property (e.g. setSOEProcessContext). SimpleContext's removal and release skip
		// an attribute equal to the context itself, so this entry never releases the context
		// recursively.
		setAttribute(ATTRIBUTE_NAME_SOEPROCESSContext, this);
	}
	
	public Logger getLogger() {
		return getAttribute(ATTRIBUTE_NAME_LOG);
	}

	public void setLogger(Logger logger) {
		setAttribute(ATTRIBUTE_NAME_LOG, logger);
	}


	/**
	 * Server mode is only the presence of the helper key. Calling setServerObjectHelper(null)
	 * removes the key, so this turns false again.
	 */
	public boolean isRunsInServerContext() {
		return isAttribute(ATTRIBUTE_NAME_SOE_HELPER);
	}
	
	public IServerObjectHelper getServerObjectHelper() {
		return getAttribute(ATTRIBUTE_NAME_SOE_HELPER);
	}

	public void setServerObjectHelper(IServerObjectHelper helper) {
		setAttribute(ATTRIBUTE_NAME_SOE_HELPER, helper);
	}

	public MessageResources getMessageResources()
	{
		return getAttribute(ATTRIBUTE_NAME_MESSAGE_RESOURCES);
	}

	public void setMessageResources(MessageResources messages) {
		setAttribute(ATTRIBUTE_NAME_MESSAGE_RESOURCES, messages);
	}

	public String getInstallationHome() {
		return getAttribute(ATTRIBUTE_NAME_INSTALLATION_HOME);
	}

	public void setInstallationHome(String installationHome) {
		setAttribute(ATTRIBUTE_NAME_INSTALLATION_HOME, installationHome);
	}

    /**
     * Example: a virtual directory "/out" becomes "/out/" in assureSuffix and then "/out/ifc/"
     * here.
     */
    public String getIFCVirtualOutputDirectory() {
        return getVirtualOutputDirectory() + "ifc/";
    }

    public String getIFCPhysicalOutputDirectory(){
        return getPhysicalOutputDirectory() + "ifc/";
    }

    public String getSdeSchemaName() {
        return getAttribute(ATTRIBUTE_NAME_SDE_SCHEMA_NAME);
    }

    public void setSdeSchemaName(String name) {
        setAttribute(ATTRIBUTE_NAME_SDE_SCHEMA_NAME, name);
    }

    public void setWorkspaceAnalyzer(Object analyzer) {
        setAttribute(ATTRIBUTE_NAME_WORKSPACEANALYZER, analyzer);
    }

    public Object getWorkspaceAnalyzer() {
        return getAttribute(ATTRIBUTE_NAME_WORKSPACEANALYZER);
    }

    public IServerObjectExtensionManager getServerObjectExtensionManager() {
    	try {
			// Any failure is wrapped in IllegalStateException: a missing helper (null
			// dereference), a failed server call or a server object that is not an extension
			// manager (ClassCastException).
			return (IServerObjectExtensionManager) getServerObjectHelper().getServerObject();
		} catch (Exception e) {
			throw new IllegalStateException("can't obtain <IServerObjectExtensionManager>. Msg:" + e, e);
		}
    }
	
    public <T> T getServerObject() {
    	try {
			// The cast to T is unchecked, so a wrong type argument is not detected here but at the
			// caller's assignment.
			return (T) getServerObjectHelper().getServerObject();
		} catch (Exception e) {
			throw new IllegalStateException("can't obtain <IServerObjectExtensionManager>. Msg:" + e, e);
		}
    }
    
    /**
     * physical  output directory without any suffix but ends with "/".
     */
    public String getPhysicalOutputDirectory() {
    	try {
    		String output;
    		// Anything that is not an IMapServerInit is cast to IGeoDataServerInit. Any other kind
    		// of server object therefore fails that cast and ends up as an IllegalStateException.
    		if (getServerObject() instanceof IMapServerInit) {
    			IMapServerInit mapinit = (IMapServerInit)getServerObject();
				output = mapinit.getPhysicalOutputDirectory();
			} else {
	    		IGeoDataServerInit geodatainit = (IGeoDataServerInit)getServerObject();
				output = geodatainit.getPhysicalOutputDirectory();
			}
    		return assureSuffix(output);
		} catch (Exception e) {
			throw new IllegalStateException("can't obtain <PhysicalOutputDirectory>. Msg:" + e, e);
		}
    }
    
    /**
     * virtual  output directory without any suffix but ends with "/".
     */
    public String getVirtualOutputDirectory() {
    	try {
    		String output;
    		if (getServerObject() instanceof IMapServerInit) {
    			IMapServerInit mapinit = (IMapServerInit)getServerObject();
				output = mapinit.getVirtualOutputDirectory();
			} else {
	    		IGeoDataServerInit geodatainit = (IGeoDataServerInit)getServerObject();
				output = geodatainit.getVirtualOutputDirectory();
			}
    		return assureSuffix(output);
		} catch (Exception e) {
			throw new IllegalStateException("can't obtain <VirtualOutputDirectory>. Msg:" + e, e);
		}
    }
    
    /**
     * A null directory from the server throws here, and the caller wraps that as
     * IllegalStateException.
     */
    private String assureSuffix(String outputDirectory) {
    	if (!outputDirectory.endsWith("/")) {
    		outputDirectory += "/";
    	}
    	return outputDirectory;
    }
    
    public <T> T getExtension(String typeName) {
    	try {
			// The result is cast unchecked to the caller's T. Lookup and manager failures are both
			// reported with the requested type name.
			return (T) getServerObjectExtensionManager().findExtensionByTypeName(typeName);
		} catch (Exception e) { 
			throw new IllegalStateException("can't obtain <Extension> of type <" + typeName + ">. Msg:" + e, e);
		}
    }
}
