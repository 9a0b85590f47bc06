/*
 * Holds TLS settings read from JVM system properties once, at class initialization: paths to
 * certificate chains, private keys and trusted certificates, optional key passwords, and two
 * flags. Path and password fields stay null when their property is unset. Both flags default to
 * false, and Boolean.parseBoolean gives false for any value other than a case-insensitive "true".
 */
package com.ixsadex.fusion.service.client.channel;

public class TLSChannelSystemProperties {
  public static String GRPC_TLS_SERVER_CERTCHAINFILE = System.getProperty("com.ixsadex.fusion.tls.server.certChain");
  public static String GRPC_TLS_SERVER_PRIVATEKEY = System.getProperty("com.ixsadex.fusion.tls.server.privateKey");
  public static String GRPC_TLS_SERVER_PRIVATEKEY_PASSWORD = System.getProperty("com.ixsadex.fusion.tls.server.privateKeyPassword");
  public static boolean GRPC_TLS_MUTUAL_AUTH_REQUIRED = Boolean.parseBoolean(System.getProperty("com.ixsadex.fusion.tls.requireMutualAuth", "false"));
  public static String GRPC_TLS_TRUSTCERTCOLLECTIONFILE = System.getProperty("com.ixsadex.fusion.tls.trustCertCollection");
  public static String GRPC_TLS_CLIENT_CERTCHAINFILE = System.getProperty("com.ixsadex.fusion.tls.client.certChain");
  public static String GRPC_TLS_CLIENT_PRIVATEKEY = System.getProperty("com.ixsadex.fusion.tls.client.privateKey");
  public static String GRPC_TLS_CLIENT_PRIVATEKEY_PASSWORD = System.getProperty("com.ixsadex.fusion.tls.client.privateKeyPassword");
  /**
   * In ConfigurableSslContextBuilderFactory only this flag switches client TLS on; server TLS
   * depends on the server path fields instead.
   */
  public static boolean GRPC_TLS_ENABLED = Boolean.parseBoolean(System.getProperty("com.ixsadex.fusion.tls.enabled", "false"));
}
