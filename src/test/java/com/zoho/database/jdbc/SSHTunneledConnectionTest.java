/*
 * Tests SSHTunneledConnection against an in-process H2 TCP database and an Apache SSHD server,
 * both on localhost and both started once for the class. Each test builds a connection through the
 * tunnel and checks that a query answers 42. Some tests then probe the tunnel's local boundPort to
 * show that its listener went away. Other tests check the error codes thrown when SSH or the SOCKS
 * proxy fails, and that the default ProxySelector is restored either way. The tests read the
 * package-private fields boundPort, sshClient and session directly, so they must stay in this
 * package.
 */
package com.zoho.database.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.ssh.TunnelDetails;
import com.zoho.database.error.ZDBConnectorError;
import com.zoho.database.error.ZDBConnectorException;

import java.net.ConnectException;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.h2.tools.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class SSHTunneledConnectionTest {

	/**
	 * The server treats KEY + ".pub" as the authorized keys, so the private key at KEY is the one
	 * that can log in.
	 */
	private static final String KEY = Path.of("src/test/resources/tunnel_key").toAbsolutePath().toString();
	private static Server database;
	private static SshServer sshServer;

	@BeforeAll
	static void startHosts() throws Exception {
		// Port 0 picks a free port, and "-ifNotExists" lets the first connection create the
		// in-memory mem:db.
		database = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
		sshServer = SshServer.setUpDefaultServer();
		sshServer.setHost("localhost");
		sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Any user name is accepted with the password "secret", so the "wrong" rows fail
		// authentication.
		sshServer.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
		sshServer.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(Path.of(KEY + ".pub")));
		// Accepting all forwarding allows the tunnels under test and also the dynamic forwarding
		// that serves as a SOCKS proxy below.
		sshServer.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshServer.start();
	}

	@AfterAll
	static void stopHosts() throws Exception {
		sshServer.stop();
		database.stop();
	}

	private static SSHTunneledConnection connection(TunnelDetails tunnel, boolean pooled) throws Exception {
		Properties info = new Properties();
		info.setProperty("user", "sa");
		info.setProperty("password", "");
		// The placeholders are filled with localhost and the H2 port before connecting.
		DBConnectionDetails db = new DBConnectionDetails("localhost", database.getPort(),
				"jdbc:h2:tcp://<HOSTNAME>:<PORT>/mem:db");
		return new SSHTunneledConnection(db, tunnel, info, pooled, new JSONObject());
	}

	private static TunnelDetails tunnel(boolean external, String host, int port, int authType, String password,
			int timeout, boolean apache) {
		// The external flag is passed in two argument positions.
		return new TunnelDetails(external, host, port, "tunnel", authType, password, KEY, "secret", timeout, external,
				apache);
	}

	private static void assertQueryAnswers(DBConnection connection) throws Exception {
		try (ResultSet result = connection.getJdbcConnection().createStatement().executeQuery("SELECT 6 * 7")) {
			result.next();
			assertEquals(42, result.getInt(1));
		}
	}

	private static void assertClosed(int port) throws Exception {
		// a listener closed under a thread blocked in accept() goes away only once that thread wakes up
		for (int tries = 0; tries < 50; tries++) {
			// Each successful connect waits 100 ms, so a listener gets about five seconds to
			// disappear before the test fails.
			try (Socket socket = new Socket("localhost", port)) {
				Thread.sleep(100);
			} catch (ConnectException e) {
				return;
			}
		}
		fail("port " + port + " still accepts connections");
	}

	@ParameterizedTest
	@CsvSource({ "true, 0, 0", "true, 1, 0", "false, 0, 0", "false, 0, 5000", "false, 1, 0" })
	void tunnelCarriesQueryAndClosesWithConnection(boolean apache, int authType, int timeout) throws Exception {
		SSHTunneledConnection connection = connection(
				tunnel(false, "localhost", sshServer.getPort(), authType, "secret", timeout, apache), false);
		assertQueryAnswers(connection.getConnection());
		connection.close();
		// Once close returns, the tunnel's local listener must stop accepting connections.
		assertClosed(connection.boundPort);
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void externalTunnelGoesThroughSocksProxy(boolean apache) throws Exception {
		// Saved so the test can check that the connector removes its selector wrapper after
		// success and after failure.
		ProxySelector original = ProxySelector.getDefault();
		SshClient client = SshClient.setUpDefaultClient();
		client.start();
		// The ServerSocket reserves a port that is closed later, which yields a proxy address with
		// nothing listening.
		try (ServerSocket closed = new ServerSocket(0);
				ClientSession session = client.connect("proxy", "localhost", sshServer.getPort()).verify().getSession()) {
			session.addPasswordIdentity("secret");
			session.auth().verify();
			// Dynamic forwarding makes this SSH session a SOCKS proxy on a local port, which
			// zdb.socks.proxies then points at.
			int socksPort = session.createDynamicPortForwardingTracker(new SshdSocketAddress("localhost", 0))
					.getBoundAddress().getPort();

			System.setProperty("zdb.socks.proxies", "localhost:" + socksPort);
			SSHTunneledConnection connection = connection(
					tunnel(true, "127.0.0.1", sshServer.getPort(), 0, "secret", 0, apache), false);
			assertQueryAnswers(connection.getConnection());
			connection.close();
			assertSame(original, ProxySelector.getDefault());

			int closedPort = closed.getLocalPort();
			closed.close();
			System.setProperty("zdb.socks.proxies", "localhost:" + closedPort);
			// With the proxy unreachable, the external tunnel must fail with EXT_SSH_ERROR rather
			// than TUNNEL_FAILED.
			ZDBConnectorException failure = assertThrows(ZDBConnectorException.class, () -> connection(
					tunnel(true, "127.0.0.1", sshServer.getPort(), 0, "secret", 0, apache), false).getConnection());
			assertEquals(ZDBConnectorError.EXT_SSH_ERROR, failure.getZdbConnectorErrorCode());
			assertSame(original, ProxySelector.getDefault());
		} finally {
			// Cleared so that later tests do not pick up a proxy entry.
			System.clearProperty("zdb.socks.proxies");
			client.stop();
		}
	}

	@Test
	void pooledConnectionsShareOneTunnelUntilKilled() throws Exception {
		SSHTunneledConnection connection = connection(
				tunnel(false, "localhost", sshServer.getPort(), 0, "secret", 0, true), true);
		// With this flag set, close keeps the tunnel, so the second getConnection reuses the same
		// boundPort, and only killConnection takes the listener down.
		connection.setIsTunnelUsedForConnectionPool(true);
		assertQueryAnswers(connection.getConnection());
		int boundPort = connection.boundPort;
		connection.close();
		assertQueryAnswers(connection.getConnection());
		assertEquals(boundPort, connection.boundPort);
		connection.close();
		connection.killConnection();
		assertClosed(boundPort);
	}

	@ParameterizedTest
	@CsvSource({ "true, wrong, false", "false, wrong, false", "true, secret, true", "false, secret, true" })
	void tunnelFailureThrowsAndClosesSsh(boolean apache, String password, boolean noServer) throws Exception {
		int port = sshServer.getPort();
		if (noServer) {
			try (ServerSocket free = new ServerSocket(0)) {
				// The port is read while reserved and freed when the try block ends, leaving it
				// with nothing listening.
				port = free.getLocalPort();
			}
		}
		SSHTunneledConnection connection = connection(tunnel(false, "localhost", port, 0, password, 0, apache), false);
		ZDBConnectorException failure = assertThrows(ZDBConnectorException.class, connection::getConnection);
		assertEquals(ZDBConnectorError.TUNNEL_FAILED, failure.getZdbConnectorErrorCode());
		// After the failure, the SSH side must already be shut down: the Apache client stopped, or
		// the other session disconnected.
		assertFalse(apache ? connection.sshClient.isStarted() : connection.session.isConnected());
	}
}
