package ixsadex.fusion.index;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.service.WhenReadyModule;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionFactory;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionLoadingModule;
import com.ixsadex.apollo.service.aggregation.AggregatorLoadingModule;
import com.netflix.config.ConfigurationManager;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily built Guice injectors, one for each ZooKeeper connect string and namespace, shared by the
 * relations in the JVM that write to that cluster.
 */
public class FusionInjector {

  private static final Logger LOG = LoggerFactory.getLogger(FusionInjector.class);

  private FusionInjector() {}

  private static final Map<String, Injector> injectors = new HashMap<>();

  /**
   * Returns the injector for the curator.zk.connect and curator.namespace properties set now.
   * Synchronized so concurrent callers create it at most once and all see the same instance. If
   * creation throws, nothing is kept and the next call tries again.
   */
  public static synchronized Injector get()  {
    String key = ConfigurationManager.getConfigInstance().getString("curator.zk.connect") + "/"
        + ConfigurationManager.getConfigInstance().getString("curator.namespace", "core");
    Injector injector = injectors.get(key);
    if (injector == null) {
      ClassLoader previous = Thread.currentThread().getContextClassLoader();
      try {
        // Modules are loaded with this class's loader rather than the caller's. The finally block
        // restores the previous loader even when creation fails.
        Thread.currentThread().setContextClassLoader(FusionInjector.class.getClassLoader());
        injector = Guice.createInjector(new Module[]{new AggregatorFunctionLoadingModule(), new AggregatorLoadingModule(), new AbstractModule() {
          @Override
          protected void configure() {
            bind(AggregationFunctionFactory.class).asEagerSingleton();

            install(new WhenReadyModule());

            // Eager singletons are built when createInjector runs, not on first lookup.
            bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();

            bind(CuratorComponent.class).asEagerSingleton();
            // plain Guice fills no @Configuration field: ZooKeeper is the one the relation set
            CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
            curatorConfiguration.zkConnect = Suppliers.ofInstance(ConfigurationManager.getConfigInstance().getString("curator.zk.connect"));
            curatorConfiguration.namespace = Suppliers.ofInstance(ConfigurationManager.getConfigInstance().getString("curator.namespace", "core"));
            bind(CuratorConfiguration.class).toInstance(curatorConfiguration);

            bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
            bind(ConfigurationComponent.class).asEagerSingleton();
          }
        }});
        injectors.put(key, injector);
      } finally {
        Thread.currentThread().setContextClassLoader(previous);
      }
      if (LOG.isDebugEnabled()) {
        // The runtime MXBean name usually has the form "pid@host".
        LOG.debug("Created new injector "+injector+" for PID "+ManagementFactory.getRuntimeMXBean().getName());
      }
    }
    return injector;
  }
}
