/*
 * Registers link error types under component "LINK", codes 0 to 2; for example "LINK-1" resolves
 * to LinkDataTypeNotSupported and prints as "LINK-0001: Link data type not supported".
 */
package com.ixsadex.apollo.common.error;

public class LinkErrors {
    public static final String COMPONENT = "LINK";

    public static final ErrorType General = register(0, "Link error");
    public static final ErrorType LinkDataTypeNotSupported = register(1, "Link data type not supported");
    public static final ErrorType DefaultQueryIllegal = register(2, "Default query is illegal");

    private static ErrorType register(int code, String message) {
        return ErrorType.register(COMPONENT, code, message);
    }
}
