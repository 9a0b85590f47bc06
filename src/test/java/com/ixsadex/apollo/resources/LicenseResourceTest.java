/*
 * Checks that the licence resource refuses every licence when there is no licence verifier. A
 * Guice injector built once for the class puts the licence manager over a byte-array item store
 * kept in a test ZooKeeper under its own namespace. Ignite is a proxy whose every method returns
 * null. The single test reads the licence state, tries an install that must fail, and reads the
 * state again.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.LicenseItemStore;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.license.DefaultLicenseManager;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.apache.curator.test.TestingServer;
import org.apache.ignite.Ignite;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence resource over the licence manager and its ZooKeeper store. Without a licence
 * verifier every licence is refused: none is in force, and installing one fails with 400.
 */
public class LicenseResourceTest {

  /**
   * Started in start and closed in stop, after the client that uses it.
   */
  private static TestingServer zk;
  private static Injector injector;

  @BeforeClass
  public static void start() throws Exception {
    // A test ZooKeeper on a free port, whose connect string is handed to the configuration below.
    zk = new TestingServer();
    CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
    curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    // The license-test namespace keeps this test's nodes apart from anything else in that
    // ZooKeeper.
    curatorConfiguration.namespace = Suppliers.ofInstance("license-test");
    MetricRegistry metrics = new MetricRegistry();
    injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        bind(MetricRegistry.class).toInstance(metrics);
        bind(ObjectMapper.class).toInstance(new ObjectMapper());
        bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
        bind(ConfigurationComponent.class).toInstance(new ConfigurationComponent(null, metrics));
        // The licence bytes go through LicenseItemStore, the ZooKeeper-backed store that
        // DefaultLicenseManager is given.
        bind(new TypeLiteral<ItemReadWriteStore<byte[]>>() {}).to(LicenseItemStore.class);
        bind(LicenseManager.class).to(DefaultLicenseManager.class);
        bind(ServiceInstanceFactory.class).to(DefaultServiceInstanceFactory.class);
        // No Ignite node: the licence cache the resource clears is simply absent.
        bind(Ignite.class).toInstance((Ignite) Proxy.newProxyInstance(Ignite.class.getClassLoader(),
            new Class<?>[] {Ignite.class}, (proxy, method, args) -> null));
      }
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    // The client is closed before the server it talks to.
    injector.getInstance(CuratorComponent.class).close();
    zk.close();
  }

  @Test
  public void noLicenceIsInForceAndAnInstallIsRefused() throws Throwable {
    LicenseResource resource = injector.getInstance(LicenseResource.class);
    // Nothing is installed, so the check is false and the licence read back is not valid.
    assertFalse(resource.checkLicense());
    assertFalse(resource.getLicense().isValid());

    try {
      // A host of * is refused with 400 and a message containing not valid.
      resource.replaceLicense(Collections.singletonMap("host", "*"));
      fail("a licence was installed");
    } catch (RESTError e) {
      assertEquals(400, e.getHttpStatus());
      assertTrue(e.getMessage(), e.getMessage().contains("not valid"));
    }
    // The refused install stored nothing, so the check is still false.
    assertFalse(resource.checkLicense());
  }
}
