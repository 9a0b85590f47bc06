/*
 * Calls the default log clean-up registrar twice against a ZooKeeper-backed Curator component and
 * a proxied scheduler API, then checks that exactly one schedule was posted, with its id and
 * target URI. The proxy keeps posted schedules in a list and answers every other call from that
 * list, so the second registration can see what the first one added.
 */
package com.ixsadex.apollo.scheduler;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * The default log clean-up schedule is added through the scheduler API at the first start only:
 * at a later start the scheduler already answers for it, so it is not posted again (which the
 * scheduler would refuse as a conflict).
 */
public class DefaultLogCleanupScheduleRegistrarTest {

  @Test
  public void registersTheScheduleOnce() throws Throwable {
    // Written by the proxy's addSchedule branch and read by its lookup branch.
    List<Schedule> added = new ArrayList<>();
    SchedulerClientResource scheduler = (SchedulerClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SchedulerClientResource.class}, (proxy, method, args) -> {
          // addSchedule records its argument; any other method is treated as a lookup with the
          // schedule id as its first argument.
          if (method.getName().equals("addSchedule")) {
            added.add((Schedule) args[0]);
            return null;
          }
          // An id that was never posted gets a 404 RESTError, the answer the registrar receives
          // before its first post.
          return added.stream().filter(s -> s.id.equals(args[0])).findFirst()
              .orElseThrow(() -> new RESTError(Response.Status.NOT_FOUND, Errors.General, "no schedule " + args[0]));
        });
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration configuration = new CuratorConfiguration();
      configuration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      try (CuratorComponent curator = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(configuration);
        binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      }).getInstance(CuratorComponent.class)) {
        // The first and third constructor arguments are null; only the Curator component is given.
        DefaultLogCleanupScheduleRegistrar registrar = new DefaultLogCleanupScheduleRegistrar(null, curator, null);
        registrar.registerSchedules(scheduler);
        // The second call finds delete-old-logs through the lookup and must not post it again; a
        // second post would make added.size() 2.
        registrar.registerSchedules(scheduler);
      }
    }
    assertEquals(1, added.size());
    assertEquals("delete-old-logs", added.get(0).id);
    assertEquals("solr://logs/update", added.get(0).callParams.uri);
  }
}
