/*
 * Error codes for tunnel setup failures and external SSH failures.
 */
package com.zoho.database.error;

public enum ZDBConnectorError implements ZDBConnectorErrorCode {
    TUNNEL_FAILED,
    EXT_SSH_ERROR
}
