/*
 * Reads JVM system properties once, when the class is initialized, into public static fields that
 * other code reads directly; network settings have defaults, while the TLS settings stay null when
 * unset.
 */
package com.ixsadex.fusion;

public class FusionGrpcSystemProperties {
  public static String GRPC_HOSTNAME_ADDRESS = System.getProperty("com.ixsadex.apollo.app.hostname", "127.0.0.1");
  public static String GRPC_BIND_ADDRESS = System.getProperty("com.ixsadex.apollo.app.bindAddress", "0.0.0.0");
  /**
   * A non-numeric port value makes parseInt throw during class initialization, so the first use of
   * this class fails.
   */
  public static int GRPC_SERVER_PORT = Integer.parseInt(System.getProperty("com.ixsadex.apollo.app.port", "8771"));
  public static int GRPC_PLUGIN_SERVER_START_PORT = Integer.parseInt(System.getProperty("com.ixsadex.fusion.plugin.portStart", "8871"));
  public static int GRPC_PLUGIN_SERVER_END_PORT = Integer.parseInt(System.getProperty("com.ixsadex.fusion.plugin.portEnd", "8971"));

  public static String GRPC_TLS_SERVER_CERTCHAINFILE = System.getProperty("com.ixsadex.fusion.tls.server.certChain");
  public static String GRPC_TLS_SERVER_PRIVATEKEY = System.getProperty("com.ixsadex.fusion.tls.server.privateKey");
  public static String GRPC_TLS_SERVER_PRIVATEKEY_PASSWORD = System.getProperty("com.ixsadex.fusion.tls.server.privateKeyPassword");
  public static String GRPC_TLS_CLIENT_CERTCHAINFILE = System.getProperty("com.ixsadex.fusion.tls.client.certChain");
  /**
   * Only a case-insensitive "true" enables mutual auth; any other value yields false.
   */
  public static boolean GRPC_TLS_MUTUAL_AUTH_REQUIRED = Boolean.parseBoolean(System.getProperty("com.ixsadex.fusion.tls.requireMutualAuth", "false"));
}
