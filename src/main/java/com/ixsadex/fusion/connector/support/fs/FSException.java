package com.ixsadex.fusion.connector.support.fs;

/**
 * A file system operation of a connector failed (missing file, not a file, read error).
 */
public class FSException extends RuntimeException {

  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
