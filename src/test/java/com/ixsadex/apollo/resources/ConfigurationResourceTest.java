/*
 * Adds two sources that set the same key to the process-wide aggregated configuration. The test
 * checks that the resource reads the first source's value and, when verbose, lists both sources in
 * the order they were added. A third source checks that the name filter does not let in a key that
 * only resembles it.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.models.PropertyLocation;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.junit.Test;

/**
 * The configurations resource reads the process configuration; with verbose it tells, for
 * each key, every source that sets it and the value there, the one in force first.
 */
public class ConfigurationResourceTest {

  @Test
  @SuppressWarnings("unchecked")
  public void findsPropertiesAndTheirSources() throws Throwable {
    // The cast holds only if the installed configuration is aggregated; sources added here stay
    // for the rest of the JVM.
    AggregatedConfiguration installed = (AggregatedConfiguration) ConfigurationManager.getConfigInstance();
    // Added before "defaults", so 8765 wins over 8764 and comes first in the verbose list.
    installed.addConfiguration(new MapConfiguration(Collections.singletonMap("test.cfg.port", "8765")), "override");
    installed.addConfiguration(new MapConfiguration(Collections.singletonMap("test.cfg.port", "8764")), "defaults");
    ConfigurationComponent config = new ConfigurationComponent(null, new MetricRegistry());
    ConfigurationResource resource = new ConfigurationResource(null, config, null, new DefaultServiceInstanceFactory(config), null);

    assertEquals("8765", resource.getProperty("test.cfg.port"));
    Map<String, Object> found = resource.find(null, "test.cfg", true);
    assertEquals(Collections.singleton("test.cfg.port"), found.keySet());
    List<PropertyLocation> locations = (List<PropertyLocation>) found.get("test.cfg.port");
    assertEquals(2, locations.size());
    assertEquals("override", locations.get(0).getLocation());
    assertEquals("8765", locations.get(0).getValue());
    assertEquals("defaults", locations.get(1).getLocation());

    // latest-cfg.port contains test-cfg, which differs from test.cfg only at the dot, so the
    // unchanged key set shows the dot in the filter matches only a literal dot.
    installed.addConfiguration(new MapConfiguration(Collections.singletonMap("latest-cfg.port", "8763")), "other");
    assertEquals(Collections.singleton("test.cfg.port"), resource.find(null, "test.cfg", false).keySet());
  }
}
