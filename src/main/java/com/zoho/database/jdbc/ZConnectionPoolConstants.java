/*
 * Default connection pool settings keyed by name.
 */
package com.zoho.database.jdbc;

import java.util.Map;

public interface ZConnectionPoolConstants {

	Map<String, Object> DEFAULT_PROPERTIES = Map.of("EXTERNAL_SSH_TUNNEL_TIMEOUT_DEFAULT", 1800000L);
}
