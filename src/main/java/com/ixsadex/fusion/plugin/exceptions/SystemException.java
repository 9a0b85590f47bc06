package com.ixsadex.fusion.plugin.exceptions;

/**
 * A failure of the plugin system, tagged with an error code that tells callers what went wrong.
 */
public class SystemException extends RuntimeException {

  /**
   * Implemented by the enums of error codes.
   */
  public interface ErrorCode {
    int getCode();
  }

  private final ErrorCode errorCode;

  public SystemException(ErrorCode errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public SystemException(ErrorCode errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + errorCode + "]: " + getMessage();
  }
}
