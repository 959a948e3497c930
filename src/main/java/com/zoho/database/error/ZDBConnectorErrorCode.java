/*
 * Marker type shared by connector error codes such as ZDBConnectorError.
 */
package com.zoho.database.error;

public interface ZDBConnectorErrorCode {
}
