/*
 * Unchecked exception that carries an error code, optional values to substitute into its message
 * and an optional cause, with Lombok generating getters for the code and the values.
 */
package com.zoho.database.error;

import lombok.Getter;

public class ZDBConnectorException extends RuntimeException {

    @Getter
    private final ZDBConnectorErrorCode zdbConnectorErrorCode;

    @Getter
    private final Object[] valsToReplace;

    public ZDBConnectorException(ZDBConnectorErrorCode errCode) {
        this(errCode, null, null);
    }

    public ZDBConnectorException(ZDBConnectorErrorCode errCode, Object[] valsToReplace, Throwable t, Object... arg) {
        super(t);
        this.zdbConnectorErrorCode = errCode;
        this.valsToReplace = valsToReplace;
    }

    @Override
    public String toString() {
        return null;
    }
}
