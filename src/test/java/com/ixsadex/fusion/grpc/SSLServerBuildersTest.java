package com.ixsadex.fusion.grpc;

import static org.junit.Assert.assertEquals;

import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.client.channel.impl.ConfigurableSslContextBuilderFactory;

import io.grpc.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The servers built for the collated services: one on the primary port, one for each plugin service.
 */
public class SSLServerBuildersTest {

  @Test
  public void pluginServersStartSideBySide() throws Exception {
    int port = twoFreePorts();
    DefaultServiceCollator collator = new DefaultServiceCollator(port - 1, port, port + 2);
    collator.addPluginService(new ServiceRegistryGrpc.ServiceRegistryImplBase() { });
    collator.addPluginService(new ServiceRegistryGrpc.ServiceRegistryImplBase() { });
    List<FusionGrpcServer.ServerAndServices> servers = new SSLServerBuilders(new ConfigurableSslContextBuilderFactory())
        .build(collator, null, Collections.emptyList());
    assertEquals(3, servers.size());
    // the primary server (the first) is left unstarted
    Server first = servers.get(1).getServer();
    Server second = servers.get(2).getServer();
    try {
      first.start();
      second.start();
    } finally {
      first.shutdownNow();
      second.shutdownNow();
    }
  }

  /** The first of two consecutive ports that are free. */
  private static int twoFreePorts() throws IOException {
    while (true) {
      try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
        return first.getLocalPort();
      } catch (IOException taken) {
        // try another pair
      }
    }
  }
}
