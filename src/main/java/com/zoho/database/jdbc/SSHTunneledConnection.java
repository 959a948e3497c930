/*
 * Wraps a direct JDBC connection so that the database is reached through an SSH local port
 * forward, built with either Apache SSHD or JSch as the tunnel details choose. createTunnel opens
 * a session through createSession and then a forward through connect. setConnectionURL runs
 * createTunnel and rewrites the <HOSTNAME> and <PORT> placeholders in the URL to localhost and the
 * bound port. isTunnelCreated keeps the pooled path from building the tunnel twice, and
 * isTunnelUsedForConnectionPool stops connectionClosed from tearing down a tunnel that a pool
 * shares. Every setup failure is reported as EXT_SSH_ERROR for external tunnels and as
 * TUNNEL_FAILED otherwise.
 */
package com.zoho.database.jdbc;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.socks.SocksProxyAPI;
import com.zoho.database.connectivity.socks.SocksProxyConnection;
import com.zoho.database.connectivity.ssh.TunnelDetails;
import com.zoho.database.error.ZDBConnectorError;
import com.zoho.database.error.ZDBConnectorException;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.proxy.ProxyData;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.forward.PortForwardingTracker;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.json.JSONObject;

public class SSHTunneledConnection extends DirectJDBCConnection implements DBConnectorConstants {

	private static final Logger LOGGER = Logger.getLogger(SSHTunneledConnection.class.getName());
	private final boolean isExternalSSHTunnel;
	private final TunnelDetails tunnelDetails;
	private final DBConnectionDetails dbConnectionDetails;

	/**
	 * JSch objects, used only when useApacheSSHLibrary is false.
	 */
	Session session = null;
	JSch jsch = null;
	/**
	 * Local port the forward listens on. It is set after createTunnel succeeds and substituted for
	 * <PORT> in the URL.
	 */
	public int boundPort;
	private Long createdTime;
	/**
	 * Set only by the pooled constructor, and only for an external tunnel that uses a SOCKS proxy;
	 * otherwise it stays null.
	 */
	private Long externalSSHTunnelTimeout;
	/**
	 * Becomes true once setConnectionURL succeeds, so opsBeforeNewConnection builds the tunnel
	 * only once per object.
	 */
	private boolean isTunnelCreated = false;
	private boolean isTunnelUsedForConnectionPool = false;
	private boolean useApacheSSHLibrary = true;
	private boolean replaceTunneledHostInConnURL = true;
	/**
	 * Apache SSHD client, session and forward tracker, used only when useApacheSSHLibrary is true;
	 * disconnect closes all three.
	 */
	SshClient sshClient;
	ClientSession sshSession;
	PortForwardingTracker tracker;

	public SSHTunneledConnection(DBConnectionDetails dbConnectionDetails, TunnelDetails tunnelDetails, Properties info)
			throws Exception {
		super(dbConnectionDetails, info);
		this.isExternalSSHTunnel = tunnelDetails.getIsExtTunnel();
		this.dbConnectionDetails = dbConnectionDetails;
		this.tunnelDetails = tunnelDetails;
		// For an external tunnel behind a SOCKS proxy, the SSH host is registered with the proxy
		// before any session opens. connectionClosed closes that proxy connection again.
		if (isExternalSSHTunnel && tunnelDetails.getNeedSocksProxy()) {
			List<String> sshHosts = new ArrayList<>();
			sshHosts.add(tunnelDetails.getTunnelHost());
			SocksProxyConnection.addHostToSocksProxy(sshHosts);
		}
		useApacheSSHLibrary = tunnelDetails.getUseApacheLibrary();
	}

	public SSHTunneledConnection(DBConnectionDetails dbConnectionDetails, TunnelDetails tunnelDetails, Properties info,
			boolean canUseConnectionPool, JSONObject conPoolProperties) throws Exception {
		super(dbConnectionDetails, info);
		this.isExternalSSHTunnel = tunnelDetails.getIsExtTunnel();
		this.dbConnectionDetails = dbConnectionDetails;
		this.tunnelDetails = tunnelDetails;
		if (isExternalSSHTunnel && tunnelDetails.getNeedSocksProxy()) {
			if (conPoolProperties != null) {
				// The timeout comes from EXTERNAL_SSH_TUNNEL_TIMEOUT in the pool JSON and falls
				// back to the pool-wide default entry when the key is absent.
				setExternalSSHTunnelTimeout(conPoolProperties.optLong("EXTERNAL_SSH_TUNNEL_TIMEOUT", (Long) ZConnectionPoolConstants.DEFAULT_PROPERTIES.get("EXTERNAL_SSH_TUNNEL_TIMEOUT_DEFAULT")));
			}
			List<String> sshHosts = new ArrayList<>();
			sshHosts.add(tunnelDetails.getTunnelHost());
			SocksProxyConnection.addHostToSocksProxy(sshHosts);
		}
		useApacheSSHLibrary = tunnelDetails.getUseApacheLibrary();
		setCanUseConnectionPool(canUseConnectionPool);
		setConPoolProperties(conPoolProperties);
	}

	public void setIsTunnelUsedForConnectionPool(boolean isTunnelUsedForConnectionPool) {
		this.isTunnelUsedForConnectionPool = isTunnelUsedForConnectionPool;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}

	public Long getExternalSSHTunnelTimeout() {
		return externalSSHTunnelTimeout;
	}

	public void setExternalSSHTunnelTimeout(Long externalSSHTunnelTimeout) {
		this.externalSSHTunnelTimeout = externalSSHTunnelTimeout;
	}

	public void setReplaceTunneledHostInConnURL(boolean replaceTunneledHostInConnURL) {
		this.replaceTunneledHostInConnURL = replaceTunneledHostInConnURL;
	}

	public boolean getIsExternalSSHTunnel() {
		return isExternalSSHTunnel;
	}

	@Override
	protected void opsBeforeNewConnection(ZDataSource ds) {
		// Builds the tunnel only the first time. With a data source, the rewritten URL is pushed
		// into it. Without one, the tunnel is marked as owned by this connection, so
		// connectionClosed will disconnect it.
		if (!isTunnelCreated) {
			setConnectionURL();
			if (ds != null ) {
				ds.setUrl(connUrl);
			} else {
				isTunnelUsedForConnectionPool = false;
			}
		}
	}

	public void setConnectionURL() {
		try {
			createTunnel();
		} catch (Exception e) {
			// Cleans up any partly opened session before reporting failure; createTunnel has
			// already logged the cause.
			connectionClosed();
			if (isExternalSSHTunnel) {
				throw new ZDBConnectorException(ZDBConnectorError.EXT_SSH_ERROR, null, null);
			}
			throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED, null, null);
		}

		// Example: with boundPort 53012, a URL containing <HOSTNAME>:<PORT> becomes
		// localhost:53012. replaceAll reads the first argument as a regex, and these placeholders
		// contain no regex metacharacters.
		if (replaceTunneledHostInConnURL) {
			connUrl = connUrl.replaceAll("<HOSTNAME>", "localhost");
			connUrl = connUrl.replaceAll("<PORT>", "" + boundPort);
		}
		isTunnelCreated = true;
	}

	@Override
	public DBConnection getConnection() throws Exception {
		try {
			// Without a pool, each call opens a fresh tunnel here; with a pool, this call does not
			// build one.
			if (!canUseConnectionPool) {
				setConnectionURL();
			}
			super.getConnection();
		} catch (Exception e) {
			// On any failure the tunnel is closed (unless a pool owns it) and the original
			// exception is rethrown unchanged.
			connectionClosed();
			throw e;
		}
		return this;
	}

	@Override
	protected void connectionClosed() {
		try {
			// A tunnel shared by a pool stays open; only a tunnel owned by this connection is
			// disconnected.
			if (!isTunnelUsedForConnectionPool) {
				disconnect();
				LOGGER.log(Level.FINE, "Tunnel Closed");
			}
			// The SOCKS proxy and its failed-entry map are reset whether or not a pool is used.
			// Errors are only logged, so closing never throws to the caller.
			if (isExternalSSHTunnel && tunnelDetails.getNeedSocksProxy()) {
				SocksProxyConnection.close();
				SocksProxyAPI.resetFailedEntryMap();
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while closing sshtunnel: ", e);
		}
	}

	private void createTunnel() throws Exception {
		try {
			createSession();
			int boundPort = connect();
			// connect returning -1 counts as failure. The exception thrown here is caught below,
			// logged and replaced by one with the same error code.
			if (boundPort == -1) {
				if (isExternalSSHTunnel) {
					throw new ZDBConnectorException(ZDBConnectorError.EXT_SSH_ERROR, null, null);
				}
				throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED, null, null);
			} else {
				this.boundPort = boundPort;
				LOGGER.log(Level.INFO, "SSH Connected Successfully and bound port created...{0}", boundPort);
			}
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
			if (isExternalSSHTunnel) {
				throw new ZDBConnectorException(ZDBConnectorError.EXT_SSH_ERROR, null, null);
			}
			throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED, null, null);
		}
	}

	private void createSession() throws Exception {
		if (useApacheSSHLibrary) {
			LOGGER.log(Level.INFO, "Creating SSH Session using Apache SSH Library");
			sshClient = SshClient.setUpDefaultClient();
			sshClient.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
			sshClient.start();
			// For each SSH target, the factory asks the JVM default ProxySelector for proxies,
			// takes the first one, and asks the default Authenticator for that proxy's user name
			// and password.
			if (tunnelDetails.getNeedSocksProxy()) {
				sshClient.setProxyDataFactory(inetSocketAddress -> {
					URI uri = URI.create(
							"socket://" + inetSocketAddress.getHostString() + ":" + inetSocketAddress.getPort());
					Proxy proxy = ProxySelector.getDefault().select(uri).get(0);
					PasswordAuthentication passwordAuthentication = Authenticator
							.requestPasswordAuthentication(((InetSocketAddress) (proxy.address())).getHostString(),
									((InetSocketAddress) (proxy.address())).getAddress(),
									((InetSocketAddress) (proxy.address())).getPort(), "SOCKS5",
									"Password For Tunnel", uri.getScheme());
					return new ProxyData(proxy, passwordAuthentication.getUserName(),
							passwordAuthentication.getPassword());
				});
			}
			// auth type 0 is password authentication, anything else uses a private key file
			if (tunnelDetails.getTunnelAuthType() == 0) {
				// The connection attempt waits at most 5 seconds. The password added afterwards is
				// used by the auth call below.
				sshSession = sshClient
						.connect(tunnelDetails.getTunnelUser(), tunnelDetails.getTunnelHost(),
								tunnelDetails.getTunnelPort())
						.verify(5L, TimeUnit.SECONDS).getSession();
				sshSession.addPasswordIdentity(tunnelDetails.getTunnelPassword());
			} else {
				FileKeyPairProvider provider = new FileKeyPairProvider(
						Paths.get(tunnelDetails.getTunnelPrivateKeyLoc()));
				provider.setPasswordFinder(FilePasswordProvider.of(tunnelDetails.getTunnelPassPhrase()));
				// The key provider is set on the client before connect so that the new session can
				// offer that key during auth.
				sshClient.setKeyIdentityProvider(provider);
				sshSession = sshClient
						.connect(tunnelDetails.getTunnelUser(), tunnelDetails.getTunnelHost(),
								tunnelDetails.getTunnelPort())
						.verify(5L, TimeUnit.SECONDS).getSession();
			}
			// Throws if authentication fails, which createTunnel turns into a tunnel error.
			sshSession.auth().verify();
		} else {
			LOGGER.log(Level.SEVERE, "Creating SSH Session using JSch Library");
			// Here JSch only creates the session object; the network connection and login happen
			// in connect().
			jsch = new JSch();
			if (tunnelDetails.getTunnelAuthType() == 0) {
				session = jsch.getSession(tunnelDetails.getTunnelUser(), tunnelDetails.getTunnelHost(),
						tunnelDetails.getTunnelPort());
				session.setPassword(tunnelDetails.getTunnelPassword());
			} else {
				jsch.addIdentity(tunnelDetails.getTunnelPrivateKeyLoc(), tunnelDetails.getTunnelPassPhrase());
				session = jsch.getSession(tunnelDetails.getTunnelUser(), tunnelDetails.getTunnelHost(),
						tunnelDetails.getTunnelPort());
			}
			jsch.setHostKeyRepository(null);
			session.setConfig("StrictHostKeyChecking", "no");
		}

	}

	private int connect() throws Exception {
		if (useApacheSSHLibrary) {
			LOGGER.log(Level.INFO, "Connecting using Apache SSH Library");
			// Local port 0 lets the OS pick a free port; the tracker reports the port actually
			// bound, which becomes boundPort.
			SshdSocketAddress localAddress = new SshdSocketAddress("localhost", 0);
			SshdSocketAddress remoteAddress = new SshdSocketAddress(dbConnectionDetails.getDbHost(),
					dbConnectionDetails.getDbPort());
			tracker = sshSession.createLocalPortForwardingTracker(localAddress, remoteAddress);
			return tracker.getBoundAddress().getPort();
		} else {
			LOGGER.log(Level.SEVERE, "Connecting using JSch Library");
			session.connect();
			// Both JSch calls bind local port 0 and return the port chosen. A zero timeout uses
			// the plain overload; any other value is passed as the connection timeout.
			if (tunnelDetails.getPortForwardingTimeout() == 0) {
				return session.setPortForwardingL(0, dbConnectionDetails.getDbHost(),
						dbConnectionDetails.getDbPort());
			} else {
				return session.setPortForwardingL(null, 0, dbConnectionDetails.getDbHost(),
						dbConnectionDetails.getDbPort(), null, tunnelDetails.getPortForwardingTimeout());
			}
		}
	}

	private void disconnect() {
		if (useApacheSSHLibrary) {
			try {
				// The finally block stops the client even when closing the tracker or the session
				// throws.
				tracker.close();
				sshSession.close();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in closing Apache SSH session", e);
			} finally {
				try {
					sshClient.stop();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in closing Apache SSH client", e);
				}
			}
		} else {
			// A JSch session that was never created or is already closed is skipped.
			if (session != null && session.isConnected()) {
				session.disconnect();
			}
		}
	}

	protected void stopLocalServer() {
		// The local forward is removed first and the session disconnected afterwards. If removing
		// the forward fails, the session is still disconnected before the error is thrown.
		if (boundPort != -1) {
			try {
				if (useApacheSSHLibrary) {
					sshSession.stopLocalPortForwarding(tracker.getLocalAddress());
				} else {
					session.delPortForwardingL(boundPort);
				}
			} catch (Exception e) {
				disconnect();
				if (isExternalSSHTunnel) {
					throw new ZDBConnectorException(ZDBConnectorError.EXT_SSH_ERROR, null, null);
				}
				throw new ZDBConnectorException(ZDBConnectorError.TUNNEL_FAILED, null, null);
			}
		}
		disconnect();
	}

	@Override
	public void killConnection() {
		// Killing the connection means taking down the forward and the SSH session behind it.
		stopLocalServer();
	}
}
