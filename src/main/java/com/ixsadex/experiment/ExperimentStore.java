/*
 * Stores Experiment definitions as items under the "/experiments" path through the Curator
 * component, with fasterxml Jackson readers and writers (the state store uses the codehaus
 * mapper). Once ready, init sets the inherited curatorFramework from the component.
 */
package com.ixsadex.experiment;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Experiment;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import com.fasterxml.jackson.databind.ObjectMapper;

@AutoBindSingleton
@Singleton
public class ExperimentStore extends ItemStore<Experiment> {

  @Inject
  public ExperimentStore(CuratorComponent curator, MetricRegistry metricRegistry,
      ObjectMapper mapper) {
    super(curator, metricRegistry, "/experiments", ItemReaders.newJacksonReader(mapper, Experiment.class), ItemWriters.newJacksonWriter(mapper, Experiment.class));
  }

  @WhenReady
  public void init(CuratorComponent curator) {
    this.curatorFramework = curator.get();
  }
}
