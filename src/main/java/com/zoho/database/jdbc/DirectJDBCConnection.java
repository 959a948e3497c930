/*
 * Opens one JDBC connection per getConnection call, either from a lazily built ZDataSource pool or
 * straight from DriverManager. The URL template gets the host and port filled in first. Subclasses
 * hook in through opsBeforeNewConnection, which runs before each open, and connectionClosed, which
 * runs after each close.
 */
package com.zoho.database.jdbc;

import com.zoho.database.connectivity.DBConnectionDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.json.JSONObject;

public class DirectJDBCConnection implements DBConnection {

	private final DBConnectionDetails dbConnectionDetails;
	private final Properties info;
	/**
	 * Protected so a subclass can change the template before the first getConnection; a pool keeps
	 * the URL it was built with.
	 */
	protected String connUrl;
	protected boolean canUseConnectionPool;
	private JSONObject conPoolProperties;
	private ZDataSource dataSource;
	private Connection connection;

	public DirectJDBCConnection(DBConnectionDetails dbConnectionDetails, Properties info) {
		this.dbConnectionDetails = dbConnectionDetails;
		this.info = info;
		this.connUrl = dbConnectionDetails.getConnUrl();
	}

	public void setCanUseConnectionPool(boolean canUseConnectionPool) {
		this.canUseConnectionPool = canUseConnectionPool;
	}

	public void setConPoolProperties(JSONObject conPoolProperties) {
		this.conPoolProperties = conPoolProperties;
	}

	protected void opsBeforeNewConnection(ZDataSource ds) {
	}

	protected void connectionClosed() {
	}

	private String filledUrl() {
		return connUrl.replace("<HOSTNAME>", dbConnectionDetails.getDbHost())
				.replace("<PORT>", "" + dbConnectionDetails.getDbPort());
	}

	@Override
	public DBConnection getConnection() throws Exception {
		if (canUseConnectionPool) {
			// The pool is built once, so later changes to info or connUrl do not reach it.
			if (dataSource == null) {
				dataSource = new ZDataSource();
				dataSource.setUrl(filledUrl());
				info.stringPropertyNames().forEach(key -> dataSource.addConnectionProperty(key, info.getProperty(key)));
			}
			opsBeforeNewConnection(dataSource);
			connection = dataSource.getConnection();
		} else {
			opsBeforeNewConnection(null);
			connection = DriverManager.getConnection(filledUrl(), info);
		}
		// Returning this allows chaining such as getConnection().getJdbcConnection().
		return this;
	}

	@Override
	public Connection getJdbcConnection() {
		return connection;
	}

	@Override
	public void killConnection() {
		try {
			// Runnable::run runs the abort work on the calling thread, so it finishes before this
			// method returns.
			connection.abort(Runnable::run);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			connection.close();
		} finally {
			connectionClosed();
		}
	}
}
