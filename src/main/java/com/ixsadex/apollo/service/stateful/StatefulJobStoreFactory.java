/*
 * A singleton that hands the injected JSON mapper, metric registry and CuratorComponent's client
 * to the default factory, so every job store it creates uses that one Curator connection.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;

import javax.inject.Inject;

/**
 * The job-store factory of the services, on the process's Curator client.
 */
@Singleton
public class StatefulJobStoreFactory extends DefaultStatefulJobStoreFactory {

  @Inject
  public StatefulJobStoreFactory(ObjectMapper mapper, MetricRegistry metricRegistry, CuratorComponent curator) {
    super(mapper, metricRegistry, curator.get());
  }
}
