package com.ixsadex.apollo.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.experiment.DefaultVariant;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.experiment.ExperimentVariant;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.random.Well19937c;
import org.junit.Test;

/**
 * Assigning users to the variants of an experiment (GET /experiments/{id}/variant): each user always gets the
 * same variant, variants get traffic in proportion to their weights, and users outside the experiment's share of
 * traffic, or without an id, get the default variant.
 */
public class ExperimentVariantAssignmentTest {

  @Test
  public void usersAreSpreadOverVariantsByWeight() throws Exception {
    Experiment experiment = ObjectMapperFactory.create().readValue("{\"id\":\"colors\",\"baseSignalsCollection\":\"shop\","
        + "\"variants\":[{\"id\":\"a\",\"name\":\"red\",\"weight\":3.0},{\"id\":\"b\",\"name\":\"blue\",\"weight\":1.0}],"
        + "\"metrics\":[{\"type\":\"ctr\",\"name\":\"ctr\",\"primary\":true}]}", Experiment.class);
    // variant assignment needs none of the stores or clients
    ExperimentManager manager = new ExperimentManager(null, ObjectMapperFactory.create(), null, null, null,
        Collections.emptyMap(), null, null, null, null, new DefaultExecutorComponent(new MetricRegistry()));
    DefaultVariant fallback = new DefaultVariant("shop", "shop-default", null);

    Map<String, Integer> counts = new HashMap<>();
    for (int user = 0; user < 4000; user++) {
      ExperimentVariant variant = manager.getVariant("user-" + user, experiment, null, fallback);
      counts.merge(variant.getName(), 1, Integer::sum);
      assertEquals(variant.getId(), manager.getVariant("user-" + user, experiment, null, fallback).getId());
    }
    assertTrue(counts.toString(), Math.abs(counts.get("red") - 3000) < 150);
    assertTrue(counts.toString(), Math.abs(counts.get("blue") - 1000) < 150);

    // half of the traffic in the experiment: about half of the users get the default variant
    int outside = 0;
    for (int user = 0; user < 4000; user++) {
      if (manager.getVariant("user-" + user, experiment, 50.0, fallback) == fallback) outside++;
    }
    assertTrue(String.valueOf(outside), Math.abs(outside - 2000) < 150);
    assertSame(fallback, manager.getVariant(null, experiment, null, fallback));
    assertSame(fallback, manager.getVariant("user-1", experiment, 0.0, fallback));
  }

  @Test
  public void precomputedBanditWithoutMetricsStillAssignsVariants() throws Exception {
    Experiment experiment = ObjectMapperFactory.create().readValue("{\"id\":\"colors\",\"baseSignalsCollection\":\"shop\","
        + "\"variants\":[{\"id\":\"a\",\"name\":\"red\"},{\"id\":\"b\",\"name\":\"blue\"}]}", Experiment.class);
    // bandits.preCompute on; no job report yet, so the metrics are empty
    System.setProperty("bandits.preCompute", "true");
    ConfigurationComponent config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), new MetricRegistry());
    ExperimentManager manager = new ExperimentManager(config, ObjectMapperFactory.create(), null, null, null,
        Collections.emptyMap(), null, null, null, null, new DefaultExecutorComponent(new MetricRegistry()));

    ExperimentVariant variant = manager.playTheBanditHashedVersion("user-1", experiment, Collections.emptyMap(), true, new Well19937c(1));
    System.clearProperty("bandits.preCompute");
    assertTrue(variant.getId(), variant.getId().equals("a") || variant.getId().equals("b"));
  }
}
