package com.ixsadex.connectors.plugin.install.blobstore;

/**
 * This exception is thrown when we detect that a restart is required during a plugin install/update.
 */
public class RestartRequiredException extends Exception {

  /**
   * This is checked, and ConnectorPluginBlobInstaller turns it into a failed install, update or
   * uninstall status.
   */
  public RestartRequiredException(String message) {
    super(message);
  }

  public RestartRequiredException(Throwable cause) {
    super(cause);
  }

  public RestartRequiredException(String message, Throwable cause) {
    super(message, cause);
  }
}
