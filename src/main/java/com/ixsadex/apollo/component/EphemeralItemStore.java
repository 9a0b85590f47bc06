package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

/**
 * An item store whose items are ephemeral ZooKeeper nodes: an item lives only as long as the
 * session of the process that wrote it, so registrations of running processes (Spark masters,
 * workers, SQL engines) vanish when the process dies.
 *
 * @param <T> The type of Item to be stored
 */
public class EphemeralItemStore<T> extends com.ixsadex.apollo.store.ItemStore<T> {

  public EphemeralItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String itemPath,
                            ItemReader<T> reader, ItemWriter<T> writer) {
    super(curator, metricRegistry, itemPath, reader, writer, CreateMode.EPHEMERAL);
  }
}
