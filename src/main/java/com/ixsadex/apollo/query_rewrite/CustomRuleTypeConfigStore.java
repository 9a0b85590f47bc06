/*
 * Persists CustomRuleTypeConfig items through the generic ItemStore base class. It gives the base
 * the curator component, the metric registry, the storage path "/custom-rule-types" and a Jackson
 * reader and writer built from the injected ObjectMapper. Guice and Governator annotations bind it
 * as a singleton.
 */
package com.ixsadex.apollo.query_rewrite;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

/**
 * ItemStore for CustomRuleTypeConfig.
 */
@AutoBindSingleton
@Singleton
public class CustomRuleTypeConfigStore extends ItemStore<CustomRuleTypeConfig> {
  @Inject
  public CustomRuleTypeConfigStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    // The reader and the writer are built from the same injected mapper and are bound to
    // CustomRuleTypeConfig, so that mapper's settings govern both reads and writes of these items.
    super(curator, metricRegistry, "/custom-rule-types",
      ItemReaders.newJacksonReader(mapper, CustomRuleTypeConfig.class),
      ItemWriters.newJacksonWriter(mapper, CustomRuleTypeConfig.class));
  }
}
