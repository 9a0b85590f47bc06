/*
 * Drives the webapp resource through create, list, WAR upload and delete against a
 * ZooKeeper-backed item store at /webapps-admin. The resource gets a blob client factory that
 * lists no blob manifests, and a WAR whose manifest carries a different platform version. That
 * upload must fail with 400. The webapp is then deleted and looked up again, which must give 404.
 * Two helper methods build the blob client factory and the WAR bytes in memory.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.WebappApp;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * An admin webapp configuration is stored in ZooKeeper, listed and deleted through the
 * webapp resource; a WAR built for another version of the platform is refused before it is stored.
 */
public class WebappResourceTest {

  @Test
  public void configsAreStoredAndAWarOfAnotherVersionIsRefused() throws Throwable {
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      ObjectMapper mapper = new ObjectMapper();
      // LinkModule is installed alongside the bindings so the injector can provide the LinkManager
      // the resource needs.
      Injector injector = Guice.createInjector(new LinkModule(), binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(ObjectMapper.class).toInstance(mapper);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
        // Configs are stored as Jackson JSON under /webapps-admin on the test server's Curator
        // client.
        ItemStore<WebappApp> apps = new ItemStore<>(curator.get(), metrics, "/webapps-admin",
            ItemReaders.newJacksonReader(mapper, WebappApp.class), ItemWriters.newJacksonWriter(mapper, WebappApp.class));
        ConfigurationComponent config = new ConfigurationComponent(null, metrics);
        // The blob service holds no WARs yet; the version check comes before a WAR is stored.
        WebappResource resource = new WebappResource(apps, new DefaultServiceInstanceFactory(config),
            injector.getInstance(LinkManager.class), blobServiceWithoutWars(), config);

        resource.createEntity(new WebappApp("admin-ui", "Admin UI", "the admin console", "/admin", true));
        // The app is found by its context path among all stored entities.
        assertTrue(resource.getAllEntities().stream().anyMatch(app -> "/admin".equals(app.getContextPath())));

        try {
          // The WAR bytes come from warBuiltFor, whose manifest names the version 0.0.1-other.
          resource.uploadWar("admin-ui", null, new ByteArrayInputStream(warBuiltFor("0.0.1-other")));
          fail("a WAR of another version was taken");
        } catch (RESTError e) {
          assertEquals(400, e.getHttpStatus());
        }

        // After deletion, getEntity must fail with 404 rather than return a stale config.
        resource.deleteEntity("admin-ui", null);
        try {
          resource.getEntity("admin-ui");
          fail("a deleted webapp was found");
        } catch (RESTError e) {
          assertEquals(404, e.getHttpStatus());
        }
      }
    }
  }

  /**
   * Nests two proxies: the factory answers every method with Optional.of(blobs). The blob client
   * returns an empty list for listBlobManifests and null for anything else.
   */
  private static ClientFactory blobServiceWithoutWars() {
    BlobClientResource blobs = (BlobClientResource) Proxy.newProxyInstance(WebappResourceTest.class.getClassLoader(),
        new Class<?>[] {BlobClientResource.class},
        (proxy, method, args) -> method.getName().equals("listBlobManifests") ? Collections.emptyList() : null);
    return (ClientFactory) Proxy.newProxyInstance(WebappResourceTest.class.getClassLoader(), new Class<?>[] {ClientFactory.class},
        (proxy, method, args) -> Optional.of(blobs));
  }

  /**
   * Builds a JAR archive in memory that holds only a manifest, so the version attribute is the
   * only content the upload can check.
   */
  private static byte[] warBuiltFor(String version) throws Exception {
    Manifest manifest = new Manifest();
    // Manifest-Version is set alongside the version attribute in the main section of the manifest.
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Fusion-Version", version);
    ByteArrayOutputStream war = new ByteArrayOutputStream();
    // Closing a JarOutputStream that has no entries writes the manifest and finishes the archive
    // into the byte buffer.
    new JarOutputStream(war, manifest).close();
    return war.toByteArray();
  }
}
