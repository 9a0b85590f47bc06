package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

/**
 * An item store whose items live only as long as the ZooKeeper session that wrote them: a process
 * registers itself (e.g. a Spark master or worker) and its entry goes away when the process does.
 *
 * @param <T> The type of Item to be stored
 */
public class EphemeralItemStore<T> extends com.ixsadex.apollo.store.ItemStore<T> {

  public EphemeralItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String itemPath,
                            ItemReader<T> reader, ItemWriter<T> writer) {
    super(curator, metricRegistry, itemPath, reader, writer, CreateMode.EPHEMERAL);
  }
}
