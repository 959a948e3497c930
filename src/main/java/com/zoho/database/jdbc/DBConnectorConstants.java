/*
 * Empty constant holder for the jdbc package.
 */
package com.zoho.database.jdbc;

public interface DBConnectorConstants {
}
