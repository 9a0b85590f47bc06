/*
 * Runs DefaultServiceRegistry behind an in-process gRPC server, storing its entries through
 * Curator service discovery, and drives it only through a blocking stub. setUp builds the chain
 * from the bottom (ZooKeeper, Curator client, discovery, server, channel, stub) and tearDown
 * closes it in reverse order. One test walks a single entry through register, ping, query and
 * unregister. The other checks the error returned when a lookup names an instance that does not
 * exist.
 */
package com.ixsadex.fusion.grpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.client.discovery.ServiceDiscoveryProvider;
import com.ixsadex.fusion.service.client.discovery.ServiceMetadata;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The connectors-rpc service registry served over gRPC in-process, backed by Curator
 * service discovery on a ZooKeeper test server.
 */
public class DefaultServiceRegistryTest {

  private TestingServer zk;
  private CuratorFramework curator;
  private ServiceDiscovery<ServiceMetadata> discovery;
  private Server server;
  private ManagedChannel channel;
  private ServiceRegistryGrpc.ServiceRegistryBlockingStub registry;

  @Before
  public void setUp() throws Exception {
    zk = new TestingServer();
    // RetryOneTime(100) retries a failed ZooKeeper operation once, after 100 ms.
    curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
    curator.start();
    discovery = new ServiceDiscoveryProvider(curator).get();
    // The discovery is started before the server is built, so the very first call already finds it
    // running.
    discovery.start();
    String name = InProcessServerBuilder.generateName();
    // directExecutor runs each call on the caller's thread, so a blocking stub call returns only
    // after the service has finished its work.
    server = InProcessServerBuilder.forName(name).directExecutor()
        .addService(new DefaultServiceRegistry(discovery)).build().start();
    channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    registry = ServiceRegistryGrpc.newBlockingStub(channel);
  }

  @After
  public void tearDown() throws Exception {
    channel.shutdownNow();
    server.shutdownNow();
    discovery.close();
    curator.close();
    zk.close();
  }

  @Test
  public void registersPingsAndQueriesAService() {
    ServiceDescriptor descriptor = ServiceDescriptor.newBuilder()
        .setId("node-1").setName("ixsadex.connectors.service.api.ConnectorApiService")
        .setAddress(ServiceDescriptor.ServerAddress.newBuilder().setAddress("localhost").setPort(8771))
        .putAttributes("plugin", "connector-services").putHealth("ok", 1)
        .build();
    // register answers with the descriptor it stored, which here equals the one sent.
    assertEquals(descriptor, registry.register(descriptor));
    // The ping carries a changed health map; the query below then reads "ok" as 2 rather than 1,
    // so a ping replaces the stored health.
    registry.ping(descriptor.toBuilder().putHealth("ok", 2).build());

    ServiceQueryResponse byName = registry.query(ServiceQueryRequest.newBuilder().setName(descriptor.getName()).build());
    assertEquals(1, byName.getMatchesCount());
    assertEquals(8771, byName.getMatches(0).getAddress().getPort());
    assertEquals(Integer.valueOf(2), byName.getMatches(0).getHealthMap().get("ok"));
    // A request with no name set matches every registered service, and only one is registered
    // here.
    assertEquals(1, registry.query(ServiceQueryRequest.getDefaultInstance()).getMatchesCount());

    registry.unregister(descriptor);
    // After unregister, the same query by name finds nothing.
    assertEquals(0, registry.query(ServiceQueryRequest.newBuilder().setName(descriptor.getName()).build()).getMatchesCount());
  }

  @Test
  public void queryForAnUnknownInstanceFails() {
    try {
      registry.query(ServiceQueryRequest.newBuilder().setName("ixsadex.none").setId("missing").build());
      fail("expected an error status");
    } catch (StatusRuntimeException e) {
      // The status description names the id that was asked for.
      assertEquals(true, e.getStatus().getDescription().contains("missing"));
    }
  }
}
