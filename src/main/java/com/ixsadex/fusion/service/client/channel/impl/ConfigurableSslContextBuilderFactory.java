/*
 * Builds gRPC Netty SSL context builders from TLSChannelSystemProperties. Client TLS is on only
 * when the enabled flag is set, while server TLS is on whenever both the server chain and key
 * paths are non-empty. The client builder adds a trust file and a client key pair when their paths
 * are given. The server builder requires OpenSSL, loads the server key pair, and trusts client
 * certificates when a client chain path exists. Builders are returned unbuilt, so callers call
 * build() themselves.
 */
package com.ixsadex.fusion.service.client.channel.impl;

import com.google.common.base.Strings;
import com.ixsadex.fusion.service.client.channel.SslContextBuilderFactory;
import com.ixsadex.fusion.service.client.channel.TLSChannelSystemProperties;

import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.grpc.netty.shaded.io.netty.handler.ssl.OpenSsl;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslProvider;

import java.io.File;

public class ConfigurableSslContextBuilderFactory implements SslContextBuilderFactory {
  /**
   * Only the flag counts here; the client key and trust paths play no part in this decision.
   */
  @Override public boolean isClientTlsEnabled() {
    return TLSChannelSystemProperties.GRPC_TLS_ENABLED;
  }

  /**
   * Both paths must be non-null and non-empty, and one alone leaves server TLS off.
   * getServerSslContextBuilder passes both paths to new File, which throws NullPointerException on
   * null, so it should only run when this returns true.
   */
  @Override public boolean isServerTlsEnabled() {
    return
      ! Strings.isNullOrEmpty(TLSChannelSystemProperties.GRPC_TLS_SERVER_CERTCHAINFILE) &&
        ! Strings.isNullOrEmpty(TLSChannelSystemProperties.GRPC_TLS_SERVER_PRIVATEKEY);
  }

  @Override public SslContextBuilder getClientSslContextBuilder() {
    final String clientCertChainFilePath = TLSChannelSystemProperties.GRPC_TLS_CLIENT_CERTCHAINFILE;
    final String clientPrivateKeyFilePath = TLSChannelSystemProperties.GRPC_TLS_CLIENT_PRIVATEKEY;
    final String clientPrivateKeyFilePassword = TLSChannelSystemProperties.GRPC_TLS_CLIENT_PRIVATEKEY_PASSWORD;
    final String trustCertCollectionFilePath = TLSChannelSystemProperties.GRPC_TLS_TRUSTCERTCOLLECTIONFILE;

    SslContextBuilder sslContextBuilder = GrpcSslContexts.forClient();
    // With no trust file, the builder keeps the default trust settings from
    // GrpcSslContexts.forClient.
    if (!Strings.isNullOrEmpty(trustCertCollectionFilePath)) {
      sslContextBuilder.trustManager(new File(trustCertCollectionFilePath));
    }

    // A client key pair is added only when both the chain and the key path are set. If only one is
    // set, the client presents no certificate and nothing reports the half-set configuration.
    if (!Strings.isNullOrEmpty(clientCertChainFilePath) && !Strings.isNullOrEmpty(clientPrivateKeyFilePath)) {
      // An empty password counts as none, so the two-argument keyManager is used for an
      // unencrypted key.
      if (Strings.isNullOrEmpty(clientPrivateKeyFilePassword)) {
        sslContextBuilder.keyManager(new File(clientCertChainFilePath), new File(clientPrivateKeyFilePath));
      } else {
        sslContextBuilder.keyManager(new File(clientCertChainFilePath), new File(clientPrivateKeyFilePath), clientPrivateKeyFilePassword);
      }
    }

    return sslContextBuilder;
  }

  @Override public SslContextBuilder getServerSslContextBuilder() {
    // This check runs before any path is read because the builder is configured for the OpenSSL
    // provider at the end.
    if (!OpenSsl.isAvailable()) {
      throw new RuntimeException("\n\n\n============= CRITICAL ERROR! ==============\n\n" +
                      "OpenSSL binary is not available. Because you have specified system properties for enabling TLS, you must " +
                      "have OpenSSL installed. Instructions:\n" +
                      "Ubuntu/Debian: sudo apt-get install openssl\n" +
                      "CentOS/Redhat/Amazon EC2: sudo yum install openssl\n" +
                      "Windows: Install https://slproweb.com/download/Win64OpenSSL-1_1_0g.exe, " +
                      "then add the installed binaries to your path.");
    }

    final String certChainFilePath = TLSChannelSystemProperties.GRPC_TLS_SERVER_CERTCHAINFILE;
    final String privateKeyFilePath = TLSChannelSystemProperties.GRPC_TLS_SERVER_PRIVATEKEY;
    final String privateKeyFilePassword = TLSChannelSystemProperties.GRPC_TLS_SERVER_PRIVATEKEY_PASSWORD;
    final String clientCertChainFilePath = TLSChannelSystemProperties.GRPC_TLS_CLIENT_CERTCHAINFILE;
    boolean mutualAuthRequired = TLSChannelSystemProperties.GRPC_TLS_MUTUAL_AUTH_REQUIRED;

    SslContextBuilder sslContextBuilder;
    // As on the client side, an empty password selects the overload for an unencrypted key.
    if (Strings.isNullOrEmpty(privateKeyFilePassword)) {
      sslContextBuilder = GrpcSslContexts.forServer(new File(certChainFilePath), new File(privateKeyFilePath));
    } else {
      sslContextBuilder = GrpcSslContexts.forServer(new File(certChainFilePath), new File(privateKeyFilePath), privateKeyFilePassword);
    }
    // The client chain path doubles as the server's trust source for client certificates; without
    // it, client authentication is left unset. Example: with the chain set and
    // requireMutualAuth=false, clients may present a certificate but are not required to.
    if (!Strings.isNullOrEmpty(clientCertChainFilePath)) {
      sslContextBuilder.trustManager(new File(clientCertChainFilePath));
      sslContextBuilder.clientAuth(mutualAuthRequired? ClientAuth.REQUIRE : ClientAuth.OPTIONAL);
    }
    // Applies gRPC's protocol negotiation and cipher settings for the OpenSSL provider and returns
    // the builder for the caller to build.
    return GrpcSslContexts.configure(sslContextBuilder, SslProvider.OPENSSL);
  }
}
