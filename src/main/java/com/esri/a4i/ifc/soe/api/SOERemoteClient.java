/*
 * Runs caller-supplied actions against one named ArcGIS Server service, either over a connection
 * handed in or over one opened lazily from server name and credentials. performAction obtains the
 * connection, creates a server context for the configured service name and type, and passes it to
 * SOEAction.doWith. The context is released afterwards even on failure. SOEAction adds helpers
 * that look up an extension by type name and fail loudly when it is absent. The connection is
 * shared across calls, and release() drops it and the initializer when m_releaseConnection allows
 * it. An internally opened connection is then reopened on the next call, but a supplied one is
 * not.
 */
package com.esri.a4i.ifc.soe.api;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.IServerObjectManager;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.ServerInitializer;

import java.io.IOException;

public class SOERemoteClient implements Disposable {

	private String m_serverName = "localhost";
	private String m_userDomain = "";
	
	private String m_userName = "arcgismanager";
	private String m_password = "<password>";
	
	private String m_serviceName = "";
	private String m_serviceType = "MapServer";
	
	private volatile ServerConnection m_connection = null;
	private ServerInitializer m_initializer = null;
	private boolean m_releaseConnection = true;
	private boolean m_externalConnection = false;
	
	/**
	 * Used for an externally owned connection. release() closes it only if releaseConnection is
	 * true, and after that getConnection refuses to reconnect. Null service name or type keep the
	 * defaults ("" and "MapServer").
	 */
	public SOERemoteClient(ServerConnection connection, boolean releaseConnection, String serviceName, String serviceType) {
		if (connection == null) {
			throw new IllegalArgumentException("<connection> must not be null!");
		}
		m_connection = connection;
		m_externalConnection = true;
		m_releaseConnection = releaseConnection;
		m_serviceName = serviceName != null ? serviceName : m_serviceName;
		m_serviceType = serviceType != null ? serviceType : m_serviceType;
	}
	
	/**
	 * Null arguments keep the field defaults. No connection is opened until the first
	 * performAction.
	 */
	public SOERemoteClient(String serverName, String userDomain, String userName, String password, String serviceName, String serviceType) {
		m_serverName = serverName != null ? serverName : m_serverName;
		m_userDomain = userDomain != null ? userDomain : m_userDomain;
		m_userName = userName != null ? userName : m_userName;
		m_password = password != null ? password : m_password;
		m_serviceName= serviceName != null ? serviceName : m_serviceName;
		m_serviceType = serviceType != null ? serviceType : m_serviceType;
	}
	
	public void performAction(SOEAction soeAction) {
		// Passes false so the connection stays open for later calls.
		performAction(soeAction, false);
	}
	
	public void performAction(SOEAction soeAction, boolean releaseConnection) {
		ServerConnection con = null;
		try {
			con = getConnection();
			
			IServerObjectManager som = con.getServerObjectManager();
			// A fresh context is created for each call and released in the finally block, even
			// when doWith throws.
			IServerContext serverContext = som.createServerContext(m_serviceName, m_serviceType);
			try {
				soeAction.doWith(serverContext);
			} finally {
				serverContext.releaseContext();
			}
		} catch (Exception e) {
			// SOEExceptions from the action pass through unchanged so their code reaches the
			// caller. Anything else is wrapped with code "client" and the server name.
			if (e instanceof SOEException) {
				throw (SOEException)e;
			}
			throw new SOEException("client", "error during processing ags task at server <" + m_serverName  + ">. Msg: " + e, e);
		} finally {
			// The release only runs if a connection was obtained. release() still checks
			// m_releaseConnection, so a supplied connection created with releaseConnection false
			// survives even when true is passed here.
			if (con != null && releaseConnection ) {
				release();
			}
		}
	}

	public static abstract class SOEAction implements com.esri.a4i.ifc.soe.api.Callback<IServerContext>{
		
		@Override
		public abstract void doWith(IServerContext serverContext) throws Exception;
		
		/**
		 * 
		 * binds an SOE extension with given name. Exception is thrown if not found or if can't be bound.
		 */
		public IServerObjectExtension getExtension(String soeName, IServerContext serverContext) {
			
			IServerObject serverObject;
			try {
				serverObject = serverContext.getServerObject();
			} catch (Exception e) {
				throw new SOEException("client", "unexpected exception during binding of SOE <" + soeName + ">. MSG:" + e, e);
			}
			return getExtension(soeName, serverObject);
			
		}

		/**
		 * 
		 * binds an SOE extension with given name. Exception is thrown if not found or if can't be bound.
		 */
		public IServerObjectExtension getExtension(String soeName, IServerObject serverObject) {
			IServerObjectExtension extension; 
			try {
				// A server object that does not implement the extension manager interface raises
				// ClassCastException, which is wrapped like any lookup failure.
				IServerObjectExtensionManager extnMgr = (IServerObjectExtensionManager) serverObject;
				extension = extnMgr.findExtensionByTypeName(soeName);
			} catch (Exception e) {
				throw new SOEException("client", "unexpected exception during binding of SOE <" + soeName + ">. MSG:" + e, e);
			}
			// A null lookup result is turned into an exception naming both the extension and the
			// server object.
			if (extension != null) {
				return extension;
			} else {
				throw new SOEException("client", "SOE extension with name <" + soeName + "> not found in server object <" + serverObject + ">");
			}
		}
	}

	private ServerConnection getConnection() throws AutomationException, IOException {

		// Double-checked locking: the volatile field is read once without a lock, and the lock is
		// taken only when it is null. The recheck inside the lock ensures only one thread
		// connects.
		ServerConnection result = m_connection;
		if (result == null) {
			synchronized (this) {

				if (m_connection == null) {
					// A supplied connection has no credentials to reconnect with, so once
					// release() has nulled it, every later call fails here.
					if (m_externalConnection)
						throw new IllegalStateException("the connection passed to this client has been released");
					m_initializer = new ServerInitializer();

					m_initializer.initializeServer(m_userDomain, m_userName, m_password);
				
					ServerConnection con = new ServerConnection();
					con.connect(m_serverName, m_userDomain, m_userName, m_password);
					// The field is assigned only after connect succeeds, so a failed connect
					// leaves it null and the next call retries. The initializer created above
					// stays until release().
					m_connection = con;
				}
				result = m_connection;
			}
		}
		return result;
	}
	
	/**
	 * shutdown the connection if you are done. Calls to a
	 * new connection request will cause a reconnect.
	 */
	@Override
	public void release() {
		// With releasing disabled, both the connection and the initializer are kept.
		if (m_releaseConnection == true) {
			// This unsynchronized precheck skips taking the lock when there is nothing to release.
			if (m_connection != null || m_initializer != null) {
				synchronized (this) {
					if (m_connection != null) {
						m_connection.release();
						m_connection = null;
					}
					if (m_initializer != null) {
						m_initializer.release();
						m_initializer = null;
					}
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
}
