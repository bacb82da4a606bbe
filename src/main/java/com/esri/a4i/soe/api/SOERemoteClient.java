package com.esri.a4i.soe.api;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObject;
import com.esri.arcgis.server.IServerObjectExtension;
import com.esri.arcgis.server.IServerObjectExtensionManager;
import com.esri.arcgis.server.IServerObjectManager;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.ServerInitializer;

import java.io.IOException;

/**
 * <p>Client of a SOE bound to a server context.</p>
 */
public class SOERemoteClient implements Disposable {

	/**
	 * These defaults apply to any constructor argument passed as null. An empty string replaces
	 * the default.
	 */
	private String m_serverName = "localhost";
	private String m_userDomain = "";
	private String m_userName = "arcgismanager";
	private String m_password = "PASSWORD_PLACEHOLDER";

	private String m_serviceName = "";
	private String m_serviceType = "MapServer";

	private volatile ServerConnection m_connection = null;
	private ServerInitializer m_initializer = null;
	private boolean m_releaseConnection = true;
	private boolean m_externalConnection = false;

	/**
	 * @param connection
	 *            ServerConnection active to a ArcGIS Server instance
	 * @param releaseConnection true if connection should be released by client after finished action, 
	 *                          either with this constructor here, or with the next, but not for both simultaneously!
	 * @param serviceName
	 *            the name of the MapService to process (map = null for server
	 *            level actions)
	 * @param serviceType
	 *            the service type, if service for task processing (map="" to
	 *            disable service actions)
	 */
	public SOERemoteClient(ServerConnection connection, boolean releaseConnection, String serviceName, String serviceType) {
		// This constructor uses the caller's connection, so getConnection never creates an
		// initializer for it.
		if (connection == null)
			throw new IllegalArgumentException("'connection' must not be null!");
		m_connection = connection;
		m_externalConnection = true;
		m_releaseConnection = releaseConnection;
		m_serviceName = serviceName != null ? serviceName : m_serviceName;
		m_serviceType = serviceType != null ? serviceType : m_serviceType;
	}

	/**
	 * @param serverName
	 *            the name of the ArcGIS Server
	 * @param userName
	 *            UserName
	 * @param password
	 *            Password
	 * @param serviceName
	 *            the name of the MapService to process (serviceName = null for
	 *            server level actions)
	 * @param serviceType
	 *            the service type, if service for task processing (map="" to
	 *            disable service actions)
	 */
	public SOERemoteClient(String serverName, String userDomain, String userName, String password, String serviceName, String serviceType) {
		m_serverName = serverName != null ? serverName : m_serverName;
		m_userDomain = userDomain != null ? userDomain : m_userDomain;
		m_userName = userName != null ? userName : m_userName;
		m_password = password != null ? password : m_password;
		m_serviceName = serviceName != null ? serviceName : m_serviceName;
		m_serviceType = serviceType != null ? serviceType : m_serviceType;
	}

	/**
	 * Connect to the server and do the SOEAction in a serverContext
	 */
	public void performAction(SOEAction soeAction) {
		// Passes false, so the server context is released after each action but the connection is
		// kept for later calls.
		performAction(soeAction, false);			// we always release the server context, keeping the connection up allowing subsequent operation calls
	}

    /**
	 * Connect to the server and do the SOEAction in a serverContext
	 */
	public void performAction(SOEAction soeAction, boolean releaseConnection) {
		ServerConnection con = null;
		try {
			con = getConnection();
			IServerObjectManager som = con.getServerObjectManager();
			// Each action gets a new server context, which is released in the finally block even
			// if the action throws.
			IServerContext serverContext = som.createServerContext(m_serviceName, m_serviceType);
			try {
				soeAction.doWith(serverContext);
			} finally {
				serverContext.releaseContext();
			}
		} catch (Exception e) {
			// An SOEException passes through unchanged. Any other exception is wrapped with the
			// server name.
			if (e instanceof SOEException) {
				throw (SOEException) e;
			}
			throw new SOEException("client", "error during processing ags task at server <" + m_serverName + ">. Msg: " + e, e);
		} finally {
			// Disconnects only when both this argument and m_releaseConnection are true, and only
			// if a connection was obtained.
			if (con != null && releaseConnection) {
                release();          // release only if explicitly wanted
            }
		}
	}
	
	public static abstract class SOEAction implements Callback<IServerContext> {
		public abstract void doWith(IServerContext serverContext) throws Exception;

		/**
		 * Bind the extension in the server context.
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
		 * Bind the extension in the server object.
		 */
		public IServerObjectExtension getExtension(String soeName, IServerObject serverObject) {
			IServerObjectExtension extension;
			try {
				// If the server object is not an extension manager, the ClassCastException is
				// wrapped as an SOEException.
				IServerObjectExtensionManager extnMgr = (IServerObjectExtensionManager) serverObject;
				// Use IServerObjectExtensionManager to find a specific Server
				// Object Extension.
				extension = extnMgr.findExtensionByTypeName(soeName);
			} catch (Exception e) {
				throw new SOEException("client", "unexpected exception during binding of SOE <" + soeName + ">. MSG:" + e, e);
			}
			// A null result means no extension with that type name exists on the server object.
			if (extension == null) {
				throw new SOEException("client", "SOE extension with name " + soeName + "' not found in server object '" + serverObject + "'");
			}
			return extension;
		}
	}

	/**
	 * 
	 * @return the connected ServerConnection (never null)
	 * @throws AutomationException
	 * @throws IOException
	 */
	private ServerConnection getConnection() throws AutomationException, IOException {
		// Connects lazily. The initializer is set up with the credentials before the connection is
		// made.
		ServerConnection result = m_connection;
		if (result == null) {
			synchronized (this) {
				if (m_connection == null) {
					if (m_externalConnection)
						throw new IllegalStateException("the connection passed to this client has been released");
					if (m_initializer == null) {
						m_initializer = new ServerInitializer();
						m_initializer.initializeServer(m_userDomain, m_userName, m_password);
					}
					ServerConnection con = new ServerConnection();
					con.connect(m_serverName, m_userDomain, m_userName, m_password);
					m_connection = con;
				}
				result = m_connection;
			}
		}
		return result;
	}

	/**
	 * Release/Disconnect the ArcGIS Server connection once the ArcGIS server
	 * object manager is no longer needed.
	 */
	@Override
	public void release() {
		// Does nothing when m_releaseConnection is false, so a connection supplied by the caller
		// stays open. After a release, the next action reconnects with the stored credentials,
		// unless the connection was supplied by the caller.
		if (m_releaseConnection && (m_connection != null || m_initializer != null)) {
			synchronized (this) {
				if (m_connection != null) {
					m_connection.release();
					m_connection = null;
				}
				if (m_initializer != null) {
					// Release the ArcGIS Engine license and clean up all
					// remaining ArcGIS Engine objects.
					m_initializer.release();
					m_initializer = null;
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
