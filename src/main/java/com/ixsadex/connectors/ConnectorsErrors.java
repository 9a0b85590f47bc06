/*
 * Registers the connector error types under component "CONN" with fixed numeric codes and messages
 * when the class is first loaded.
 */
package com.ixsadex.connectors;

import com.ixsadex.apollo.common.error.ErrorType;

public class ConnectorsErrors {
    public static final String COMPONENT = "CONN";

    public static final ErrorType INVALID_DATASOURCE = register(0, "Invalid Datasource");
    public static final ErrorType JOB_STATE_ERROR = register(1, "Invalid Job State");

    private static ErrorType register(int code, String message) {
        return ErrorType.register(COMPONENT, code, message);
    }
}
