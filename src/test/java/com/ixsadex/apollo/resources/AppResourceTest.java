package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * RA-02: apps are created, read and updated in ZooKeeper through the app resource; an update with a
 * stale version is refused with 409, and deleting an app removes its links.
 */
public class AppResourceTest {

  @Test
  public void createsUpdatesAndDeletesAnApp() throws Throwable {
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
        ItemStore<FusionApp> apps = new ItemStore<>(curator.get(), metrics, "/apps",
            ItemReaders.newJacksonReader(mapper, FusionApp.class), ItemWriters.newJacksonWriter(mapper, FusionApp.class));
        LinkManager links = injector.getInstance(LinkManager.class);
        ConfigurationComponent config = new ConfigurationComponent(null, metrics);
        // The proxying collaborators (client, key ring, app cache) are not used by the CRUD calls.
        AppResource resource = new AppResource(apps, new DefaultServiceInstanceFactory(config), links, null, null, null, null);

        resource.createEntity(new FusionApp("shop", "Shop", "first"));
        resource.updateEntity("shop", IfMatchHeader.DEFAULT, new FusionApp("shop", "Shop", "second"));
        assertEquals("second", resource.getEntity("shop").getDescription());
        try {
          resource.updateEntity("shop", new IfMatchHeader(0), new FusionApp("shop", "Shop", "stale"));
          fail("a stale version was accepted");
        } catch (RESTError e) {
          assertEquals(409, e.getHttpStatus());
        }

        links.link(FusionResource.app("shop"), LinkType.IsPartOf, FusionResource.collection("products"));
        assertEquals(1, links.getLinksInvolving(FusionResource.app("shop"), true).count());
        resource.deleteEntity("shop", IfMatchHeader.DEFAULT);
        assertEquals(0, links.getLinksInvolving(FusionResource.app("shop"), true).count());
        try {
          resource.getEntity("shop");
          fail("the deleted app is still there");
        } catch (RESTError e) {
          assertEquals(404, e.getHttpStatus());
        }
      }
    }
  }
}
