/*
 * Reads the gRPC advertised host, bind address, server port and a plugin port range from JVM
 * system properties once, at class initialization, with fixed defaults; a non-numeric port value
 * makes Integer.parseInt throw during initialization.
 */
package com.ixsadex.fusion.service;

public class FusionGrpcSystemProperties {
  public static String GRPC_SERVICES_HOSTNAME = System.getProperty("com.ixsadex.apollo.app.hostname", "127.0.0.1");
  public static String GRPC_SERVER_BIND_ADDRESS = System.getProperty("com.ixsadex.apollo.app.bindAddress", "0.0.0.0");
  public static int GRPC_SERVER_PORT = Integer.parseInt(System.getProperty("com.ixsadex.apollo.app.port", "8771"));
  public static int GRPC_PLUGIN_SERVER_START_PORT = Integer.parseInt(System.getProperty("com.ixsadex.fusion.plugin.portStart", "8871"));
  public static int GRPC_PLUGIN_SERVER_END_PORT = Integer.parseInt(System.getProperty("com.ixsadex.fusion.plugin.portEnd", "8971"));
}
