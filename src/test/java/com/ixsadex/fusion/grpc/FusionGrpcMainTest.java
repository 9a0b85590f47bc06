/*
 * Boots the whole connectors-rpc process on a daemon thread against a ZooKeeper test server,
 * configured only through system properties, and talks to it over plaintext gRPC on a port found
 * free beforehand. It polls the registry until the six expected services appear. It then starts a
 * second plugin through ConnectorClientMain and polls the connector API until both plugin types
 * are listed. Every property the test sets is named in one array, so the finally block can clear
 * them for later tests in the same JVM.
 */
package com.ixsadex.fusion.grpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.fusion.connector.client.ConnectorClientMain;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSPlugin;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ConnectorApiServiceGrpc;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connectors-rpc host process: FusionGrpcMain starts against
 * ZooKeeper without the API, serves the service registry and the blob plugin service on its port,
 * loads the connector services plugin from its plugin directory and registers all of them; a
 * connector plugin installed in the host and one run by ConnectorClientMain both connect.
 */
public class FusionGrpcMainTest {

  /**
   * The rule makes a new folder for each test, holding the plugin directory, apollo.home and the
   * zips, and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void startsAndServesItsRegistry() throws Exception {
    int port;
    // Binding port 0 lets the OS pick a free port; the socket is closed at once so the host can
    // bind that port itself.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String[] properties = {"curator.zk.connect", "com.ixsadex.apollo.app.port", "com.ixsadex.fusion.plugin.portStart",
        "com.ixsadex.fusion.plugin.portEnd", "apollo.app.pluginDir", "apollo.home", "com.ixsadex.fusion.plugin.hosts",
        "com.ixsadex.fusion.plugin.discovery"};
    try (TestingServer zk = new TestingServer()) {
      System.setProperty("curator.zk.connect", zk.getConnectString());
      System.setProperty("com.ixsadex.apollo.app.port", String.valueOf(port));
      // The plugin port range sits right above the primary port: port+1 to port+2.
      System.setProperty("com.ixsadex.fusion.plugin.portStart", String.valueOf(port + 1));
      System.setProperty("com.ixsadex.fusion.plugin.portEnd", String.valueOf(port + 2));
      File plugins = tmp.newFolder("plugins");
      // the connector services plugin as FUSION_HOME ships it
      FileUtils.copyDirectory(new File("src/main/fusion-home/var/connectors/plugins/connector-services"),
          new File(plugins, "connector-services"));
      // a file-system connector installed in the host itself
      manifest(new File(plugins, "fs"), "ixsadex.fs");
      System.setProperty("apollo.app.pluginDir", plugins.getAbsolutePath());
      System.setProperty("apollo.home", tmp.getRoot().getAbsolutePath());
      // FusionGrpcMain.main runs on its own thread so the test can carry on as a client; checked
      // exceptions are wrapped because a Runnable cannot throw them.
      Thread main = new Thread(() -> {
        try {
          FusionGrpcMain.main(new String[0]);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }, "connectors-rpc");
      // A daemon thread lets the JVM exit after the tests even though nothing here stops the host.
      main.setDaemon(true);
      main.start();

      ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
      // the services are registered right after the server starts listening
      ServiceQueryResponse services = null;
      // Up to 90 tries, one second apart. The loop stops once a query returns at least the six
      // services asserted below. A call that fails before the server listens is swallowed and
      // tried again.
      for (int i = 0; i < 90 && (services == null || services.getMatchesCount() < 6); i++) {
        try {
          services = ServiceRegistryGrpc.newBlockingStub(channel).query(ServiceQueryRequest.getDefaultInstance());
        } catch (RuntimeException notUpYet) {
          // not listening yet
        }
        Thread.sleep(1000);
      }
      // services is still null only if every query failed.
      assertNotNull("connectors-rpc did not answer on port " + port, services);
      Set<String> names = services.getMatchesList().stream().map(ServiceDescriptor::getName).collect(Collectors.toSet());
      assertEquals(true, names.contains("ixsadex.serviceregistry.ServiceRegistry"));
      assertEquals(true, names.contains("ixsadex.pluginmanager.service.BlobPluginService"));
      assertEquals(true, names.contains("ixsadex.connectors.service.api.ConnectorApiService"));
      assertEquals(true, names.contains("ixsadex.connectors.service.api.JobsApiService"));
      assertEquals(true, names.contains("ixsadex.connectors.service.content.ContentApiService"));
      assertEquals(true, names.contains("ixsadex.connectors.service.plugin.ConnectorPluginService"));
      // Only the first match's port is compared with the primary port.
      assertEquals(port, services.getMatches(0).getAddress().getPort());

      // the host's own file-system plugin connects to the plugin stream; a plugin zip
      // run by ConnectorClientMain (as in its own JVM) connects to the host listed to it
      File zip = tmp.newFile("remote.zip");
      File remote = tmp.newFolder("remote");
      manifest(remote, "remote.fs");
      // The remote plugin's zip holds only the manifest written by manifest(), under its standard
      // path; no classes are packed.
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
        out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        out.write(Files.readAllBytes(new File(remote, "META-INF/MANIFEST.MF").toPath()));
        out.closeEntry();
      }
      // Both properties are set before ConnectorClientMain starts, pointing the client at this
      // host's primary port with discovery switched off.
      System.setProperty("com.ixsadex.fusion.plugin.hosts", "127.0.0.1:" + port);
      System.setProperty("com.ixsadex.fusion.plugin.discovery", "false");
      File pluginZips = tmp.newFolder("client");
      // The zip is copied into a folder of its own, and the client is given that copy.
      File copy = new File(pluginZips, "remote.zip");
      Files.copy(zip.toPath(), copy.toPath());
      new ConnectorClientMain(copy.toPath()).start();
      Set<String> types = null;
      // Up to 60 polls, half a second apart, until two types are listed: the host's own ixsadex.fs
      // and the client's remote.fs.
      for (int i = 0; i < 60 && (types == null || types.size() < 2); i++) {
        Thread.sleep(500);
        types = ConnectorApiServiceGrpc.newBlockingStub(channel).getInfos(ApiProtos.InfosReq.getDefaultInstance())
            .getPluginInfoList().stream().map(CommonProtos.PluginInfo::getType).collect(Collectors.toSet());
      }
      // The channel is shut down before the assertions, so a failing assertion does not leave it
      // open.
      channel.shutdownNow();
      assertTrue(String.valueOf(types), types.contains("ixsadex.fs"));
      assertTrue(String.valueOf(types), types.contains("remote.fs"));
    } finally {
      // Each property in the array is cleared, whether or not the test got far enough to set it.
      for (String property : properties) {
        System.clearProperty(property);
      }
    }
  }

  /**
   * Writes a minimal plugin manifest with the given id under pluginDir/META-INF, creating the
   * folders first. Every plugin written this way names LocalFSPlugin as its class, so only the id
   * tells them apart. The text ends with a newline, since the JAR manifest format drops a last
   * line that lacks one.
   */
  private static void manifest(File pluginDir, String id) throws Exception {
    File manifest = new File(pluginDir, "META-INF/MANIFEST.MF");
    manifest.getParentFile().mkdirs();
    Files.write(manifest.toPath(), ("Manifest-Version: 1.0\nPlugin-Id: " + id + "\nPlugin-Type: connector\n"
        + "Plugin-Class: " + LocalFSPlugin.class.getName() + "\nPlugin-Version: 1.0.0\n").getBytes(StandardCharsets.UTF_8));
  }
}
