/*
 * Supplies the store for stateful job data as a Zookeeper-backed ItemStore of String values, read
 * and written through Jackson with the injected ObjectMapper. The store is built on the first
 * createJobStore call from the mapper, metric registry and Curator framework handed to the parent,
 * and that instance is returned on every later call.
 */
package com.ixsadex.connectors.job;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.service.stateful.DefaultStatefulJobStoreFactory;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;

/**
 * A class to provide access to a Zookeeper item store to persist Job Assignments
 * for a DataSource ID.
 */
@Singleton
public class ConnectorsStatefulJobStoreFactory extends DefaultStatefulJobStoreFactory {

  /**
   * Null until the first createJobStore call; package-visible so tests can set it.
   */
  @VisibleForTesting
  ItemStore<String> connectorsClassicItemStore;

  @Inject
  public ConnectorsStatefulJobStoreFactory(final ObjectMapper mapper,
                                           final MetricRegistry metricRegistry, CuratorFramework framework) {
    super(mapper, metricRegistry, framework);
  }

  @Override
  public ItemStore<String> createJobStore(String jobType) {
    String storePath = ZKPaths.makePath("stateful-jobs", jobType);
    // the item store is created only once and reused afterwards
    if (connectorsClassicItemStore != null) {
      return connectorsClassicItemStore;
    }
    // Built at the first call's path, e.g. /stateful-jobs/x for jobType "x"; later calls with
    // another jobType still get this store.
    connectorsClassicItemStore = new ItemStore<>(framework, metricRegistry, storePath,
      ItemReaders.newJacksonReader(mapper, String.class), ItemWriters.newJacksonWriter(mapper, String.class));
    return connectorsClassicItemStore;
  }
}
