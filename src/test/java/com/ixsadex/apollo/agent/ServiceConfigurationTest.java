/*
 * Checks that `ConfigUtil` fills a service's launch config from its own section over the
 * `default.` properties, choosing the config class from its type, and that `ServiceUtil` expands
 * group names into service names.
 */
package com.ixsadex.apollo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.agent.jackson.AgentObjectMapperFactory;
import com.ixsadex.apollo.launcher.Exceptions;
import com.ixsadex.apollo.launcher.model.LaunchConfig;
import com.ixsadex.apollo.launcher.model.SolrLaunchConfig;
import com.ixsadex.apollo.supervisor.model.StandardSupervisionConfig;
import java.util.Arrays;
import org.apache.commons.configuration.MapConfiguration;
import org.junit.Test;

/**
 * How a service's launch configuration and the service lists are read from the configuration.
 */
public class ServiceConfigurationTest {

  static MapConfiguration configuration() {
    MapConfiguration config = new MapConfiguration(new java.util.HashMap<>());
    // Commons-configuration splits values on commas by default; disabling that keeps "zookeeper,
    // solr" as one string, leaving the splitting to `ServiceUtil`.
    config.setDelimiterParsingDisabled(true);
    config.addProperty("default.baseVarDir", "/home/var");
    config.addProperty("default.port", "1");
    config.addProperty("default.zk.connect", "zk:9983");
    config.addProperty("default.supervision.type", "standard");
    config.addProperty("default.supervision.startRetries", "5");
    config.addProperty("solr.type", "solr");
    config.addProperty("solr.port", "8983");
    config.addProperty("zookeeper.type", "zookeeper");
    config.addProperty("agent.type", "agent");
    config.addProperty("group.default", "zookeeper, solr");
    config.addProperty("group.all", "zookeeper, solr");
    // The group "both" names another group, "default", so expansion has to recurse.
    config.addProperty("group.both", "default, zookeeper");
    return config;
  }

  @Test
  public void serviceSectionOverridesDefaultsAndPicksTheLauncherType() throws Exception {
    // The solr section supplies only its type and port; the ZooKeeper address and start retries
    // come from the `default.` keys.
    LaunchConfig solr = ConfigUtil.getServiceConfiguration(new AgentObjectMapperFactory().getObjectMapper(), configuration(), "solr", LaunchConfig.class);
    assertTrue(solr instanceof SolrLaunchConfig);
    assertEquals("solr", solr.getName());
    assertEquals(8983, solr.getPort());
    assertEquals("zk:9983", solr.getZkConnectionConfig().getZkConnect());
    assertEquals(5, ((StandardSupervisionConfig) solr.getSupervisionConfig()).getStartRetries());
    // The service's var dir is `baseVarDir` plus the service name, /home/var + solr, and the pid
    // file is named after the service inside it.
    assertEquals("/home/var/solr", solr.getFusionDirectories().getVarDir());
    assertEquals("/home/var/solr/solr.pid", solr.getFusionDirectories().getPidFile());
  }

  @Test
  public void groupsExpandInOrderOnceEachAndUnknownNamesAreRefused() {
    // "both" gives zookeeper and solr through "default", then its own zookeeper; both repeats and
    // the explicit solr are dropped, keeping first-seen order.
    assertEquals(Arrays.asList("zookeeper", "solr"), ServiceUtil.getServices(Arrays.asList("both", "solr"), configuration()));
    assertEquals(Arrays.asList("zookeeper", "solr"), ServiceUtil.getAllServiceNames(configuration()));
    // "agent" belongs to no group but has its own section with a type, so it is accepted by name.
    assertEquals(Arrays.asList("agent"), ServiceUtil.getServices(Arrays.asList("agent"), configuration()));
    try {
      // One unknown name fails the whole call, and the exception reports that name.
      ServiceUtil.getServices(Arrays.asList("solr", "nosuch"), configuration());
      fail();
    } catch (Exceptions.ServiceNotFoundException e) {
      assertEquals("nosuch", e.getServiceName());
    }
  }
}
