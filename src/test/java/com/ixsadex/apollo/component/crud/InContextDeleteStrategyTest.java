/*
 * Checks that a delete chain with InContextDeleteStrategy only deletes a resource whose
 * InContextOf link points at the app named in the request's context parameter. It starts an
 * in-memory ZooKeeper, builds the link store through Guice, links two collections to two different
 * apps, and records which ids reach the base delete function.
 */
package com.ixsadex.apollo.component.crud;

import static com.ixsadex.apollo.names.FusionResource.app;
import static com.ixsadex.apollo.names.FusionResource.collection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

public class InContextDeleteStrategyTest {

  @Test
  public void anEntityOutsideTheRequestedContextIsNotDeleted() throws Throwable {
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      // The connect string points Curator at the embedded server, and the lambda supplies the
      // configuration, metrics, mapper and dependency manager instances used alongside LinkModule.
      Injector injector = Guice.createInjector(new LinkModule(), binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
        binder.bind(ObjectMapper.class).toInstance(new ObjectMapper());
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
        LinkManager links = injector.getInstance(LinkManager.class);
        links.link(collection("products"), LinkType.InContextOf, app("shop"));
        links.link(collection("logs"), LinkType.InContextOf, app("other"));
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        // The strategy gets the parameters through a supplier, so it sees the context app:other on
        // each call. products is in the context of app:shop and therefore falls outside it.
        params.add("context", "app:other");
        List<String> deleted = new ArrayList<>();
        // The base function only records the id, so the deleted list shows exactly which resources
        // got past the strategy.
        DeleteFunction delete = DeleteBuilder.newBuilder((resource, version) -> deleted.add(resource.getId()))
            .addLast(new InContextDeleteStrategy(() -> params, links))
            .build();

        // The version is passed as -1. An out-of-context resource makes apply return false, and
        // the base function is never reached.
        assertFalse(delete.apply(collection("products"), -1));
        assertEquals(Collections.emptyList(), deleted);
        assertTrue(delete.apply(collection("logs"), -1));
        assertEquals(Arrays.asList("logs"), deleted);
      }
    }
  }
}
