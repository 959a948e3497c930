/*
 * Connection wrapper: getConnection opens and returns itself; getJdbcConnection exposes the
 * result.
 */
package com.zoho.database.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBConnection extends AutoCloseable {

	DBConnection getConnection() throws Exception;

	Connection getJdbcConnection();

	void killConnection();

	@Override
	void close() throws SQLException;
}
