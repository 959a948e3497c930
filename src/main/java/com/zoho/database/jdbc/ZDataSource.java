/*
 * Pool type used by DirectJDBCConnection.
 */
package com.zoho.database.jdbc;

import org.apache.commons.dbcp2.BasicDataSource;

public class ZDataSource extends BasicDataSource {
}
