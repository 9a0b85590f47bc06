/*
 * Wires GrpcBlobPluginService with Guice over a temporary plugins folder and an in-memory blob
 * store, serves it in-process, and checks install, repeat install, uninstall and refusal. Each
 * test puts zip bytes into the blobs map and calls the service with a blob name and a plugin id.
 * It then reads both the response and the state of the pf4j plugin manager taken from the same
 * injector. The blob store's overridden lookups read only that shared map, so changing the map
 * between calls changes what the service sees.
 */
package com.ixsadex.fusion.grpc.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSPlugin;
import com.ixsadex.fusion.plugin.handler.PluginModuleHandler;
import com.ixsadex.fusion.plugin.module.PluginManagerModule;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginProto;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginServiceGrpc;
import com.ixsadex.fusion.service.FusionBlobs;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pf4j.PluginManager;
import org.pf4j.PluginState;

/**
 * Installing and uninstalling a connector plugin from a blob through the gRPC BlobPluginService of
 * connectors-rpc, with the service's pf4j plugin manager. The blob store is kept in memory.
 */
public class GrpcBlobPluginServiceTest {

  /**
   * A fresh folder per test, so plugins installed by one test are never found by another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Blob id to blob content; what the API's blob store holds. */
  private final Map<String, byte[]> blobs = new HashMap<>();
  /**
   * Taken from the same injector that builds the service, so the test can check the plugins the
   * service installs.
   */
  private PluginManager pluginManager;
  private Server server;
  private ManagedChannel channel;
  private BlobPluginServiceGrpc.BlobPluginServiceBlockingStub service;

  /**
   * super(null) gives FusionBlobs no backing dependency; the overridden methods below answer from
   * the map alone.
   */
  private class InMemoryBlobs extends FusionBlobs {
    InMemoryBlobs() {
      super(null);
    }

    @Override
    public Collection<Blob> getPluginBlobManifests(String pluginId) {
      Collection<Blob> found = new ArrayList<>();
      blobs.forEach((id, data) -> found.add(new Blob(id, id, "/", id, "application/zip", data.length, new Date(), 1L,
          getMd5(id), ImmutableMap.of("connectorName", pluginId, "resourceType", "plugin:connector"))));
      return found;
    }

    @Override
    public String getMd5(String blobName) {
      // The hash is computed from the bytes stored now, so replacing a blob's content, as the
      // second test does, changes its md5 too.
      return Hashing.md5().hashBytes(blobs.get(blobName)).toString();
    }

    @Override
    public InputStream getBlobInputStream(String blobName, String contentType) {
      // A new stream is made on each call, so the same blob can be read more than once.
      return new ByteArrayInputStream(blobs.get(blobName));
    }
  }

  @Before
  public void setUp() throws Exception {
    Injector injector = Guice.createInjector(new PluginManagerModule(tmp.newFolder("plugins").toPath()), new AbstractModule() {
      @Override
      protected void configure() {
        // Declares an empty map binding, so anything that injects the map of PluginModuleHandler
        // gets one with no entries.
        MapBinder.newMapBinder(binder(), String.class, PluginModuleHandler.class);
        // The service reads blobs through this in-memory store instead of a real one.
        bind(FusionBlobs.class).toInstance(new InMemoryBlobs());
      }
    });
    pluginManager = injector.getInstance(PluginManager.class);
    String name = InProcessServerBuilder.generateName();
    server = InProcessServerBuilder.forName(name).directExecutor()
        .addService(injector.getInstance(GrpcBlobPluginService.class)).build().start();
    channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    service = BlobPluginServiceGrpc.newBlockingStub(channel);
  }

  @After
  public void tearDown() {
    channel.shutdownNow();
    server.shutdownNow();
    // Stops the started plugins; the rule deletes their folder afterwards.
    pluginManager.stopPlugins();
  }

  /**
   * Builds in memory a zip whose only entry is a manifest: plugin id lucid.fs, version 1.0.0,
   * class LocalFSPlugin, type connector.
   */
  private static byte[] pluginZip() throws Exception {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.putValue("Plugin-Id", "lucid.fs");
    attributes.putValue("Plugin-Version", "1.0.0");
    attributes.putValue("Plugin-Class", LocalFSPlugin.class.getName());
    attributes.putValue("Plugin-Type", "connector");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
      manifest.write(zip);
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }

  @Test
  public void installsAPluginFromABlobAndUninstallsItOnceTheBlobIsGone() throws Exception {
    blobs.put("lucid.fs.zip", pluginZip());

    BlobPluginProto.BlobPluginRes installed = service.installOrUpdate(BlobPluginProto.InstallOrUpdateReq.newBuilder()
        .setBlobName("lucid.fs.zip").setPluginId("lucid.fs").build());
    // The service's message is used as the assertion message, so a failed install shows why it
    // failed.
    assertEquals(installed.getMessage(), BlobPluginProto.BlobPluginRes.PluginInstallStatus.SUCCESS, installed.getStatus());
    assertEquals(BlobPluginProto.BlobPluginRes.PluginInstallAction.INSTALL, installed.getAction());
    assertNotNull(pluginManager.getPlugin("lucid.fs"));
    assertEquals(PluginState.STARTED, pluginManager.getPlugin("lucid.fs").getPluginState());

    // the same blob again changes nothing
    assertEquals(BlobPluginProto.BlobPluginRes.PluginInstallStatus.NOOP, service.installOrUpdate(
        BlobPluginProto.InstallOrUpdateReq.newBuilder().setBlobName("lucid.fs.zip").setPluginId("lucid.fs").build()).getStatus());

    // The store is emptied before uninstall is called, so the blob is gone by the time the service
    // looks for it.
    blobs.clear();
    BlobPluginProto.BlobPluginRes uninstalled = service.uninstall(BlobPluginProto.UninstallReq.newBuilder()
        .setBlobName("lucid.fs.zip").setPluginId("lucid.fs").build());
    assertEquals(BlobPluginProto.BlobPluginRes.PluginInstallAction.UNINSTALL, uninstalled.getAction());
    // After uninstall the plugin manager no longer knows the plugin at all.
    assertNull(pluginManager.getPlugin("lucid.fs"));
  }

  @Test
  public void installsAPluginAfterAnEarlierInstallOfItFailed() throws Exception {
    // A single byte is not a zip, so this first install reports FAIL.
    blobs.put("lucid.fs.zip", new byte[]{1});
    assertEquals(BlobPluginProto.BlobPluginRes.PluginInstallStatus.FAIL, service.installOrUpdate(
        BlobPluginProto.InstallOrUpdateReq.newBuilder().setBlobName("lucid.fs.zip").setPluginId("lucid.fs").build()).getStatus());

    // Valid bytes replace the broken blob under the same name; the SUCCESS and STARTED checks that
    // follow show the failed attempt left nothing in the way.
    blobs.put("lucid.fs.zip", pluginZip());
    BlobPluginProto.BlobPluginRes installed = service.installOrUpdate(BlobPluginProto.InstallOrUpdateReq.newBuilder()
        .setBlobName("lucid.fs.zip").setPluginId("lucid.fs").build());
    assertEquals(installed.getMessage(), BlobPluginProto.BlobPluginRes.PluginInstallStatus.SUCCESS, installed.getStatus());
    assertEquals(PluginState.STARTED, pluginManager.getPlugin("lucid.fs").getPluginState());
  }

  @Test
  public void refusesAPluginIdOutsideThePluginsFolder() {
    blobs.put("evil.zip", new byte[]{1});
    // The id ../evil would resolve to a folder beside the plugins folder rather than inside it,
    // and the service answers FAIL.
    BlobPluginProto.BlobPluginRes res = service.installOrUpdate(BlobPluginProto.InstallOrUpdateReq.newBuilder()
        .setBlobName("evil.zip").setPluginId("../evil").build());
    assertEquals(BlobPluginProto.BlobPluginRes.PluginInstallStatus.FAIL, res.getStatus());
  }
}
