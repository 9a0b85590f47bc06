/*
 * Declares how callers obtain gRPC channels: a shared local channel, channels found by service
 * name or built from a host and port, and helpers that lend a channel to a function and return its
 * result.
 */
package com.ixsadex.fusion.service.client.channel;

import io.grpc.Channel;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

public interface ChannelFactory {
  Channel getLocalChannel();

  <R> R getWithChannel(String host, int port, Function<Channel, R> handler);

  <R> R getWithDefaultChannel(Function<Channel, R> handler);

  Channel newChannel(final String serviceName);

  Channel newChannel(final String address, final int port);

  Collection<Channel> newChannels(final String serviceName);

  /**
   * Implementations that do not override this throw when it is called.
   */
  default Channel newDefaultChannel() {
    throw new RuntimeException("Not implemented");
  }

  Channel newChannel(final String address, final int port, ExecutorService executor);
}
