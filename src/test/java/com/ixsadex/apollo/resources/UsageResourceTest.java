/*
 * Builds two ServerInfo objects on one Curator connection and a usage resource that has one local
 * metrics source with a single counter. It checks that the resource, built on the second
 * ServerInfo, reports the cluster id the first one holds, so both read one id from ZooKeeper. It
 * also checks that the usage metrics include a product entry and the counter value. The cluster
 * metrics sources are empty, so every metric comes from this node.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.usage.ServerInfo;
import com.ixsadex.apollo.usage.source.ClusterMetricsSource;
import com.ixsadex.apollo.usage.source.LocalMetricsSource;
import com.ixsadex.apollo.usage.source.ServerInfoMetricsSource;
import com.ixsadex.apollo.usage.source.codahale.CodahaleMetricsRegistrySource;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * Usage reports the counters this node keeps and the server info, and every node reports
 * the one cluster id kept in ZooKeeper.
 */
public class UsageResourceTest {

  @Test
  public void reportsCountersAndTheSharedClusterId() throws Throwable {
    // Try-with-resources closes the server after the inner block has closed the Curator component.
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      Injector injector = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
        ServerInfo first = new ServerInfo(curator);
        // Each ServerInfo is initialised on the same Curator connection; the second then has to
        // find the cluster id the first one holds.
        first.init(curator);
        ServerInfo second = new ServerInfo(curator);
        second.init(curator);

        ConfigurationComponent config = new ConfigurationComponent(null, metrics);
        UsageMetricRegistry usage = new UsageMetricRegistry();
        // The counter holds 3; the last assertion looks for exactly this value.
        usage.getMetricRegistry().counter("queries").inc(3);
        // The usage registry is wrapped as the only local source, so the queries counter is the
        // only counter that can be reported.
        Set<LocalMetricsSource> local = Collections.singleton(new CodahaleMetricsRegistrySource(usage));
        Set<ClusterMetricsSource> cluster = Collections.emptySet();
        UsageResource resource = new UsageResource(local, cluster, usage, new ServerInfoMetricsSource(config),
            new DefaultServiceInstanceFactory(config), second);

        assertNotNull(first.getClusterId());
        // The resource was built with the second ServerInfo, so this equality shows both read one
        // shared id.
        assertEquals(first.getClusterId(), resource.getUUID());
        List<MetricValue> values = resource.getUsageMetrics(true, true);
        Set<String> names = values.stream().map(MetricValue::getName).collect(Collectors.toSet());
        assertTrue(names.toString(), names.contains("product"));
        // queries is the only counter registered, so the counter list has exactly one name.
        assertEquals(Collections.singletonList("queries"), resource.getCounters());
        // The value is compared as a string so the check holds whatever numeric type it is
        // reported as; the name only has to start with queries.
        assertTrue(values.stream().anyMatch(v -> v.getName().startsWith("queries") && "3".equals(String.valueOf(v.getValue()))));
      }
    }
  }
}
