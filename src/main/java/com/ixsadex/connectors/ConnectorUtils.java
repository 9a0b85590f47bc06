package com.ixsadex.connectors;

import java.io.File;

/**
 * Helpers shared by connectors.
 */
public final class ConnectorUtils {

  private ConnectorUtils() {
  }

  /**
   * An absolute path as is; a relative one against the installation directory (system property
   * "apollo.home"), or the working directory when that is not set. A "file:" prefix is dropped.
   */
  public static File resolveRelativePath(String path) {
    String p = path.startsWith("file:") ? path.substring("file:".length()) : path;
    File file = new File(p);
    if (file.isAbsolute()) {
      return file;
    }
    String home = System.getProperty("apollo.home");
    return (home != null ? new File(home, p) : file).getAbsoluteFile();
  }
}
