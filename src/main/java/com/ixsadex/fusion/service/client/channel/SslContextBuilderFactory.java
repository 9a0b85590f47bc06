/*
 * Separates the choice of whether client or server TLS applies from building each side's Netty SSL
 * context builder.
 */
package com.ixsadex.fusion.service.client.channel;

import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;

public interface SslContextBuilderFactory {
  public boolean isClientTlsEnabled();

  public boolean isServerTlsEnabled();

  public SslContextBuilder getClientSslContextBuilder();

  public SslContextBuilder getServerSslContextBuilder();
}
