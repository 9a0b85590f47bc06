/*
 * Unchecked exception that pairs a message with an ErrorCode; the message-only constructor falls
 * back to UNKNOWN, and callers read the code back through getErrorCode.
 */
package com.ixsadex.connectors.utils;

public class PluginValidationException extends RuntimeException {

    public enum PluginValidationCode implements ErrorCode {
        FUSION_VERSION_NULL,
        PLUGIN_VERSION_NULL,
        PLUGIN_NOT_MATCH,
        UNKNOWN;

        /**
         * Every constant returns 0, so callers must compare the constant itself rather than the
         * number.
         */
        @Override
        public int getCode() {
            return 0;
        }
    }

    /**
     * Any type may implement this to pass its own codes to the constructors.
     */
    public interface ErrorCode {
        int getCode();
    }

    private final ErrorCode errorCode;

    public PluginValidationException(String message) {
        super(message);
        errorCode = PluginValidationCode.UNKNOWN;
    }

    public PluginValidationException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public PluginValidationException(ErrorCode errorCode, String message, Throwable throwable) {
        super(message, throwable);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
