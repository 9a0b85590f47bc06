package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemStoreException;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only, watched copy of the items stored under one ZooKeeper path (by an ItemStore at the
 * same path). The cache starts on {@link #init()} or {@link #curatorAvailable(CuratorComponent)},
 * or at the latest on the first read; then each add, update and removal under the path updates
 * the copy and is passed to the {@code onItem*} hooks of subclasses.
 *
 * @param <T> the type of the cached items
 */
public class ItemCache<T> implements ItemReadStore<T>, Closeable {
  protected final Logger LOG = LoggerFactory.getLogger(getClass());

  protected final String itemPath;
  private final ItemReader<T> itemReader;
  private final Timer getItemTimer;
  private final Map<String, ItemAndVersion<T>> items = new ConcurrentHashMap<>();
  /** The modification zxid of each cached item's last applied change; guarded by {@code items}. */
  private final Map<String, Long> modified = new HashMap<>();

  private volatile Supplier<CuratorFramework> curator;
  private PathChildrenCache cache;
  private volatile boolean started;

  public ItemCache(CuratorComponent curator, MetricRegistry metricRegistry, String itemPath, ItemReader<T> itemReader) {
    this(metricRegistry, itemPath, itemReader);
    this.curator = curator::get;
  }

  public ItemCache(CuratorFramework curator, MetricRegistry metricRegistry, String itemPath, ItemReader<T> itemReader) {
    this(metricRegistry, itemPath, itemReader);
    this.curator = () -> curator;
  }

  private ItemCache(MetricRegistry metricRegistry, String itemPath, ItemReader<T> itemReader) {
    this.itemPath = itemPath;
    this.itemReader = itemReader;
    this.getItemTimer = metricRegistry.timer(MetricRegistry.name(getClass(), itemPath, "getItem"));
  }

  /**
   * Starts the cache with the given client, if it has not started yet.
   */
  public void curatorAvailable(CuratorComponent curatorComponent) throws Exception {
    this.curator = curatorComponent::get;
    init();
  }

  /**
   * Loads the items and starts watching the path; later calls do nothing.
   */
  public synchronized void init() throws Exception {
    if (started) {
      return;
    }
    CuratorFramework client = curator.get();
    if (client == null) {
      throw new IllegalStateException("Zookeeper is not yet available");
    }
    client.createContainers(itemPath);
    cache = new PathChildrenCache(client, itemPath, true);
    cache.getListenable().addListener((c, event) -> onEvent(event));
    try {
      // The initial load is synchronous, so the cache is complete once init returns.
      cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
      for (ChildData data : cache.getCurrentData()) {
        update(ZKPaths.getNodeFromPath(data.getPath()), data, false);
      }
    } catch (Exception e) {
      try {
        close();
      } catch (IOException closeError) {
        e.addSuppressed(closeError);
      }
      throw e;
    }
    started = true;
  }

  private void ensureStarted() {
    if (!started) {
      try {
        init();
      } catch (Exception e) {
        throw new ItemStoreException.ItemStorageException("Could not start the item cache for " + itemPath, e);
      }
    }
  }

  private ItemAndVersion<T> convert(ChildData data) {
    byte[] bytes = data.getData();
    if (bytes == null) {
      return ItemAndVersion.absent();
    }
    try {
      Stat stat = data.getStat();
      return ItemAndVersion.of(itemReader.read(bytes), stat != null && stat.getNumChildren() > 0, stat != null ? stat.getVersion() : 0);
    } catch (Exception e) {
      LOG.warn("Could not deserialize cached item " + data.getPath() + ": " + e.getMessage());
      return ItemAndVersion.absent();
    }
  }

  private void onEvent(PathChildrenCacheEvent event) {
    ChildData data = event.getData();
    if (data == null) {
      return;
    }
    String id = ZKPaths.getNodeFromPath(data.getPath());
    try {
      switch (event.getType()) {
        case CHILD_ADDED:
        case CHILD_UPDATED:
          update(id, data, false);
          break;
        case CHILD_REMOVED:
          remove(id);
          break;
        default:
          break;
      }
    } catch (RuntimeException e) {
      LOG.warn("Item cache listener failed for " + data.getPath(), e);
    }
  }

  /**
   * Re-reads one item now, so a write made by this process is in the copy (and passed to the hooks)
   * before the watch reports it; the watch's later report of the same change is skipped.
   */
  public void refresh(String id) {
    if (!started) {
      return; // the first read loads every item
    }
    String path = ZKPaths.makePath(itemPath, id);
    try {
      Stat stat = new Stat();
      byte[] bytes = curator.get().getData().storingStatIn(stat).forPath(path);
      update(id, new ChildData(path, stat, bytes), true);
    } catch (KeeperException.NoNodeException e) {
      remove(id);
    } catch (Exception e) {
      LOG.warn("Could not refresh cached item " + path + ": " + e.getMessage());
    }
  }

  /**
   * Applies a read of the item unless a later change of it (by ZooKeeper's modification zxid) is
   * applied already; the hooks run outside the lock. A writer's refresh runs the hooks also when the
   * watch applied the same change first, as the watch thread may not have run them yet.
   */
  private void update(String id, ChildData data, boolean refresh) {
    ItemAndVersion<T> item = convert(data);
    if (!item.isPresent()) {
      return;
    }
    long mzxid = data.getStat() != null ? data.getStat().getMzxid() : 0;
    ItemAndVersion<T> previous;
    synchronized (items) {
      Long seen = modified.get(id);
      if (seen != null && (seen > mzxid || seen == mzxid && !refresh)) {
        return;
      }
      modified.put(id, mzxid);
      previous = items.put(id, item);
    }
    if (previous == null) {
      onItemAdded(id, item);
    } else {
      onItemUpdated(id, item);
    }
  }

  private void remove(String id) {
    ItemAndVersion<T> previous;
    synchronized (items) {
      modified.remove(id);
      previous = items.remove(id);
    }
    if (previous != null) {
      onItemRemoved(id, previous);
    }
  }

  /** Called when an item appears under the path. */
  protected void onItemAdded(String id, ItemAndVersion<T> item) {
  }

  /** Called when a cached item changes. */
  protected void onItemUpdated(String id, ItemAndVersion<T> item) {
  }

  /** Called with the last cached value when an item is removed. */
  protected void onItemRemoved(String id, ItemAndVersion<T> item) {
  }

  @Override
  public boolean hasItem(String id) throws ItemStoreException {
    ensureStarted();
    return items.containsKey(id);
  }

  @Override
  public ItemAndVersion<T> getItem(String id) throws ItemStoreException {
    final Timer.Context timer = getItemTimer.time();
    try {
      ensureStarted();
      ItemAndVersion<T> item = items.get(id);
      return item != null ? item : ItemAndVersion.absent();
    } finally {
      timer.stop();
    }
  }

  @Override
  public ItemAndVersion<byte[]> getItemBytes(String id) throws ItemStoreException.ItemStorageException {
    ensureStarted();
    ChildData data = cache.getCurrentData(ZKPaths.makePath(itemPath, id));
    if (data == null || data.getData() == null) {
      return ItemAndVersion.absent();
    }
    return ItemAndVersion.of(data.getData(), data.getStat().getNumChildren() > 0, data.getStat().getVersion());
  }

  @Override
  public List<T> getItems() throws ItemStoreException {
    ensureStarted();
    List<T> result = new ArrayList<>(items.size());
    for (ItemAndVersion<T> item : items.values()) {
      result.add(item.get());
    }
    return result;
  }

  @Override
  public List<String> listItems() throws ItemStoreException {
    ensureStarted();
    return new ArrayList<>(items.keySet());
  }

  @PreDestroy
  public void shutdown() throws IOException {
    close();
  }

  @Override
  public synchronized void close() throws IOException {
    if (cache != null) {
      cache.close();
      cache = null;
    }
    synchronized (items) {
      items.clear();
      modified.clear();
    }
    started = false;
  }
}
