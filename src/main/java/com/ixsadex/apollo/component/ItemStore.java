package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

/**
 * The ZooKeeper item store of the services, built from the process's {@link CuratorComponent}.
 *
 * @param <T> The type of Item to be stored
 */
public class ItemStore<T> extends com.ixsadex.apollo.store.ItemStore<T> {

  public ItemStore(CuratorComponent curator, MetricRegistry metricRegistry, String itemPath,
                   ItemReader<T> reader, ItemWriter<T> writer) {
    super(curator.get(), metricRegistry, itemPath, reader, writer);
  }

  public ItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String itemPath,
                   ItemReader<T> reader, ItemWriter<T> writer) {
    super(curator, metricRegistry, itemPath, reader, writer);
  }

  public ItemStore(CuratorComponent curator, MetricRegistry metricRegistry, String itemPath,
                   ItemReader<T> reader, ItemWriter<T> writer, CreateMode createMode) {
    super(curator.get(), metricRegistry, itemPath, reader, writer, createMode);
  }
}
