/*
 * Creates gRPC client channels and finds service addresses by querying a service registry over
 * gRPC. Lookups go first to an in-process channel named LOCAL. When that call fails with
 * UNAVAILABLE, the same query is sent over a short-lived default channel whose address comes from
 * AddressResolver, and that channel is shut down after the query. Every network channel is built
 * by newChannel(address, port, executor), which picks TLS through Netty or plaintext from
 * SslContextBuilderFactory and reads port 0 as "address is a target string". Only getWithChannel
 * and getWithDefaultChannel close the channels they create.
 */
package com.ixsadex.fusion.service.client.channel.impl;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.channel.SslContextBuilderFactory;
import com.ixsadex.fusion.service.client.channel.TLSChannelSystemProperties;
import com.ixsadex.fusion.service.client.resolver.AddressResolver;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NegotiationType;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.OpenSsl;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class DiscoveryChannelFactory implements ChannelFactory {
  private final ExecutorService defaultExecutor;
  private final AddressResolver addressResolver;
  private final ManagedChannel localChannel;
  private final SslContextBuilderFactory sslContextBuilderFactory;

  @Inject public DiscoveryChannelFactory(final AddressResolver addressResolver,
                                         final ExecutorService defaultExecutor,
                                         SslContextBuilderFactory sslContextBuilderFactory) {
    this.addressResolver = addressResolver;
    this.defaultExecutor = defaultExecutor;
    this.sslContextBuilderFactory = sslContextBuilderFactory;
    // Built once and shared by all registry lookups. It carries no TLS and uses directExecutor, so
    // responses are handled without a hop to another executor.
    localChannel = InProcessChannelBuilder.forName("LOCAL").usePlaintext().directExecutor().build();
  }

  @Override
  public Channel newDefaultChannel() {
    Optional<String> address = addressResolver.getAddress();
    // An empty resolver result becomes an UNAVAILABLE StatusRuntimeException. The lookup fallbacks
    // call this from inside their catch blocks, so the exception reaches their callers uncaught.
    if (!address.isPresent()) {
      throw Status.UNAVAILABLE.withDescription(
        "Couldn't find the address for the requested channel. Is the service running?"
      ).asRuntimeException();
    }
    // The resolved address carries no port, so it is passed on as a target string through port 0.
    return newChannelFromAddress(address.get());
  }

  @Override
  public Channel getLocalChannel() {
    return localChannel;
  }

  @Override
  public <R> R getWithChannel(String host, int port, Function<Channel, R> handler) {
    // The cast holds because newChannel(address, port, executor) always returns a ManagedChannel.
    ManagedChannel ch = (ManagedChannel) newChannel(host, port);
    R r;
    try {
      r = handler.apply(ch);
    } catch (Throwable t) {
      ch.shutdownNow();
      try {
        // Waits at most one second and ignores the boolean result, so a channel still terminating
        // after that finishes on its own.
        ch.awaitTermination(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
      throw t;
    }
    // Shutdown happens after the handler returns, so the returned value must not rely on the
    // channel staying open.
    ch.shutdownNow();
    try {
      ch.awaitTermination(1, TimeUnit.SECONDS);

    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
    return r;
  }

  @Override
  public <R> R getWithDefaultChannel(Function<Channel, R> handler) {
    // Throws UNAVAILABLE before the handler runs if no address resolves.
    ManagedChannel ch = (ManagedChannel) newDefaultChannel();
    R r;
    try {
      r = handler.apply(ch);
    } catch (Throwable t) {
      ch.shutdownNow();
      try {
        ch.awaitTermination(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException("Problem shutting down channel", e);
      }
      throw t;
    }
    ch.shutdownNow();
    try {
      ch.awaitTermination(1, TimeUnit.SECONDS);

    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("Problem shutting down channel", e);
    }
    return r;
  }

  @Override
  public Channel newChannel(final String serviceName) {
    Optional<ServiceDescriptor> serviceDescriptor;
    try {
      // Only the first match is used, so the registry's ordering decides which instance the caller
      // gets.
      serviceDescriptor = getAllServices(serviceName, localChannel).stream().findFirst();
    } catch (StatusRuntimeException e) {
      // Any status other than UNAVAILABLE is rethrown without trying the default channel.
      if (!e.getStatus().getCode().equals(Status.Code.UNAVAILABLE)) {
        throw e;
      }
      // The local registry is unavailable, so ask the one behind the default channel
      serviceDescriptor = getWithDefaultChannel(ch -> getAllServices(serviceName, ch).stream().findFirst());
    }
    if (serviceDescriptor.isPresent()) {
      // With a port of 0 in the descriptor, newChannel would treat the host as a target string.
      return newChannelFromAddress(serviceDescriptor.get().getAddress().getAddress(), serviceDescriptor.get().getAddress().getPort());
    }
    // An empty match list from either registry ends here.
    throw new RuntimeException("No servers hosting service " + serviceName);
  }

  @Override
  public Channel newChannel(final String address, final int port) {
    return newChannelFromAddress(address, port);
  }

  @Override
  public Collection<Channel> newChannels(final String serviceName) {
    try {
      return getAllServiceChannels(serviceName, localChannel);
    } catch (StatusRuntimeException e) {
      if (e.getStatus().getCode().equals(Status.Code.UNAVAILABLE)) {
        // The channels are created inside the handler, so they stay open after the default channel
        // used for the query is shut down.
        return getWithDefaultChannel(ch -> getAllServiceChannels(serviceName, ch));
      }
      throw e;
    }
  }

  private Collection<Channel> getAllServiceChannels(final String serviceName, Channel ch) {
    // Builds one channel per match, each on the default executor; no matches give an empty list.
    return getAllServices(serviceName, ch).stream().map(
      serviceDescriptor -> newChannelFromAddress(serviceDescriptor.getAddress().getAddress(), serviceDescriptor.getAddress().getPort())
    ).collect(Collectors.toList());
  }

  private Collection<ServiceDescriptor> getAllServices(final String serviceName, Channel ch) {
    ServiceRegistryGrpc.ServiceRegistryBlockingStub serviceClient = ServiceRegistryGrpc.newBlockingStub(ch);
    // A blocking call; failures surface as StatusRuntimeException, whose status the callers check
    // for UNAVAILABLE.
    return serviceClient.query(ServiceQueryRequest.newBuilder().setName(serviceName).build()).getMatchesList();
  }

  private Channel newChannelFromAddress(final String address) {
    return newChannelFromAddress(address, null);
  }

  /**
   * A null port maps to 0, the value that newChannel reads as "use address as a target string".
   */
  private Channel newChannelFromAddress(final String address, final Integer port) {
    return newChannel(address, port == null ? 0 : port.intValue(), defaultExecutor);
  }

  @Override public Channel newChannel(String address, int port, ExecutorService executor) {
    ManagedChannel channel;
    // The TLS decision is made on every call, not cached.
    if (sslContextBuilderFactory.isClientTlsEnabled()) {
      NettyChannelBuilder nettyChannelBuilder;
      // Example: port 0 with a name-resolver URI uses forTarget, while ("myhost", 8771) uses
      // forAddress with that host and port.
      if (port == 0) {
        nettyChannelBuilder = NettyChannelBuilder.forTarget(address);
      } else {
        nettyChannelBuilder = NettyChannelBuilder.forAddress(address, port);
      }
      // The channel goes idle after five seconds without calls and reconnects on the next one; the
      // given executor runs call callbacks.
      nettyChannelBuilder
        .idleTimeout(5, TimeUnit.SECONDS).executor(executor);

      // OpenSSL is required whenever client TLS is on, even though the client builder itself
      // selects no provider.
      if (!OpenSsl.isAvailable()) {
        throw new RuntimeException("\n\n\n============= CRITICAL ERROR! ==============\n\n" +
                        "OpenSSL binary is not available. Because you have specified system property " +
                        "com.ixsadex.fusion.tls.enabled" + " = true, you must have OpenSSL installed. Instructions:\n" +
                        "Ubuntu/Debian: sudo apt-get install openssl\n" +
                        "CentOS/Redhat/Amazon EC2: sudo yum install openssl\n" +
                        "Windows: Install https://slproweb.com/download/Win64OpenSSL-1_1_0g.exe , " +
                        "then add the installed binaries to your path.");
      }

      try {
        channel =
          nettyChannelBuilder.negotiationType(NegotiationType.TLS).sslContext(sslContextBuilderFactory.getClientSslContextBuilder().build()).build();
      } catch (Exception e) {
        // Any failure while building the context, such as an unreadable certificate file, becomes
        // a RuntimeException that keeps the cause.
        throw new RuntimeException("Failed to createFetchContext an SSL gRPC Netty Channel", e);
      }
    } else {
      // The plaintext branch follows the same port rule as the TLS branch and uses the same
      // five-second idle timeout.
      if (port == 0) {
        channel = ManagedChannelBuilder
          .forTarget(address)
          .idleTimeout(5, TimeUnit.SECONDS)
          .usePlaintext()
          .executor(executor)
          .build();
      } else {
        channel = ManagedChannelBuilder
          .forAddress(address, port)
          .idleTimeout(5, TimeUnit.SECONDS)
          .usePlaintext()
          .executor(executor)
          .build();
      }
    }

    return channel;
  }
}
