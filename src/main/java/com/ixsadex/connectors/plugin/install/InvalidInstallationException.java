package com.ixsadex.connectors.plugin.install;

/**
 * This exception is thrown when we detect that a plugin could not really be installed.
 */
public class InvalidInstallationException extends Exception {

  /**
   * This is a checked exception, so callers must catch or declare it. The constructors mirror
   * those of Exception.
   */
  public InvalidInstallationException(String message) {
    super(message);
  }

  public InvalidInstallationException(Throwable cause) {
    super(cause);
  }

  public InvalidInstallationException(String message, Throwable cause) {
    super(message, cause);
  }
}
