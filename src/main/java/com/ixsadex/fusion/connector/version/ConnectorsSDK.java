/*
 * Reads the package's manifest Implementation-Version once, at class load; getVersion returns it,
 * or null if none.
 */
package com.ixsadex.fusion.connector.version;

public class ConnectorsSDK {
  private static final String VERSION;

  static {
    final Package packageClass = ConnectorsSDK.class.getPackage();
    VERSION = packageClass.getImplementationVersion();
  }

  public static String getVersion() {
    return VERSION;
  }
}
