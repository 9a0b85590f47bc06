package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;

/**
 * Stores that record which service instance runs a stateful job: under "stateful-jobs/{jobType}"
 * the job id maps to the URI of the instance that owns it (a JSON string).
 */
public class DefaultStatefulJobStoreFactory {
  public static final String STATEFUL_JOBS_PATH = "stateful-jobs";

  protected final ObjectMapper mapper;
  protected final MetricRegistry metricRegistry;
  protected final CuratorFramework framework;

  public DefaultStatefulJobStoreFactory(ObjectMapper mapper, MetricRegistry metricRegistry, CuratorFramework framework) {
    this.mapper = mapper;
    this.metricRegistry = metricRegistry;
    this.framework = framework;
  }

  /**
   * A store whose entries vanish with the ZooKeeper session of the instance that wrote them.
   */
  public ItemStore<String> createJobStore(String jobType) {
    return createJobStore(jobType, true);
  }

  /**
   * @param ephemeral whether entries vanish with the session of their writer, or persist
   */
  public ItemStore<String> createJobStore(String jobType, boolean ephemeral) {
    return new ItemStore<>(framework, metricRegistry, ZKPaths.makePath(STATEFUL_JOBS_PATH, jobType),
        ItemReaders.newJacksonReader(mapper, String.class), ItemWriters.newJacksonWriter(mapper, String.class),
        ephemeral ? CreateMode.EPHEMERAL : CreateMode.PERSISTENT);
  }
}
