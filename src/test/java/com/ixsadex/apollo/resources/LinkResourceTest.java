/*
 * Checks the link resource over a LinkManager whose links are kept in a test ZooKeeper. The
 * injector, the ZooKeeper client and the server exist only inside the single test and are closed
 * by try-with-resources, innermost first. Two links go from the app shop to two collections. The
 * test lists them, deletes one by its subject and object, lists again, and tries a delete with no
 * criteria.
 */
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
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * Links are put, listed by subject and deleted by query through the link resource, stored in
 * ZooKeeper; a delete without any criterion is refused.
 */
public class LinkResourceTest {

  @Test
  public void putsListsAndDeletesLinks() throws Throwable {
    // Resources close in reverse order, so the client below is closed before this server.
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      // LinkModule with test bindings for the ZooKeeper configuration, metrics, mapper and
      // dependency manager.
      Injector injector = Guice.createInjector(new LinkModule(), binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(ObjectMapper.class).toInstance(new ObjectMapper());
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
        // The resource is built directly from the injector's LinkManager and a service instance
        // factory over a fresh configuration.
        LinkResource resource = new LinkResource(injector.getInstance(LinkManager.class),
            new DefaultServiceInstanceFactory(new ConfigurationComponent(null, metrics)));
        FusionResource app = FusionResource.app("shop");
        resource.putLink(Link.create(app, FusionResource.collection("products"), LinkType.HasPart));
        resource.putLink(Link.create(app, FusionResource.collection("orders"), LinkType.HasPart));

        // Every link from shop is listed with * for the other criteria: both HasPart links.
        assertEquals(2, resource.listLinks(app.getSimpleName(), "*", "*", false, true).size());
        // Deleting shop's link to orders, with * for the last criterion, leaves only the products
        // link.
        resource.deleteLink(app.getSimpleName(), FusionResource.collection("orders").getSimpleName(), "*");
        assertEquals(1, resource.listLinks(app.getSimpleName(), "*", "*", false, true).size());
        try {
          // With all three criteria null the request is refused with 400.
          resource.deleteLink(null, null, null);
          fail("a delete without criteria was accepted");
        } catch (RESTError e) {
          assertEquals(400, e.getHttpStatus());
        }
      }
    }
  }
}
