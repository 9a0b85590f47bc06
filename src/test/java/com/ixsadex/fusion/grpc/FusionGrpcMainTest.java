package com.ixsadex.fusion.grpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.File;
import java.net.ServerSocket;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connectors-rpc host process (GC-01, GC-08): FusionGrpcMain starts against ZooKeeper without
 * the API, serves the service registry and the blob plugin service on its port, loads the connector
 * services plugin from its plugin directory, and registers all of them.
 */
public class FusionGrpcMainTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void startsAndServesItsRegistry() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String[] properties = {"curator.zk.connect", "com.ixsadex.apollo.app.port", "com.ixsadex.fusion.plugin.portStart",
        "com.ixsadex.fusion.plugin.portEnd", "apollo.app.pluginDir", "apollo.home"};
    try (TestingServer zk = new TestingServer()) {
      System.setProperty("curator.zk.connect", zk.getConnectString());
      System.setProperty("com.ixsadex.apollo.app.port", String.valueOf(port));
      System.setProperty("com.ixsadex.fusion.plugin.portStart", String.valueOf(port + 1));
      System.setProperty("com.ixsadex.fusion.plugin.portEnd", String.valueOf(port + 2));
      File plugins = tmp.newFolder("plugins");
      // the connector services plugin as FUSION_HOME ships it
      FileUtils.copyDirectory(new File("src/main/fusion-home/var/connectors/plugins/connector-services"),
          new File(plugins, "connector-services"));
      System.setProperty("apollo.app.pluginDir", plugins.getAbsolutePath());
      System.setProperty("apollo.home", tmp.getRoot().getAbsolutePath());
      Thread main = new Thread(() -> {
        try {
          FusionGrpcMain.main(new String[0]);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }, "connectors-rpc");
      main.setDaemon(true);
      main.start();

      ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
      // the services are registered right after the server starts listening
      ServiceQueryResponse services = null;
      for (int i = 0; i < 90 && (services == null || services.getMatchesCount() < 6); i++) {
        try {
          services = ServiceRegistryGrpc.newBlockingStub(channel).query(ServiceQueryRequest.getDefaultInstance());
        } catch (RuntimeException notUpYet) {
          // not listening yet
        }
        Thread.sleep(1000);
      }
      channel.shutdownNow();
      assertNotNull("connectors-rpc did not answer on port " + port, services);
      Set<String> names = services.getMatchesList().stream().map(ServiceDescriptor::getName).collect(Collectors.toSet());
      assertEquals(true, names.contains("ixsadex.serviceregistry.ServiceRegistry"));
      assertEquals(true, names.contains("ixsadex.pluginmanager.service.BlobPluginService"));
      assertEquals(true, names.contains("ixsadex.connectors.service.api.ConnectorApiService"));
      assertEquals(true, names.contains("ixsadex.connectors.service.api.JobsApiService"));
      assertEquals(true, names.contains("ixsadex.connectors.service.content.ContentApiService"));
      assertEquals(true, names.contains("ixsadex.connectors.service.plugin.ConnectorPluginService"));
      assertEquals(port, services.getMatches(0).getAddress().getPort());
    } finally {
      for (String property : properties) {
        System.clearProperty(property);
      }
    }
  }
}
