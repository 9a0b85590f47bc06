/*
 * Builds a minimal Guice injector around an in-process ZooKeeper test server and registers a JDBC
 * connector with the controller through a proxied manager. It then drives ZkDataSourceStore
 * through create, read, versioned update, list and delete of one datasource. The controller bound
 * in the injector is the same instance the manager is registered with, so the store's injected
 * controller knows the lucid.jdbc connector. A single AES key backs both the encryptor and the
 * decryptor, so whatever the store encrypts on write it can decrypt on read.
 */
package com.ixsadex.connectors.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.security.crypto.KeyRingStringDecryptor;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.dih.JDBCType;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;

import java.lang.reflect.Proxy;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.curator.test.TestingServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Datasource create, read, update and delete in ZooKeeper through the store the connectors
 * service binds (the JDBC type's schema marks the password secret, not encrypted, so it is read
 * back as given).
 */
public class ZkDataSourceStoreTest {

  @Rule
  public TemporaryFolder pluginDir = new TemporaryFolder();

  @Test
  public void datasourceCrudInZooKeeper() throws Exception {
    // TestingServer(true) starts the server at once, and try-with-resources stops it after the
    // inner finally has closed the Curator client.
    try (TestingServer zk = new TestingServer(true)) {
      CuratorConfiguration conf = new CuratorConfiguration();
      // Suppliers.ofInstance fixes the connect string and namespace, and the namespace keeps this
      // test's nodes under their own root.
      conf.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      conf.namespace = Suppliers.ofInstance("connectors-test");
      // A fresh 128-bit AES key is made on every run, and that same key is handed to both the
      // encryptor and the decryptor below.
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(128);
      SecretKey key = generator.generateKey();
      ConnectorManagerController controller = new ConnectorManagerController();
      Injector injector = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(conf);
        // CuratorComponent is bound as a singleton so that the store and the finally block's close
        // act on the same client.
        binder.bind(CuratorComponent.class).in(Singleton.class);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
        binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
        binder.bind(ObjectMapper.class).toInstance(new ObjectMapper());
        binder.bind(StringEncryptor.class).toInstance(new StringEncryptor(key));
        binder.bind(StringDecryptor.class).toInstance(new KeyRingStringDecryptor(key));
        binder.bind(ConnectorManagerController.class).toInstance(controller);
      });

      Connector connector = new Connector();
      // The delegate is given the injector, so the connector resolves its parts through the same
      // bindings the store uses.
      connector.setDelegate(new DefaultConnectorDelegate(connector, injector, null, null));
      connector.registerDataSourceType("jdbc", new JDBCType(controller, null));
      // A dynamic proxy implements ConnectorManager: getConnector answers with the connector built
      // above, and every other method returns null.
      ConnectorManager manager = (ConnectorManager) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {ConnectorManager.class}, (proxy, method, args) -> "getConnector".equals(method.getName()) ? connector : null);
      // Registering under lucid.jdbc, the connector id the datasource names, links the datasource
      // to the jdbc type; the loader points at an empty temporary plugin folder.
      controller.registerManager("lucid.jdbc", ConnectorManagerController.ConnectorManagerWrapper.build(manager,
          new ConnectorLoader(pluginDir.getRoot(), getClass().getClassLoader())));

      ZkDataSourceStore store = injector.getInstance(ZkDataSourceStore.class);
      try {
        DataSource ds = new DataSource("shop-db", "lucid.jdbc", "jdbc");
        ds.setProperty("url", "jdbc:postgresql://localhost/shop");
        ds.setProperty("password", "s3cret");
        // The item is created under the datasource's own id, shop-db, which is the key used by
        // every later call.
        store.createItem(ds.getId(), ds);

        // getItem returns a wrapper: get() yields the datasource, and version() supplies the
        // version used by the update below.
        DataSource read = store.getItem("shop-db").get();
        assertEquals("s3cret", read.getString("password"));
        assertEquals("jdbc:postgresql://localhost/shop", read.getString("url"));

        read.setProperty("url", "jdbc:postgresql://localhost/shop2");
        // putItem is given the version read immediately before, so it matches the stored node's
        // current version.
        store.putItem("shop-db", read, store.getItem("shop-db").version());
        assertEquals("jdbc:postgresql://localhost/shop2", store.getItem("shop-db").get().getString("url"));
        assertTrue(store.listItems().contains("shop-db"));

        // deleteItem reports true for an item that existed, and hasItem then confirms that it is
        // gone.
        assertTrue(store.deleteItem("shop-db"));
        assertFalse(store.hasItem("shop-db"));
      } finally {
        // The Curator client is closed here, before the outer try stops the test server.
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }
}
