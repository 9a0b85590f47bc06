/*
 * Starts an in-process ZooKeeper and wires Curator through Guice, then keeps Appkit apps and their
 * editing sessions in two separate item stores under /appkit-apps and /appkit-sessions. The test
 * imports an export container that holds one app and one session. It reads the session back by app
 * id and session id. It then exports the app and expects the app's context path but an empty
 * session list. Leaving the nested try blocks closes the Curator component first and then the
 * ZooKeeper server.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.resources.AppkitCommonClientResource.AppkitAppExportContainer;
import com.ixsadex.apollo.client.resources.AppkitCommonClientResource.EditingSession;
import com.ixsadex.apollo.common.models.AppkitApp;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;

import java.util.Collections;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * An exported Appkit app imports into ZooKeeper with its editing sessions, and exports again
 * as the app alone (sessions are never exported).
 */
public class AppkitResourceTest {

  @Test
  public void importsAndExportsAnApp() throws Throwable {
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      ObjectMapper mapper = new ObjectMapper();
      Injector injector = Guice.createInjector(new LinkModule(), binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(ObjectMapper.class).toInstance(mapper);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
        ItemStore<AppkitApp> apps = new ItemStore<>(curator.get(), metrics, "/appkit-apps",
            ItemReaders.newJacksonReader(mapper, AppkitApp.class), ItemWriters.newJacksonWriter(mapper, AppkitApp.class));
        // Sessions live in their own store, so an import has to write to both stores.
        ItemStore<AppkitResource.EditingSessions> sessions = new ItemStore<>(curator.get(), metrics, "/appkit-sessions",
            ItemReaders.newJacksonReader(mapper, AppkitResource.EditingSessions.class),
            ItemWriters.newJacksonWriter(mapper, AppkitResource.EditingSessions.class));
        ConfigurationComponent config = new ConfigurationComponent(null, metrics);
        // No Fusion client or blob service: import and export only touch the stores and links.
        AppkitResource resource = new AppkitResource(apps, sessions, new DefaultServiceInstanceFactory(config),
            injector.getInstance(LinkManager.class), new DefaultExecutorComponent(metrics), null, null, config);

        // One session with id s1 and version "3", the value checked after the import.
        EditingSession session = new EditingSession();
        session.setId("s1");
        session.setVersion("3");
        // The app's id "store" is the key getSession uses below, and "/store" is the context path
        // checked in the export.
        resource.importApp(new AppkitAppExportContainer(new AppkitApp("store", "Store", "web shop", "/store", true),
            Collections.singletonList(session)));

        assertEquals("3", resource.getSession("store", "s1").getVersion());
        AppkitAppExportContainer exported = resource.exportApp("store");
        // The exported app keeps its context path, while the session imported with it is left out
        // of the export.
        assertEquals("/store", exported.getAppkitApp().getContextPath());
        assertTrue(exported.getEditingSessions().isEmpty());
      }
    }
  }
}
