/*
 * Starts an in-process ZooKeeper, builds the Curator component from a Guice injector pointed at
 * it, writes a two-level node tree with that client and asks the import/export resource for a dump
 * of it. The nodes are written at /apps/a1 through the component's client but expected at
 * /core/apps/a1, so the export path has to spell out the /core prefix that the client's writes
 * land under. The client is opened inside the server's try-with-resources block, so it closes
 * before the server stops.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.models.ZNodeDump;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * The ZooKeeper export endpoint dumps a subtree of the real ZooKeeper, from the root
 * whatever the client's namespace, with the data in the requested encoding.
 */
public class ZKImportExportResourceTest {

  @Test
  public void exportsASubtree() throws Throwable {
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      // The connect string is only known once the TestingServer has picked its port, so it is
      // fixed into the supplier after the server starts.
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      Injector injector = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
        // Every collaborator the component and the resource ask for is bound here; the injector
        // builds the rest on demand.
        binder.bind(ConfigurationComponent.class).toInstance(new ConfigurationComponent(null, metrics));
        binder.bind(ServiceInstanceFactory.class).to(DefaultServiceInstanceFactory.class);
      });
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
        // creatingParentsIfNeeded makes /apps as well; the next create has no such flag and relies
        // on /apps/a1 existing by then, so the two writes must stay in this order.
        curator.get().create().creatingParentsIfNeeded().forPath("/apps/a1", "one".getBytes(StandardCharsets.UTF_8));
        curator.get().create().forPath("/apps/a1/sub", "two".getBytes(StandardCharsets.UTF_8));

        ZKImportExportResource resource = injector.getInstance(ZKImportExportResource.class);
        // The path is given without a leading slash, yet the dump echoes it back as "/core/apps";
        // "utf-8" is the encoding the node data comes back in, which is why plain strings are
        // compared below.
        ZNodeDump dump = resource.getNodeInfo("core/apps", true, Collections.emptyList(), Collections.emptyList(), "utf-8", false);

        assertEquals("/core/apps", dump.getRequest().params.path);
        // a1 is the only child of /apps, so index 0 is it.
        ZNodeDump.Node app = dump.getResponse().children.get(0);
        assertEquals("/core/apps/a1", app.path);
        assertEquals("one", app.data);
        assertEquals("two", app.children.get(0).data);
      }
    }
  }
}
